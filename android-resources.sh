#!/usr/bin/env bash
# Unpacks the Android libraries (.aar) that Maven copied to target/aar/{main,test} and runs Debian's aapt
# over the app's manifest and the libraries' resources: an R class for each library package, and the
# resources.ap_ that Robolectric loads. The checked-in R.java files stay: the app's own R goes to
# app.rial.sample.res, and com.google.android.play.corecommon keeps its checked-in R.
set -euo pipefail
target=$1
aar=$target/aar
base=$(cd "$(dirname "$0")" && pwd)
rm -rf "$aar/x" "$target/generated-sources/r"
res=()
pkgs=()
for scope in main test; do
  for f in "$aar/$scope"/*.aar; do
    [ -e "$f" ] || continue
    # the test copy holds the main libraries too: unpack each once
    [ "$scope" = test ] && [ -e "$aar/main/$(basename "$f")" ] && continue
    d=$aar/x/$scope/$(basename "$f" .aar)
    mkdir -p "$d"
    unzip -qo "$f" classes.jar 'libs/*' AndroidManifest.xml R.txt 'res/*' -d "$d" || true
    if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
      # aapt (v1) takes no <id name="x"/> and framework-res has no android:lStar
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g; /android:lStar/d' {} +
      res+=(-S "$d/res")
      pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
      [ "$pkg" = com.google.android.play.corecommon ] || pkgs+=("$pkg")
    fi
  done
done
mkdir -p "$target/generated-sources/r" "$target/merged-res" "$target/merged-assets"
aapt package -f -m --auto-add-overlay --custom-package app.rial.sample.res \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" -F "$target/resources.ap_"
