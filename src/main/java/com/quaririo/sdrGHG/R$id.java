package com.quaririo.sdrGHG;

/**
 * View ID resources; they must match the packaged resource table.
 */
public final class R$id {
  public static int textView5 = 0x7f0803c2;

  private R$id() {}
}
