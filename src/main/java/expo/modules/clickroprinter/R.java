package expo.modules.clickroprinter;

public final class R {
  private R() {}
}
