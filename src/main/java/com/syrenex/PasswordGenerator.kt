/*
 * Makes passwords from PasswordOptions with Crypto's random: each character is drawn uniformly
 * from the chosen sets, and each chosen set gets at least one character where the length allows.
 */
package com.syrenex

import com.syrenex.crypto.Crypto

/** The password generator the screens call. */
object PasswordGenerator {
    private const val UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private const val LOWER = "abcdefghijklmnopqrstuvwxyz"
    private const val DIGITS = "0123456789"
    private const val SYMBOLS = "!@#$%^&*()-_=+[]{};:,.<>/?~"

    /** Characters easily taken for one another. */
    private const val SIMILAR = "Il1|O0o"

    /** A password made as [options] say; with no set chosen, lower-case letters are used. */
    fun generate(options: PasswordOptions): String {
        val sets = listOfNotNull(
            UPPER.takeIf { options.upper },
            LOWER.takeIf { options.lower },
            DIGITS.takeIf { options.digits },
            SYMBOLS.takeIf { options.symbols },
        ).ifEmpty { listOf(LOWER) }
            .map { set -> if (options.avoidSimilar) set.filterNot { it in SIMILAR } else set }
        val all = sets.joinToString("")
        val length = options.length.coerceAtLeast(0)
        val chars = CharArray(length) { all[randomBelow(all.length)] }
        // One of each set at distinct places, so no chosen set is left out by chance.
        if (length >= sets.size) {
            val places = (0 until length).toMutableList()
            for (set in sets) {
                val place = places.removeAt(randomBelow(places.size))
                chars[place] = set[randomBelow(set.length)]
            }
        }
        return String(chars)
    }

    /** A uniform random number in 0 until [bound]. */
    private fun randomBelow(bound: Int): Int {
        // Values at or over the largest multiple of bound would favour small results: draw again.
        val limit = Int.MAX_VALUE - Int.MAX_VALUE % bound
        while (true) {
            val bytes = Crypto.randomBytes(4)
            val value = ((bytes[0].toInt() and 0x7f) shl 24) or ((bytes[1].toInt() and 0xff) shl 16) or
                ((bytes[2].toInt() and 0xff) shl 8) or (bytes[3].toInt() and 0xff)
            if (value < limit) return value % bound
        }
    }
}
