package com.quaririo.sdrGHG;

/**
 * Layout resource IDs; they must match the packaged resource table.
 */
public final class R$layout {
  public static int layout_loding = 0x7f0b00fc;

  private R$layout() {}
}
