package com.quaririo.sdrGHG;

/**
 * Style IDs; loading_dlg is the theme of the loading dialog.
 */
public final class R$style {
  public static int AppTheme = 0x7f12000b;

  public static int dialogWindowAnim = 0x7f1204f8;

  public static int loading_dlg = 0x7f1204fa;

  public static int share_dlg = 0x7f1204fb;

  private R$style() {}
}
