package app.rial.sample;

/** Resource constants used by the sample app module. */
public final class R {

  private R() {}
}
