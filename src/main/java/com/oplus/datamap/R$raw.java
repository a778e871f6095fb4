/*
 * Exposes generated ids for two raw resources, assigned in a static initializer so they are not
 * compile-time constants.
 */
package com.oplus.datamap;

public final class R$raw {
  public static final int granted_list;
  public static final int sample_app_filter;

  private R$raw() {
  }

  static {
    granted_list = 2130903040;
    sample_app_filter = 2130903041;
  }
}
