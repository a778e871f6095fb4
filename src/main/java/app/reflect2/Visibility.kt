/*
 * The four visibility levels, listed from public to private.
 */
package app.reflect2

internal enum class Visibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE
}
