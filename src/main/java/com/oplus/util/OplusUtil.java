/*
 * Declares an empty final class with no fields or methods.
 */
package com.oplus.util;

public final class OplusUtil {
}
