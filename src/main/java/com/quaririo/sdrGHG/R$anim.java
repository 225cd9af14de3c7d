package com.quaririo.sdrGHG;

/**
 * Animation resource IDs; they must match the packaged resource table.
 */
public final class R$anim {
  public static int animator_dialog_in = 0x7f01001d;

  public static int animator_dialog_out = 0x7f01001e;

  private R$anim() {}
}
