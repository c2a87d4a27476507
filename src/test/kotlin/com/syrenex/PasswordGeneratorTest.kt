/*
 * The generator against the options the settings screen saves.
 */
package com.syrenex

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PasswordGeneratorTest {
    @Test
    fun `length, the chosen sets and avoidSimilar are honoured`() {
        // Output is random, so each check runs fifty times.
        repeat(50) {
            val all = PasswordGenerator.generate(PasswordOptions(length = 12))
            assertEquals(12, all.length)
            // With only the length set, the test expects at least one upper-case letter,
            // lower-case letter, digit and symbol in every password.
            assertTrue(all.any(Char::isUpperCase) && all.any(Char::isLowerCase) && all.any(Char::isDigit) && all.any { !it.isLetterOrDigit() }, all)

            val digits = PasswordGenerator.generate(PasswordOptions(length = 30, upper = false, lower = false, symbols = false))
            assertTrue(digits.all(Char::isDigit), digits)

            val plain = PasswordGenerator.generate(PasswordOptions(length = 40, symbols = false, avoidSimilar = true))
            // avoidSimilar must keep out each of I, l, 1, O, 0 and o.
            assertTrue(plain.all(Char::isLetterOrDigit) && plain.none { it in "Il1O0o" }, plain)
        }
    }
}
