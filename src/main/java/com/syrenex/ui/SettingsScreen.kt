/*
 * Settings: theme, auto-lock, language, the generator's defaults, quick unlock by PIN and
 * biometrics where the platform has them, export and import of the vault, resetting the settings,
 * and the version. Each change is saved at once through the platform's settings.
 */
package com.syrenex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.syrenex.AutoLockTimeout
import com.syrenex.BiometricTexts
import com.syrenex.LocalPlatform
import com.syrenex.LocalVaultRepository
import com.syrenex.PasswordOptions
import com.syrenex.VaultSession
import com.syrenex.res.Res
import com.syrenex.res.auto_lock
import com.syrenex.res.auto_lock_fifteen_minutes
import com.syrenex.res.auto_lock_five_minutes
import com.syrenex.res.auto_lock_immediately
import com.syrenex.res.auto_lock_never
import com.syrenex.res.auto_lock_one_hour
import com.syrenex.res.auto_lock_one_minute
import com.syrenex.res.biometric_cancel
import com.syrenex.res.biometric_failed
import com.syrenex.res.biometric_reason
import com.syrenex.res.biometric_unlock
import com.syrenex.res.cancel
import com.syrenex.res.export_done
import com.syrenex.res.export_vault
import com.syrenex.res.file_unreadable
import com.syrenex.res.generator
import com.syrenex.res.generator_avoid_similar
import com.syrenex.res.generator_digits
import com.syrenex.res.generator_length
import com.syrenex.res.generator_lower
import com.syrenex.res.generator_symbols
import com.syrenex.res.generator_upper
import com.syrenex.res.import_done
import com.syrenex.res.import_password
import com.syrenex.res.import_vault
import com.syrenex.res.import_wrong_password
import com.syrenex.res.language
import com.syrenex.res.language_system
import com.syrenex.res.pin_choose
import com.syrenex.res.pin_invalid
import com.syrenex.res.pin_unlock
import com.syrenex.res.quick_unlock
import com.syrenex.res.reset_confirm
import com.syrenex.res.reset_done
import com.syrenex.res.reset_settings
import com.syrenex.res.save
import com.syrenex.res.settings
import com.syrenex.res.theme
import com.syrenex.res.theme_dark
import com.syrenex.res.theme_light
import com.syrenex.res.theme_system
import com.syrenex.res.vault_file
import com.syrenex.res.version
import com.syrenex.ui.theme.ThemeMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Each section below the first three choices starts with this, so the divider marks it off from
 * the section above and the title is drawn in the theme's primary colour.
 */
@Composable
private fun Heading(text: StringResource) {
    HorizontalDivider()
    Text(stringResource(text), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
}

/** The settings, with Back to the vault. */
@Composable
internal fun SettingsScreen(onBack: () -> Unit) {
    val platform = LocalPlatform.current
    val repository = LocalVaultRepository.current
    val settings = platform.settings
    val quick = platform.quickUnlock
    val scope = rememberCoroutineScope()
    // Each setting is a flow that is remembered, so it is created once rather than on every
    // recomposition. The value given to collectAsState is shown only until the flow's first value
    // arrives: system theme, one-minute auto-lock, default generator options, and both
    // quick-unlock switches off.
    val theme by remember { settings.themeMode() }.collectAsState(ThemeMode.SYSTEM)
    val timeout by remember { settings.autoLockTimeout() }.collectAsState(AutoLockTimeout.ONE_MINUTE)
    val options by remember { settings.passwordOptions() }.collectAsState(PasswordOptions())
    val pinOn by remember { settings.pinEnabled() }.collectAsState(false)
    val biometricOn by remember { settings.biometricEnabled() }.collectAsState(false)
    // These three values drive the dialogs drawn after the frame. A true choosingPin opens
    // PinDialog, non-null importing holds a read file and opens ImportDialog, and a true resetting
    // opens the reset confirmation.
    var choosingPin by remember { mutableStateOf(false) }
    var importing by remember { mutableStateOf<ByteArray?>(null) }
    var resetting by remember { mutableStateOf(false) }
    fun tell(text: String) = platform.showMessage(text)

    // Always enabled, so the system back action leaves the same way as the Back button.
    platform.BackHandler(true, onBack)
    // stringResource works only during composition, so messages needed later in file callbacks and
    // coroutines are resolved here first.
    val exported = stringResource(Res.string.export_done)
    val unreadable = stringResource(Res.string.file_unreadable)
    // A null file produces no message. A failure in either exportFile or write is caught by
    // runCatching and shown as the unreadable message instead of being thrown.
    val export = platform.rememberSaveFile("application/octet-stream") { file ->
        if (file != null) tell(if (runCatching { file.write(repository.exportFile()) }.isSuccess) exported else unreadable)
    }
    // Only the raw bytes are read here. Storing them in importing opens ImportDialog, which asks
    // for the password and does the import. A read failure shows the unreadable message and leaves
    // importing unchanged.
    val import = platform.rememberOpenFile { file ->
        if (file != null) runCatching { file.readBytes() }.onSuccess { importing = it }.onFailure { tell(unreadable) }
    }
    // Built during composition so the prompt started from the switch callback already has its
    // localized reason and cancel texts.
    val biometricTexts = BiometricTexts(stringResource(Res.string.biometric_reason), stringResource(Res.string.biometric_cancel))
    val biometricFailed = stringResource(Res.string.biometric_failed)
    val resetDone = stringResource(Res.string.reset_done)

    ScreenFrame(stringResource(Res.string.settings), onBack = onBack) {
        // Choosing a theme only launches the save. The chip selection moves once the themeMode
        // flow emits the saved value.
        Choices(
            stringResource(Res.string.theme),
            listOf(
                ThemeMode.SYSTEM to stringResource(Res.string.theme_system),
                ThemeMode.LIGHT to stringResource(Res.string.theme_light),
                ThemeMode.DARK to stringResource(Res.string.theme_dark),
            ),
            theme,
        ) { scope.launch { settings.setThemeMode(it) } }
        // The options are kept as resource ids and turned into text by map. map is inline, so
        // stringResource may be called inside its lambda.
        Choices(
            stringResource(Res.string.auto_lock),
            listOf(
                AutoLockTimeout.IMMEDIATELY to Res.string.auto_lock_immediately,
                AutoLockTimeout.ONE_MINUTE to Res.string.auto_lock_one_minute,
                AutoLockTimeout.FIVE_MINUTES to Res.string.auto_lock_five_minutes,
                AutoLockTimeout.FIFTEEN_MINUTES to Res.string.auto_lock_fifteen_minutes,
                AutoLockTimeout.ONE_HOUR to Res.string.auto_lock_one_hour,
                AutoLockTimeout.NEVER to Res.string.auto_lock_never,
            ).map { (value, text) -> value to stringResource(text) },
            timeout,
        ) { scope.launch { settings.setAutoLockTimeout(it) } }
        // Language names are written in their own language, so they read the same in any.
        Choices(
            stringResource(Res.string.language),
            listOf(null to stringResource(Res.string.language_system), "en" to "English", "no" to "Norsk"),
            platform.appLanguage()?.language,
            platform::setAppLanguage,
        )

        // The password generator's defaults. Each change writes a whole new PasswordOptions built
        // from the current one.
        Heading(Res.string.generator)
        // The slider shows its value while dragged and saves it when let go.
        var length by remember(options.length) { mutableStateOf(options.length.toFloat()) }
        // The label truncates the float. For example, a drag to 12.7 shows 12, and 12 is also what
        // gets saved. The local length is keyed on the saved length, so it resets whenever the
        // stored value changes.
        Text(stringResource(Res.string.generator_length, length.toInt()))
        // The slider has no steps, so it moves smoothly over 8 to 64 while only the whole part
        // counts. Saving in onValueChangeFinished writes the settings once per drag instead of on
        // every movement.
        Slider(length, { length = it }, valueRange = 8f..64f, onValueChangeFinished = {
            scope.launch { settings.setPasswordOptions(options.copy(length = length.toInt())) }
        })
        // The triple pairs each label with its current flag and a function that copies the options
        // with only that flag replaced. The list below can then destructure each entry into one
        // switch.
        fun option(text: StringResource, on: Boolean, change: (PasswordOptions, Boolean) -> PasswordOptions) =
            Triple(text, on, change)
        listOf(
            option(Res.string.generator_upper, options.upper) { o, on -> o.copy(upper = on) },
            option(Res.string.generator_lower, options.lower) { o, on -> o.copy(lower = on) },
            option(Res.string.generator_digits, options.digits) { o, on -> o.copy(digits = on) },
            option(Res.string.generator_symbols, options.symbols) { o, on -> o.copy(symbols = on) },
            option(Res.string.generator_avoid_similar, options.avoidSimilar) { o, on -> o.copy(avoidSimilar = on) },
        ).forEach { (text, on, change) ->
            LabeledSwitch(stringResource(text), on) { scope.launch { settings.setPasswordOptions(change(options, it)) } }
        }

        // The heading appears only when at least one method exists, so a platform with neither
        // shows no quick-unlock section at all.
        if (quick.supported || quick.biometricSupported) Heading(Res.string.quick_unlock)
        if (quick.supported) {
            // The switch shows the saved pinOn value, not the tap. It therefore stays off until
            // PinDialog succeeds and the new setting is emitted.
            LabeledSwitch(stringResource(Res.string.pin_unlock), pinOn) { on ->
                if (on) {
                    // Turning the PIN on saves nothing yet. It only opens PinDialog, which stores
                    // the PIN and the setting.
                    choosingPin = true
                } else {
                    // The stored PIN is cleared before the setting is saved as off, with length 0.
                    quick.clearPin()
                    scope.launch { settings.setPinEnabled(false, 0) }
                }
            }
        }
        if (quick.biometricSupported) {
            // The session key is read on each toggle. Turning biometrics on needs it, because it
            // is handed to the biometric store.
            LabeledSwitch(stringResource(Res.string.biometric_unlock), biometricOn) { on ->
                val key = VaultSession.keyBytesOrNull()
                if (!on) {
                    quick.clearBiometric()
                    scope.launch { settings.setBiometricEnabled(false) }
                } else if (key != null) {
                    // The setting becomes true only in onSuccess. On failure nothing is saved, a
                    // message is shown, and the switch stays off.
                    quick.promptBiometricEnable(
                        biometricTexts,
                        key,
                        onSuccess = { scope.launch { settings.setBiometricEnabled(true) } },
                        onFailure = { tell(biometricFailed) },
                    )
                }
            }
        }

        Heading(Res.string.vault_file)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The argument is the file name offered in the save picker.
            OutlinedButton({ export("adytum-vault.enc") }) { Text(stringResource(Res.string.export_vault)) }
            // The picker is limited to the octet-stream type, the same type export writes.
            OutlinedButton({ import(arrayOf("application/octet-stream")) }) { Text(stringResource(Res.string.import_vault)) }
        }
        HorizontalDivider()
        // Nothing is reset here. The button only opens the confirmation below.
        OutlinedButton({ resetting = true }) { Text(stringResource(Res.string.reset_settings)) }
        Text(stringResource(Res.string.version, platform.versionName, platform.versionCode), style = MaterialTheme.typography.bodySmall)
    }

    // The dialog closes after a valid PIN whether or not a session key exists. Without a key, no
    // PIN is stored and the setting stays off. The PIN's length is saved along with the enabled
    // flag.
    if (choosingPin) PinDialog(onDismiss = { choosingPin = false }) { pin ->
        VaultSession.keyBytesOrNull()?.let { key ->
            quick.enablePin(pin.toCharArray(), key)
            scope.launch { settings.setPinEnabled(true, pin.length) }
        }
        choosingPin = false
    }
    // ImportDialog clears importing when it finishes or is cancelled, which removes the dialog.
    importing?.let { bytes -> ImportDialog(bytes, onDone = { importing = null }) }
    if (resetting) {
        // Confirming closes the dialog at once. The reset runs in a coroutine, and its message
        // appears only after resetAll returns.
        ConfirmDialog(stringResource(Res.string.reset_confirm), stringResource(Res.string.reset_settings), {
            resetting = false
            scope.launch {
                settings.resetAll()
                tell(resetDone)
            }
        }, { resetting = false })
    }
}

/** Asks for a PIN of 4 to 8 digits. */
@Composable
private fun PinDialog(onDismiss: () -> Unit, onChosen: (String) -> Unit) {
    var pin by remember { mutableStateOf("") }
    var invalid by remember { mutableStateOf(false) }
    // Used by both the Save button and the keyboard's Done. Only 4 to 8 digits pass. A shorter PIN
    // sets invalid, which shows the error and keeps the dialog open.
    val choose = { if (pin.length in 4..8) onChosen(pin) else invalid = true }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(choose) { Text(stringResource(Res.string.save)) } },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(Res.string.cancel)) } },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Typed text is reduced to digits and cut to 8, so a PIN can never be longer than
                // 8. For example, typing "12a3456789" keeps "12345678".
                PasswordInput(pin, { typed -> pin = typed.filter(Char::isDigit).take(8) }, stringResource(Res.string.pin_choose), digits = true, onDone = choose)
                if (invalid) Text(stringResource(Res.string.pin_invalid), color = MaterialTheme.colorScheme.error)
            }
        },
    )
}

/** Asks for the password of an exchange file and merges its items into the open vault. */
@Composable
private fun ImportDialog(bytes: ByteArray, onDone: () -> Unit) {
    val platform = LocalPlatform.current
    val repository = LocalVaultRepository.current
    val scope = rememberCoroutineScope()
    val imported = stringResource(Res.string.import_done)
    var password by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // The busy flag stops a second import from starting while one is running, for example from
    // Enter followed by a button click.
    val import = {
        if (!busy) {
            busy = true
            scope.launch {
                // Decryption and merging run on the Default dispatcher, off the UI thread. A false
                // result is treated as a wrong password.
                val ok = withContext(Dispatchers.Default) { repository.importFile(bytes, password) }
                busy = false
                wrong = !ok
                // After a failure the password is cleared and the error shown, so the user can
                // type it again. Success shows a message and calls onDone, which removes the
                // dialog.
                if (!ok) password = ""
                if (ok) {
                    platform.showMessage(imported)
                    onDone()
                }
            }
        }
    }
    AlertDialog(
        onDismissRequest = onDone,
        confirmButton = { TextButton(import, enabled = !busy) { Text(stringResource(Res.string.import_vault)) } },
        dismissButton = { TextButton(onDone) { Text(stringResource(Res.string.cancel)) } },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                PasswordInput(password, { password = it }, stringResource(Res.string.import_password), onDone = import)
                if (wrong) Text(stringResource(Res.string.import_wrong_password), color = MaterialTheme.colorScheme.error)
            }
        },
    )
}
