package com.quaririo.sdrGHG;

/**
 * Drawable resource IDs; they must match the packaged resource table.
 */
public final class R$drawable {
  public static int icon = 0x7f070124;

  public static int loading_bg = 0x7f070126;

  private R$drawable() {}
}
