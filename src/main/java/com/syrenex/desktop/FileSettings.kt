/*
 * Keeps the app's preferences as one string map in a state flow, loaded once from a properties
 * file when the object is built. Each getter maps that map to a typed flow that emits only when
 * its own value changes. Every write goes through edit, which copies the map, applies the change,
 * saves it through a temporary file and a move, and then publishes the new map. The suspending
 * setters run edit on the IO dispatcher. A missing or unparsable value falls back to a default in
 * the getter, so a reset only has to delete keys.
 */
package com.syrenex.desktop

import com.syrenex.AppSettings
import com.syrenex.AutoLockTimeout
import com.syrenex.PasswordOptions
import com.syrenex.ui.theme.ThemeMode
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Desktop [AppSettings], stored as a small properties file.
 */
class FileSettings(private val file: File) : AppSettings {

    /**
     * The file is read on the constructing thread, and a missing or unreadable file yields an
     * empty map. The value is always an immutable snapshot, replaced whole by edit and never
     * changed in place.
     */
    private val values = MutableStateFlow(read(file))

    /**
     * Every change to the map reruns every mapper, but distinctUntilChanged stops re-emission when
     * the derived value is equal. Changing theme_mode, for example, does not re-emit pinLength to
     * its collectors.
     */
    private fun <T> setting(read: (Map<String, String>) -> T): Flow<T> =
        values.map(read).distinctUntilChanged()

    /** Change the settings under one lock, saving once and only when something changed.
     * Every preference write goes through here. */
    fun edit(change: MutableMap<String, String>.() -> Unit) = synchronized(this) {
        // The lambda gets a private mutable copy, and toMap freezes it again, so collectors never
        // see a half-applied change.
        val updated = values.value.toMutableMap().apply(change).toMap()
        // Maps compare by entries, so storing the same value again skips the disk write. Calling
        // setThemeMode(DARK) twice saves only once.
        if (updated != values.value) {
            try {
                write(file, updated)
            } catch (e: Exception) {
                // A setting not saved is a setting you make again, not a crash.
                System.err.println("Adytum: settings not saved: $e")
            }
            // This is published even when the write failed, so the change lasts for the session
            // but is gone after a relaunch.
            values.value = updated
        }
    }

    /**
     * edit blocks on the lock and on disk I/O, so this moves that work off the caller's
     * dispatcher. The same lock still orders these calls against direct edit calls.
     */
    private suspend fun save(change: (MutableMap<String, String>) -> Unit) = withContext(Dispatchers.IO) { edit(change) }

    /** Read one preference value directly. */
    fun get(key: String): String? = values.value[key]

    /**
     * The stored text is the enum name. An unknown name makes valueOf throw, runCatching turns
     * that into null, and the result is SYSTEM.
     */
    override fun themeMode(): Flow<ThemeMode> = setting { prefs ->
        prefs[THEME_MODE]?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() } ?: ThemeMode.SYSTEM
    }

    override suspend fun setThemeMode(mode: ThemeMode) = save { it[THEME_MODE] = mode.name }

    /**
     * The fallback here is ONE_MINUTE.
     */
    override fun autoLockTimeout(): Flow<AutoLockTimeout> = setting { prefs ->
        prefs[AUTO_LOCK]?.let { runCatching { AutoLockTimeout.valueOf(it) }.getOrNull() } ?: AutoLockTimeout.ONE_MINUTE
    }

    override suspend fun setAutoLockTimeout(timeout: AutoLockTimeout) = save { it[AUTO_LOCK] = timeout.name }

    // A missing stored value, or one that will not parse, falls back to the
    // default given here.

    override fun passwordOptions(): Flow<PasswordOptions> = setting { prefs ->
        PasswordOptions(
            length = prefs[PWGEN_LENGTH]?.toIntOrNull() ?: 16,
            upper = prefs.flag(PWGEN_UPPER, true),
            lower = prefs.flag(PWGEN_LOWER, true),
            digits = prefs.flag(PWGEN_DIGITS, true),
            symbols = prefs.flag(PWGEN_SYMBOLS, true),
            avoidSimilar = prefs.flag(PWGEN_AVOID_SIMILAR, false),
        )
    }

    /**
     * All six keys change in one edit, so the file is written once and collectors never see a mix
     * of old and new options.
     */
    override suspend fun setPasswordOptions(options: PasswordOptions) = save {
        it[PWGEN_LENGTH] = options.length.toString()
        it[PWGEN_UPPER] = options.upper.toString()
        it[PWGEN_LOWER] = options.lower.toString()
        it[PWGEN_DIGITS] = options.digits.toString()
        it[PWGEN_SYMBOLS] = options.symbols.toString()
        it[PWGEN_AVOID_SIMILAR] = options.avoidSimilar.toString()
    }

    // Screenshots stay blocked unless they have been allowed.
    fun screenshotsAllowed(): Flow<Boolean> = setting { it.flag(SCREENSHOTS_ALLOWED, false) }

    suspend fun setScreenshotsAllowed(allowed: Boolean) = save { it[SCREENSHOTS_ALLOWED] = allowed.toString() }

    // Onboarding & quick unlock.

    override fun onboardingCompleted(): Flow<Boolean> = setting { it.flag(ONBOARDING_COMPLETED, false) }

    /**
     * The four keys land in one save, so onboarding is never marked done without the name and
     * unlock choices beside it.
     */
    override suspend fun completeOnboarding(name: String, pinEnabled: Boolean, biometricEnabled: Boolean) = save {
        it[USER_NAME] = name
        it[PIN_ENABLED] = pinEnabled.toString()
        it[BIOMETRIC_ENABLED] = biometricEnabled.toString()
        it[ONBOARDING_COMPLETED] = "true"
    }

    /** A vault file that already exists means setup was done; skip onboarding. */
    fun markSetUpIfVaultExists(vaultFile: File) {
        // This runs synchronously on the caller's thread. The check skips the edit entirely once
        // the flag is already "true".
        if (vaultFile.exists() && values.value[ONBOARDING_COMPLETED] != "true") {
            edit { this[ONBOARDING_COMPLETED] = "true" }
        }
    }

    /**
     * With no stored name, this emits an empty string.
     */
    override fun userName(): Flow<String> = setting { it[USER_NAME] ?: "" }

    suspend fun setUserName(name: String) = save { it[USER_NAME] = name.trim() }

    override fun pinEnabled(): Flow<Boolean> = setting { it.flag(PIN_ENABLED, false) }

    /**
     * Absent or non-numeric text such as "abc" gives 4.
     */
    override fun pinLength(): Flow<Int> = setting { it[PIN_LENGTH]?.toIntOrNull() ?: 4 }

    /**
     * Disabling leaves the stored PIN_LENGTH untouched, and the length argument is ignored when
     * enabled is false.
     */
    override suspend fun setPinEnabled(enabled: Boolean, length: Int) = save {
        it[PIN_ENABLED] = enabled.toString()
        if (enabled) it[PIN_LENGTH] = length.toString()
    }

    override fun biometricEnabled(): Flow<Boolean> = setting { it.flag(BIOMETRIC_ENABLED, false) }

    override suspend fun setBiometricEnabled(enabled: Boolean) = save { it[BIOMETRIC_ENABLED] = enabled.toString() }

    /** Switches quick PIN unlock off. */
    fun turnOffPin() = edit { this[PIN_ENABLED] = "false" }

    /** Switches quick biometric unlock off. */
    fun turnOffBiometric() = edit { this[BIOMETRIC_ENABLED] = "false" }

    /**
     * Restore every preference to its factory default, deleting the stored keys so
     * [flag]/[autoLockTimeout]/etc. fall back to their in-code defaults. Keeps the language and last
     * window bounds so the app doesn't relaunch as from the factory.
     */
    override suspend fun resetAll() = save { it.keys.retainAll(KEPT_ON_RESET) }

    companion object {
        const val FILE_NAME = "settings.properties"
        private const val THEME_MODE = "theme_mode"
        private const val AUTO_LOCK = "auto_lock_timeout"
        private const val PWGEN_LENGTH = "pwgen_length"
        private const val PWGEN_UPPER = "pwgen_upper"
        private const val PWGEN_LOWER = "pwgen_lower"
        private const val PWGEN_DIGITS = "pwgen_digits"
        private const val PWGEN_SYMBOLS = "pwgen_symbols"
        private const val PWGEN_AVOID_SIMILAR = "pwgen_avoid_similar"
        private const val SCREENSHOTS_ALLOWED = "screenshots_allowed"

        // Onboarding & quick unlock.
        private const val ONBOARDING_COMPLETED = "onboarding_completed"
        private const val USER_NAME = "user_name"
        private const val PIN_ENABLED = "quick_pin_enabled"
        private const val PIN_LENGTH = "quick_pin_length"
        private const val BIOMETRIC_ENABLED = "quick_biometric_enabled"

        /** Key for the app-wide language. */
        const val APP_LANGUAGE = "app_language"

        /** Key for the last main-window bounds. */
        const val WINDOW_BOUNDS = "window_bounds"

        /** Key for whether sync runs automatically. */
        const val SYNC_AUTO = "sync_auto"

        /** Key for whether the app launches at login. */
        const val LOGIN_ITEM = "login_item"

        // Preserved across resetAll(): the UI language the user picked, and the last main-window geometry —
        // otherwise "restore defaults" would relaunch the app as from the factory.
        private val KEPT_ON_RESET = setOf(APP_LANGUAGE, WINDOW_BOUNDS)

        /** The boolean stored at [key], or [default] when it is absent or will not parse. */
        private fun Map<String, String>.flag(key: String, default: Boolean): Boolean =
            this[key]?.toBooleanStrictOrNull() ?: default

        /**
         * Any read or parse error gives an empty map, so the app runs on defaults. The bad file
         * stays on disk until the next successful write replaces it.
         */
        private fun read(file: File): Map<String, String> {
            if (!file.exists()) return emptyMap() // first launch: the defaults are the settings
            return try {
                val props = Properties()
                // Properties.load with a UTF-8 reader unescapes keys and values. Every entry comes
                // back as a String.
                InputStreamReader(FileInputStream(file), Charsets.UTF_8).use { props.load(it) }
                props.stringPropertyNames().associateWith { props.getProperty(it) }
            } catch (e: Exception) {
                System.err.println("Adytum: settings unreadable, using defaults: $e")
                emptyMap()
            }
        }

        private fun write(file: File, values: Map<String, String>) {
            val props = Properties().apply { values.forEach { (k, v) -> setProperty(k, v) } }
            // The stage file sits beside the target, so the move stays within one directory, as
            // ATOMIC_MOVE needs.
            val stage = File(file.parentFile, "${file.name}.tmp")
            stage.outputStream().use { out ->
                val writer = out.writer(Charsets.UTF_8)
                props.store(writer, null)
                // flush pushes the writer's buffered characters into the stream. Without it, sync
                // could run before the text reached the file.
                writer.flush()
                out.fd.sync() // on the disk before the move below
            }
            // Replace in one filesystem move: if this ever fails the old
            // settings stay untouched, never in pieces.
            Files.move(
                stage.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
    }
}
