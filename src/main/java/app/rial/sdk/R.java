package app.rial.sdk;

public final class R {
  private R() {}
}
