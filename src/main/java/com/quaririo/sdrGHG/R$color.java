package com.quaririo.sdrGHG;

/**
 * Color resource IDs; they must match the packaged resource table.
 */
public final class R$color {
  public static int colorAccent = 0x7f050040;

  public static int colorPrimary = 0x7f050041;

  public static int colorPrimaryDark = 0x7f050042;

  public static int color_wa_push_notification = 0x7f050043;

  private R$color() {}
}
