package expo.modules.clickroterminalruntime;

public final class R {
  private R() {}

  public static final class raw {
    public static int dalrolin_new_order = 0x7f12000e;

    private raw() {}
  }
}
