/*
 * The two screens before the vault is open: the first run, which makes the vault under a master
 * password typed twice, and the unlock screen, which opens it with the master password, the PIN
 * or biometrics. Key derivation is slow on purpose, so it runs off the UI thread.
 */
package com.syrenex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syrenex.BiometricTexts
import com.syrenex.LocalPlatform
import com.syrenex.LocalVaultRepository
import com.syrenex.res.Res
import com.syrenex.res.app_name
import com.syrenex.res.biometric_cancel
import com.syrenex.res.biometric_failed
import com.syrenex.res.biometric_reason
import com.syrenex.res.create_vault
import com.syrenex.res.first_run_intro
import com.syrenex.res.master_password
import com.syrenex.res.master_password_again
import com.syrenex.res.password_empty
import com.syrenex.res.password_mismatch
import com.syrenex.res.password_wrong
import com.syrenex.res.pin_label
import com.syrenex.res.pin_wrong
import com.syrenex.res.unlock
import com.syrenex.res.unlock_biometric
import com.syrenex.res.unlock_title
import com.syrenex.res.welcome_back
import com.syrenex.res.your_name
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** A narrow centred column, as the screens before the vault use. */
@Composable
private fun Centered(content: @Composable ColumnScope.() -> Unit) {
    // The inner column is capped at 420 dp, so a wide window still shows a narrow form while a
    // narrow screen uses its full width.
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Column(Modifier.widthIn(max = 420.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }
}

/** The error under a form, when there is one. */
@Composable
private fun ErrorText(error: StringResource?) {
    // Resolved at display time, so the message follows the current language.
    if (error != null) Text(stringResource(error), color = MaterialTheme.colorScheme.error)
}

/** First run: a name and a master password typed twice make the vault and finish onboarding. */
@Composable
internal fun FirstRunScreen() {
    val platform = LocalPlatform.current
    val repository = LocalVaultRepository.current
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var again by remember { mutableStateOf("") }
    // Kept as a resource rather than a resolved string, so ErrorText shows it in whichever
    // language is current.
    var error by remember { mutableStateOf<StringResource?>(null) }
    // Set before launching, so a second press during the slow derivation is ignored and the button
    // stays disabled.
    var busy by remember { mutableStateOf(false) }
    val create = {
        error = when {
            password.isEmpty() -> Res.string.password_empty
            password != again -> Res.string.password_mismatch
            else -> null
        }
        if (error == null && !busy) {
            busy = true
            scope.launch {
                // completeOnboarding runs only after create has returned from Dispatchers.Default;
                // an exception from create skips it. The name is trimmed and may be empty.
                withContext(Dispatchers.Default) { repository.create(password) }
                platform.settings.completeOnboarding(name.trim(), false, false)
            }
        }
    }
    Centered {
        Text(stringResource(Res.string.app_name), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(Res.string.first_run_intro))
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(Res.string.your_name)) }, singleLine = true)
        PasswordInput(password, { password = it }, stringResource(Res.string.master_password))
        // Done on the second field submits through the same create as the button, so both paths
        // check the input the same way.
        PasswordInput(again, { again = it }, stringResource(Res.string.master_password_again), onDone = create)
        ErrorText(error)
        Button(create, Modifier.fillMaxWidth(), enabled = !busy) { Text(stringResource(Res.string.create_vault)) }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

/** Unlock: the master password, and the PIN and biometrics where they are on and there. */
@Composable
internal fun UnlockScreen() {
    val platform = LocalPlatform.current
    val repository = LocalVaultRepository.current
    val settings = platform.settings
    val quick = platform.quickUnlock
    val scope = rememberCoroutineScope()
    // Each flow is made once by remember, so recomposition does not restart its collection; until
    // it emits, the screen has no name, PIN and biometrics off and a length of 4.
    val name by remember { settings.userName() }.collectAsState("")
    val pinOn by remember { settings.pinEnabled() }.collectAsState(false)
    val pinLength by remember { settings.pinLength() }.collectAsState(4)
    val biometricOn by remember { settings.biometricEnabled() }.collectAsState(false)
    var password by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<StringResource?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Counts wrong PINs, so that whether a PIN is still kept is asked again after each.
    var pinFailures by remember { mutableIntStateOf(0) }
    // Keyed on both values; with the PIN setting off, quick.hasPin() is not called.
    val hasPin = remember(pinOn, pinFailures) { pinOn && quick.hasPin() }
    // The setting and support are read on each composition; the remembered platform checks run the
    // first time both hold, and their result is kept.
    val canBiometric = biometricOn && quick.biometricSupported &&
        remember { quick.hasBiometric() && quick.biometricAvailable() && quick.canPrompt() }
    // Resolved in composition, since the prompt's callbacks run outside it and cannot call
    // stringResource.
    val texts = BiometricTexts(stringResource(Res.string.biometric_reason), stringResource(Res.string.biometric_cancel))

    // busy is set, open runs off the UI thread, busy is cleared, and only a false result sets
    // wrong as the error and calls onWrong; success leaves error as it was.
    fun attempt(wrong: StringResource, onWrong: () -> Unit = {}, open: () -> Boolean) {
        busy = true
        scope.launch {
            val opened = withContext(Dispatchers.Default) { open() }
            busy = false
            if (!opened) {
                error = wrong
                onWrong()
            }
        }
    }
    // Shared with the Done key: ignored while busy, an empty password only sets the error, and a
    // wrong one clears the field.
    val unlock = {
        when {
            busy -> Unit
            password.isEmpty() -> error = Res.string.password_empty
            else -> attempt(Res.string.password_wrong, { password = "" }) { repository.unlock(password) }
        }
    }
    Centered {
        Text(stringResource(Res.string.unlock_title), style = MaterialTheme.typography.headlineMedium)
        if (name.isNotBlank()) Text(stringResource(Res.string.welcome_back, name))
        PasswordInput(password, { password = it }, stringResource(Res.string.master_password), onDone = unlock)
        Button(unlock, Modifier.fillMaxWidth(), enabled = !busy) { Text(stringResource(Res.string.unlock)) }
        if (hasPin) {
            // With pinLength 4, pasting "12a345" keeps "1234", which is full and tried at once
            // unless a try is already running.
            PasswordInput(pin, { typed ->
                pin = typed.filter(Char::isDigit).take(pinLength)
                if (pin.length == pinLength && !busy) {
                    // The digits are copied out before the field is cleared, so the try keeps them
                    // while the field is ready for the next one.
                    val entered = pin.toCharArray()
                    pin = ""
                    // A wrong PIN bumps pinFailures, which makes hasPin be worked out again.
                    attempt(Res.string.pin_wrong, { pinFailures++ }) {
                        // A null from unwrapWithPin makes the chain null and the comparison false;
                        // a key that unlockWithKey refuses also gives false, and both show
                        // pin_wrong.
                        quick.unwrapWithPin(entered)?.let(repository::unlockWithKey) == true
                    }
                }
            }, stringResource(Res.string.pin_label, pinLength), digits = true)
        }
        if (canBiometric) {
            OutlinedButton({
                // An earlier error is cleared before the prompt.
                error = null
                // A successful prompt hands its key to attempt, so unlockWithKey runs off the UI
                // thread with busy set; a failed prompt, or one that could not be shown, sets
                // biometric_failed.
                val prompted = quick.promptBiometricUnlock(
                    texts,
                    onSuccess = { key -> attempt(Res.string.biometric_failed) { repository.unlockWithKey(key) } },
                    onFailure = { error = Res.string.biometric_failed },
                )
                if (!prompted) error = Res.string.biometric_failed
            }, Modifier.fillMaxWidth(), enabled = !busy) { Text(stringResource(Res.string.unlock_biometric)) }
        }
        ErrorText(error)
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}
