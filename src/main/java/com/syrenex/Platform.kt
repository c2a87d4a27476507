/*
 * What the app's screens ask of the machine they run on: settings, clipboard, files, messages,
 * quick unlock, sync and the few composables that differ per platform. The desktop's answer is
 * DesktopPlatform; the composition locals below carry it, the vault and the language to the screens.
 */
package com.syrenex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import com.syrenex.sync.SyncPlatform
import com.syrenex.totp.ArgbImage
import java.io.InputStream
import java.util.Locale

/** The machine the app runs on, as the screens see it. */
interface Platform {
    val settings: AppSettings
    val reminders: Reminders
    val quickUnlock: QuickUnlock
    /** Sync with a phone; null where there is none. */
    val sync: SyncPlatform?
    val versionName: String
    val versionCode: Long
    val hasScreenshotSetting: Boolean
    val systemBlocksNetwork: Boolean
    val canPasteImage: Boolean
    val is24HourClock: Boolean

    /** Whether the system itself tells the user that something was copied. */
    fun showsSystemCopyConfirmation(): Boolean

    fun showMessage(text: String, isLong: Boolean = false)
    fun openUri(url: String): Boolean
    fun openWebLink(url: String): Boolean
    fun composeEmail(address: String, subject: String? = null): Boolean

    /**
     * Copies [value]; by default it is sensitive and clears itself after [autoClearSeconds].
     * False when nothing could be copied.
     */
    fun copyToClipboard(label: String, value: String, sensitive: Boolean = true, autoClearSeconds: Int = 30): Boolean
    fun imagePixels(bytes: ByteArray, maxSide: Int): ArgbImage?
    fun clipboardImage(): ArgbImage?
    fun clearClipboard()

    /** The language picked in the app, or null to follow the system. */
    fun appLanguage(): Locale?
    fun setAppLanguage(tag: String?)
    fun bestDateTimePattern(locale: Locale, skeleton: String): String

    @Composable
    fun BackHandler(enabled: Boolean, onBack: () -> Unit)

    @Composable
    fun SystemBarsAppearance(darkTheme: Boolean)

    @Composable
    fun NoPersonalizedLearning(content: @Composable () -> Unit)

    @Composable
    fun SecureCopy(label: String, content: @Composable () -> Unit)

    /** A function that asks where to save a file named like its argument, then hands it on. */
    @Composable
    fun rememberSaveFile(mimeType: String, onPicked: (PickedFile?) -> Unit): (String) -> Unit

    /** A function that asks for a file of the given MIME types, then hands it on. */
    @Composable
    fun rememberOpenFile(onPicked: (PickedFile?) -> Unit): (Array<String>) -> Unit
}

val LocalPlatform = staticCompositionLocalOf<Platform> { error("no Platform provided") }
val LocalVaultRepository = staticCompositionLocalOf<VaultRepository> { error("no VaultRepository provided") }
val LocalAppLocale = staticCompositionLocalOf<Locale> { Locale.getDefault() }

/** The operating system. */
enum class Device { Windows, Linux, Mac }

/** A file the user picked to save to or to read from. */
interface PickedFile {
    fun readBytes(): ByteArray = open().use { it.readBytes() }
    fun write(bytes: ByteArray)
    fun open(): InputStream = readBytes().inputStream()
}

/** What a biometric prompt says. */
data class BiometricTexts(val reason: String, val negativeButton: String)

/** Opening the vault with a PIN or biometrics instead of the master password. */
interface QuickUnlock {
    val supported: Boolean get() = true
    val biometricSupported: Boolean get() = false
    fun biometricAvailable(): Boolean
    fun canPrompt(): Boolean
    fun hasPin(): Boolean
    /** Wraps the open vault's [masterKey] under [pin]. */
    fun enablePin(pin: CharArray, masterKey: ByteArray)
    /** The vault key for [pin], or null for a wrong or turned-off PIN. */
    fun unwrapWithPin(pin: CharArray): ByteArray?
    fun clearPin()
    fun hasBiometric(): Boolean
    fun clearBiometric()
    fun promptBiometricEnable(texts: BiometricTexts, masterKey: ByteArray, onSuccess: () -> Unit, onFailure: () -> Unit)
    /** False when there is nothing to prompt for. */
    fun promptBiometricUnlock(texts: BiometricTexts, onSuccess: (ByteArray) -> Unit, onFailure: () -> Unit): Boolean
}

/** Reminders for notes, where the system schedules them. */
interface Reminders {
    val supported: Boolean
    fun sync(notes: List<NoteItem>)
    fun update(note: NoteItem, now: Long)
    fun remove(id: String)
    fun clearAll()
    fun notificationsAllowed(): Boolean
    fun canScheduleExact(): Boolean
    fun ensureChannel()

    @Composable
    fun rememberNotificationPermissionRequest(onResult: (Boolean) -> Unit): () -> Unit
    fun needsNotificationPermission(): Boolean
    fun canAskForNotifications(): Boolean
    fun openNotificationSettings()
    fun openExactAlarmSettings()
}
