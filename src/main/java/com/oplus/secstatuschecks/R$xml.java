/*
 * Holds the generated resource ID of the security check list XML that init parses.
 */
package com.oplus.secstatuschecks;

public final class R$xml {
    public static final int security_checks_list = 2131034112;

    private R$xml() {
    }
}
