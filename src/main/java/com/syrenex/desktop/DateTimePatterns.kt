/*
 * Turns a date/time skeleton into a pattern for a locale, and reports whether a locale's clock is
 * 24-hour. best canonicalizes the skeleton and asks the JDK for the localized pattern. It then
 * checks the result with usable and uses fallback when either step fails. is24Hour works on its
 * own from the locale's SHORT time style.
 */
package com.syrenex.desktop

import java.text.SimpleDateFormat
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Renders locale-aware date/time patterns from the locale's own CLDR calendar
 * data instead of a hard-coded pattern.
 *
 * The skeleton is elided to a concrete pattern via the JDK's own CLDR
 * [java.time.format.DateTimeFormatterBuilder.getLocalizedDateTimePattern], then
 * validated by constructing a [java.text.SimpleDateFormat] (which throws
 * [IllegalArgumentException] for an invalid pattern). An unsupported locale /
 * invalid pattern degrades to a fixed pattern that is ALWAYS legible.
 *
 * Deterministic in the (skeleton, locale) pair and free of the mutable platform
 * default.
 */
object DateTimePatterns {

    /** CLDR field ordering, used to canonicalize the skeleton. */
    private const val FIELD_ORDER = "GyQMwEdBhHjCmsvz"

    /**
     * Renders a date/time **skeleton** to a concrete pattern for [locale].
     * Unsupported locale / invalid pattern → a fixed valid fallback (never crash,
     * never unreadable).
     */
    fun best(locale: Locale, skeleton: String): String {
        // Counts each letter of FIELD_ORDER in the skeleton and writes it that many times, in
        // FIELD_ORDER order, dropping letters that are not listed. For example, dMMMy becomes
        // yMMMd, and mmHa becomes Hmm because a is not listed.
        val canonical = FIELD_ORDER.mapNotNull { field -> skeleton.count { it == field }.takeIf { it > 0 }?.let { field.toString().repeat(it) } }.joinToString("")
        // Any exception from the JDK lookup, such as for a skeleton it rejects, becomes null and
        // so leads to the fallback.
        val resolved = runCatching {
            DateTimeFormatterBuilder.getLocalizedDateTimePattern(
                canonical, IsoChronology.INSTANCE, locale,
            )
        }.getOrNull()
        return if (resolved != null && usable(resolved, locale)) resolved else fallback(skeleton)
    }

    /** True when the locale's short time pattern uses a 24-hour field (`H`/`k`). */
    fun is24Hour(locale: Locale): Boolean {
        val shortTime = runCatching {
            DateTimeFormatterBuilder.getLocalizedDateTimePattern(
                null, FormatStyle.SHORT, IsoChronology.INSTANCE, locale,
            )
        }.getOrNull() ?: "HH:mm"
        // k also counts as a 24-hour field; a 12-hour pattern such as h:mm a yields false.
        return shortTime.contains('H') || shortTime.contains('k')
    }

    /** A pattern is usable when [SimpleDateFormat] can construct it (IllegalArgument guards otherwise). */
    private fun usable(pattern: String, locale: Locale): Boolean =
        runCatching { SimpleDateFormat(pattern, locale) }.isSuccess

    /** 24-hour when the skeleton asks for `H`, 12-hour `h a` for `h`; otherwise a date, with the year when `y` is present. */
    private fun fallback(skeleton: String): String = when {
        // The checks run in this order, so a skeleton with both H and y still gets the time-only
        // HH:mm.
        skeleton.contains('H') -> "HH:mm"
        skeleton.contains('h') -> "h:mm a"
        skeleton.contains('y') -> "EEE d MMM y"
        else -> "EEE d MMM"
    }
}
