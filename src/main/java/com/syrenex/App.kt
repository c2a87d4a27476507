/*
 * The app's screens, chosen by where the user is: the first run makes the vault, the unlock screen
 * opens it, and once open the vault's list leads to Settings and, where the platform syncs, to
 * Sync. The screen shown is saved state, so it survives the content leaving composition while
 * the language changes.
 */
package com.syrenex

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.syrenex.ui.FirstRunScreen
import com.syrenex.ui.SettingsScreen
import com.syrenex.ui.SyncScreen
import com.syrenex.ui.UnlockScreen
import com.syrenex.ui.VaultScreen

private enum class Screen { VAULT, SETTINGS, SYNC }

/** The app's content; reads the platform and vault from [LocalPlatform] and [LocalVaultRepository]. */
@Composable
fun App() {
    val platform = LocalPlatform.current
    val repository = LocalVaultRepository.current
    // null until the settings answer, so neither the first run nor the unlock screen flashes.
    val onboarded by remember { platform.settings.onboardingCompleted() }.collectAsState(null)
    val unlocked by repository.unlocked.collectAsState()
    var screen by rememberSaveable { mutableStateOf(Screen.VAULT) }
    LaunchedEffect(unlocked) { if (!unlocked) screen = Screen.VAULT }
    val sync = platform.sync
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        when {
            onboarded == null -> Unit
            // A vault already there (settings reset) is never made again over the old one.
            onboarded == false && !repository.exists() -> FirstRunScreen()
            !unlocked -> UnlockScreen()
            screen == Screen.SETTINGS -> SettingsScreen(onBack = { screen = Screen.VAULT })
            screen == Screen.SYNC && sync != null -> SyncScreen(sync, onBack = { screen = Screen.VAULT })
            else -> VaultScreen(
                onSettings = { screen = Screen.SETTINGS },
                onSync = sync?.let { { screen = Screen.SYNC } },
            )
        }
    }
}
