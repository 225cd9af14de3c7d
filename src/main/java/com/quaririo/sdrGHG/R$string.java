package com.quaririo.sdrGHG;

/**
 * String resource IDs; they must match the packaged resource table.
 */
public final class R$string {
  public static int app_name = 0x7f110088;

  public static int facebook_app_id = 0x7f11016a;

  public static int facebook_client_token = 0x7f11016b;

  public static int fb_login_protocol_scheme = 0x7f11016f;

  public static int google_server_client_id = 0x7f110171;

  public static int wa_custom_tab_scheme = 0x7f110200;

  private R$string() {}
}
