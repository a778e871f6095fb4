/*
 * Replaces the middle third with asterisks and keeps the length. For example, "abcdefg" (7/3 = 2)
 * gives "ab**efg", and null gives an empty string.
 */
package app.broadcast

object StringMasker {
    @JvmStatic
    fun maskMiddle(s: String?): String {
        if (s == null) return ""
        return StringBuilder().apply {
            append(s.substring(0, s.length / 3))
            repeat(s.length / 3) { append("*") }
            append(s.substring(s.length / 3 * 2))
        }.toString()
    }
}
