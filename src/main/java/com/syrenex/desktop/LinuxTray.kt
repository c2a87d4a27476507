/*
 * Shows a Linux tray icon as a composable by building one LinuxTray on a D-Bus session connection
 * and tying its start and close to the composition's lifetime. The open and quit labels come from
 * string resources and are pushed to the tray whenever they change.
 */
package com.syrenex.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.syrenex.res.Res
import com.syrenex.res.tray_open
import com.syrenex.res.tray_quit
import java.awt.EventQueue
import kotlin.concurrent.thread
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.jetbrains.compose.resources.stringResource

@Composable
fun LinuxTrayIcon(
    onOpen: () -> Unit,
    onQuit: () -> Unit,
    bus: () -> DBusConnection? = LinuxBus::session,
) {
    val open = stringResource(Res.string.tray_open)
    val quit = stringResource(Res.string.tray_quit)
    // The once-built tray reads callbacks through these holders, so it always calls the newest
    // lambdas without being rebuilt.
    val openState = rememberUpdatedState(onOpen)
    val quitState = rememberUpdatedState(onQuit)
    // Built once, with no keys; if bus() returns null, no tray exists and every effect below does
    // nothing.
    val tray = remember {
        bus()?.let {
            LinuxTray(
                bus = it,
                icon = LinuxTray.appIcon(),
                open = { EventQueue.invokeLater { openState.value() } },
                quit = { EventQueue.invokeLater { quitState.value() } },
                labels = open to quit,
            )
        }
    }
    DisposableEffect(tray) {
        // start runs on its own daemon thread, and any exception it throws is swallowed.
        tray?.let { thread(isDaemon = true, name = "adytum-tray") { runCatching { it.start() } } }
        onDispose { tray?.let { thread(isDaemon = true) { it.close() } } }
    }
    LaunchedEffect(tray, open, quit) { tray?.labels(open, quit) }
}
