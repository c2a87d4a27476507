/*
 * Sync with a phone: what keeps sync from running (with the platform's fix for it), the paired
 * phones with Forget, pairing with the code shown for Confirm or Cancel, Sync now with its
 * result, and the automatic-sync switch. Bluetooth work runs off the UI thread.
 */
package com.syrenex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syrenex.LocalPlatform
import com.syrenex.LocalVaultRepository
import com.syrenex.res.Res
import com.syrenex.res.cancel
import com.syrenex.res.confirm
import com.syrenex.res.forget
import com.syrenex.res.no_pairings
import com.syrenex.res.pair
import com.syrenex.res.pair_code
import com.syrenex.res.paired_phones
import com.syrenex.res.sync_auto
import com.syrenex.res.sync_blocker_bluetooth_off
import com.syrenex.res.sync_blocker_no_bluetooth
import com.syrenex.res.sync_blocker_permission
import com.syrenex.res.sync_check_again
import com.syrenex.res.sync_failed
import com.syrenex.res.sync_fix
import com.syrenex.res.sync_now
import com.syrenex.res.sync_synced
import com.syrenex.res.sync_title
import com.syrenex.sync.SyncBlocker
import com.syrenex.sync.SyncPlatform
import com.syrenex.sync.SyncResult
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

/** The sync screen for [sync], with Back to the vault. */
@Composable
internal fun SyncScreen(sync: SyncPlatform, onBack: () -> Unit) {
    val repository = LocalVaultRepository.current
    val scope = rememberCoroutineScope()
    // Always enabled, so the system back action matches the Back button.
    LocalPlatform.current.BackHandler(true, onBack)
    // Bumped to ask again for the blocker and the pairings.
    var checks by remember { mutableIntStateOf(0) }
    // Null both before the first check finishes and when nothing blocks sync.
    var blocker by remember { mutableStateOf<SyncBlocker?>(null) }
    // Read in composition, again each time checks changes.
    val pairings = remember(checks) { sync.pairings.pairings() }
    // Keyed on checks, so each bump restarts the effect and asks for the blocker again on the IO
    // dispatcher.
    LaunchedEffect(checks) { blocker = withContext(Dispatchers.IO) { sync.blocker() } }
    // The callback after a fix bumps checks, so the blocker and the pairings are read again.
    val fix = sync.rememberFix { checks++ }
    var busy by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<SyncResult?>(null) }
    // The code being shown, and the answer its Confirm or Cancel gives.
    var code by remember { mutableStateOf<Pair<String, CompletableDeferred<Boolean>>?>(null) }

    // Wraps Pair and Sync now. It marks the screen busy and clears the old result before the job
    // runs on the IO dispatcher.
    fun run(job: suspend () -> SyncResult) {
        busy = true
        result = null
        // An exception becomes a Failed result. Its message is used, or its toString when the
        // message is null.
        scope.launch {
            // A failure that escapes the sync is shown as its result rather than ending the app.
            result = runCatching { withContext(Dispatchers.IO) { job() } }
                .getOrElse { SyncResult.Failed(it.message ?: it.toString()) }
            busy = false
            // Clearing code removes a pairing code dialog that is still open if the job ended
            // while waiting.
            code = null
            // Bumping checks re-reads the pairings and the blocker, so a new or lost pairing shows
            // up.
            checks++
        }
    }

    ScreenFrame(stringResource(Res.string.sync_title), onBack = onBack) {
        // Each blocker shows its text and one button. PERMISSION offers the platform's fix, and
        // the other blockers offer to check again.
        blocker?.let { now ->
            val text = when (now) {
                SyncBlocker.BLUETOOTH_OFF -> Res.string.sync_blocker_bluetooth_off
                SyncBlocker.NO_BLUETOOTH -> Res.string.sync_blocker_no_bluetooth
                SyncBlocker.PERMISSION -> Res.string.sync_blocker_permission
            }
            Text(stringResource(text), color = MaterialTheme.colorScheme.error)
            OutlinedButton({ fix(now) }) {
                Text(stringResource(if (now == SyncBlocker.PERMISSION) Res.string.sync_fix else Res.string.sync_check_again))
            }
        }
        Text(stringResource(Res.string.paired_phones), style = MaterialTheme.typography.titleMedium)
        if (pairings.isEmpty()) Text(stringResource(Res.string.no_pairings))
        pairings.forEach { pairing ->
            ListItem(
                headlineContent = { Text(pairing.peerName) },
                trailingContent = {
                    TextButton({
                        // After forgetting, checks is bumped so the list is read again. The button
                        // is disabled while a job runs.
                        sync.forget(pairing.id)
                        checks++
                    }, enabled = !busy) { Text(stringResource(Res.string.forget)) }
                },
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({
                run {
                    // Pairing gets a callback that shows the code with a new deferred answer and
                    // suspends until Confirm or Cancel completes it. It then clears code and
                    // returns the answer to pair.
                    sync.pair(repository) { shown ->
                        val answer = CompletableDeferred<Boolean>()
                        code = shown to answer
                        answer.await().also { code = null }
                    }
                }
            }, enabled = !busy && blocker == null) { Text(stringResource(Res.string.pair)) }
            // Sync now also needs at least one pairing.
            OutlinedButton({ run { sync.syncNow(repository) } }, enabled = !busy && blocker == null && pairings.isNotEmpty()) {
                Text(stringResource(Res.string.sync_now))
            }
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Shows the last finished job, which run clears at the start of the next one.
        when (val done = result) {
            is SyncResult.Synced -> Text(stringResource(Res.string.sync_synced, done.peerName, done.changedHere, done.changedThere))
            is SyncResult.Failed -> Text(stringResource(Res.string.sync_failed, done.reason), color = MaterialTheme.colorScheme.error)
            null -> Unit
        }
        // The switch appears only when the platform offers automatic sync. It reflects the enabled
        // flow and writes changes through set.
        sync.auto?.let { auto ->
            val on by auto.enabled.collectAsState()
            LabeledSwitch(stringResource(Res.string.sync_auto), on) { auto.set(it) }
        }
    }

    // onDismissRequest does nothing, so tapping outside or pressing back cannot close the dialog.
    // Only Confirm or Cancel completes the deferred, which lets the waiting pairing continue.
    code?.let { (shown, answer) ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = { TextButton({ answer.complete(true) }) { Text(stringResource(Res.string.confirm)) } },
            dismissButton = { TextButton({ answer.complete(false) }) { Text(stringResource(Res.string.cancel)) } },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(stringResource(Res.string.pair_code))
                    Text(shown, Modifier.fillMaxWidth(), fontSize = 32.sp, textAlign = TextAlign.Center, style = MaterialTheme.typography.headlineLarge)
                }
            },
        )
    }
}
