/*
 * Holds the display language as Compose state and persists the user's choice through FileSettings.
 * A change takes two steps. pick() saves the tag, stores the resolved locale as pending and hides
 * content. applyPending() then installs it as the JVM default, publishes current, bumps switches
 * and shows content again.
 */
package com.syrenex.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.Locale

/**
 * In-app language choice: the system locale by default, or the language tag
 * saved under "app_language". Norwegian nb/nn both become `no`.
 */
class AppLocale(private val settings: FileSettings, systemLocale: Locale) {
    /**
     * The operating system's locale is normalized once here and used whenever no tag is saved or a
     * null tag is picked.
     */
    private val system = supported(systemLocale)

    /** What renders right now. */
    var current by mutableStateOf(resolve(settings.get(FileSettings.APP_LANGUAGE)))
        private set

    /** Incremented each time a pending language is applied. */
    var switches by mutableIntStateOf(0)
        private set

    /** False between pick() and applyPending(). */
    var showing by mutableStateOf(true)
        private set

    /**
     * This is set by pick() and consumed by applyPending(); it is null when no change is waiting.
     */
    private var pending: Locale? = null

    init {
        // Resources read from now on use the chosen language.
        Locale.setDefault(current)
    }

    /**
     * Returns the saved tag as-is, without Norwegian normalization, or null when following the
     * system.
     */
    fun picked(): Locale? = settings.get(FileSettings.APP_LANGUAGE)?.let { Locale.forLanguageTag(it) }

    /** null = follow the operating system. */
    fun pick(tag: String?) {
        settings.edit { if (tag == null) remove(FileSettings.APP_LANGUAGE) else put(FileSettings.APP_LANGUAGE, tag) }
        pending = resolve(tag)
        showing = false
    }

    /** Applies the language chosen by pick() and shows the content again. */
    fun applyPending() {
        // With nothing pending this does nothing, so a repeated call leaves switches and showing
        // unchanged.
        val next = pending ?: return
        pending = null
        Locale.setDefault(next)
        current = next
        switches++
        showing = true
    }

    /**
     * Only the system locale goes through supported(); a saved tag is used exactly as stored.
     */
    private fun resolve(tag: String?): Locale = tag?.let { Locale.forLanguageTag(it) } ?: system

    private companion object {
        /**
         * For example, nb-NO becomes no-NO, keeping the country and any other parts of the locale.
         */
        fun supported(locale: Locale): Locale = when (locale.language) {
            "nb", "nn" -> Locale.Builder().setLocale(locale).setLanguage("no").build()
            else -> locale
        }
    }
}
