/*
 * Holds the generated resource id of the security_checks_list XML resource as a compile-time
 * constant.
 */
package com.oplus.datamap;

public final class R$xml {
  public static final int security_checks_list = 2131034112;

  private R$xml() {
  }
}
