/*
 * Starts the desktop vault app: it picks a crypto engine and runs any test mode first. It then
 * makes sure only one copy runs, builds the repository, settings, sync and auto-lock services, and
 * opens a Compose window, which may sit behind a tray or menu-bar icon. Closing, quitting,
 * reopening, sleep and foreground events are all sent to `AutoLock` and to the saved window
 * bounds. Whether the app keeps running without a window comes from `keepsRunning()`, which the
 * tray, the close handler and the login-item loop all read. Several one-slot arrays hold the
 * window and its state so that lambdas built before the window exists can reach it later.
 */
package com.syrenex.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.LocalSystemTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.awt.SwingWindow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.syrenex.App
import com.syrenex.JsonFileVaultRepository
import com.syrenex.LocalAppLocale
import com.syrenex.LocalPlatform
import com.syrenex.LocalVaultRepository
import com.syrenex.VaultRepository
import com.syrenex.crypto.Crypto
import com.syrenex.res.Res
import com.syrenex.res.tray_open
import com.syrenex.res.tray_quit
import com.syrenex.sync.AutoSyncState
import com.syrenex.sync.ComputerAutoSync
import com.syrenex.sync.SyncInbox
import com.syrenex.ui.theme.AdytumTheme
import com.syrenex.ui.theme.ThemeMode
import java.awt.Desktop
import java.awt.Dimension
import java.awt.EventQueue
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.desktop.AppForegroundEvent
import java.awt.desktop.AppForegroundListener
import java.awt.desktop.AppReopenedEvent
import java.awt.desktop.AppReopenedListener
import java.awt.desktop.QuitStrategy
import java.awt.desktop.ScreenSleepEvent
import java.awt.desktop.ScreenSleepListener
import java.awt.desktop.SystemSleepEvent
import java.awt.desktop.SystemSleepListener
import java.awt.desktop.UserSessionEvent
import java.awt.desktop.UserSessionListener
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.skia.Image

private const val APP_NAME = "Adytum Vault"

/** Linux only, when started in the background: how long to wait for a tray host. */
private const val LOGIN_PANEL_WAIT_MILLIS = 15_000L

/** The development log of what automatic sync did. */
private const val AUTO_SYNC_LOG = "auto-sync.log"

/** The height of the macOS title bar the content is drawn under. */
val MacTitleBarHeight: Dp = 28.dp

/**
 * The smallest window size, in dp; it is passed through `fitted` first, so a short display may get
 * a lower minimum height.
 */
private val LeastWindowSize = DpSize(450.dp, 840.dp)

/** Entry point. */
@OptIn(ExperimentalComposeUiApi::class)
fun main(args: Array<String>) {
    // The Keychain engine is installed before anything else touches `Crypto`.
    // `jpackage.app-path` is set by jpackage for a packaged app, so a packaged
    // build always uses it; otherwise only when the native library is there.
    if (isMac()) {
        val packaged = System.getProperty("jpackage.app-path") != null
        if (packaged || AppleCrypto.libraryFile()?.exists() == true) {
            // The engine is chosen here before any other code uses `Crypto`, so every later
            // encryption goes through the Keychain-backed engine.
            Crypto.use(AppleCrypto.load())
        }
    }
    // The self-test runs before the test modes and before any instance check, and its result
    // becomes the process exit code.
    if ("--self-test" in args) exitProcess(SelfTest.run("--shot" in args))
    // Development-only test modes, each given the arguments after its flag.
    if ("--sync-test" in args && DevTest.allowed()) {
        // The mode gets only the arguments after its flag: `[--x, --sync-test, a, b]` becomes `[a,
        // b]`.
        exitProcess(SyncTestMode.run(args.dropWhile { it != "--sync-test" }.drop(1)))
    }
    if ("--unlock-test" in args && DevTest.allowed()) {
        exitProcess(UnlockTestMode.run(args.dropWhile { it != "--unlock-test" }.drop(1)))
    }
    if ("--tray-test" in args && DevTest.allowed()) {
        exitProcess(TrayTestMode.run(args.dropWhile { it != "--tray-test" }.drop(1)))
    }

    // Must be set before any frame is created.
    if (isMac()) {
        System.setProperty("apple.awt.application.appearance", "system")
        System.setProperty("apple.awt.enableTemplateImages", "true")
    }

    // A background start can leave the window hidden, but only when the app keeps running in the
    // tray or menu bar.
    val background = "--background" in args

    if (isLinux()) LinuxTheme.desktop.begin()
    if (isLinux()) LinuxWindowClass.set()

    val dataDir = DataDirectory.resolve()

    // Only one copy of the app runs; a second launch hands over to the first
    // and exits.
    val oneInstance = if (isWindows() || isMac() || isLinux()) {
        // `Held` keeps the lock, and its listener later raises this window. `Running` means
        // another copy took over, so this one quits with code 0. `Unknown` lets the app run
        // without a hand-over listener.
        when (val claim = OneInstance.claim(dataDir, background)) {
            is OneInstance.Claim.Held -> claim.instance
            OneInstance.Claim.Running -> exitProcess(0)
            OneInstance.Claim.Unknown -> null
        }
    } else {
        null
    }
    // A packaged Windows build brings the data over from the package's
    // container when no data directory was given explicitly.
    if (isWindows() && ContainerVault.packaged() && System.getProperty("adytum.dataDir") == null) {
        // When `LOCALAPPDATA` is unset or blank, nothing is brought over. Development builds use a
        // different container name from release builds.
        System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }?.let { local ->
            ContainerVault.bringOver(
                from = dataDir,
                home = File(local),
                container = if (DevTest.allowed()) "SyreNex.Test.box_3jst2m4x064cg" else "ExamplePublisher.SyreNex_kprzjytv13f50",
            )
        }
    }

    val vaultFile = File(dataDir, "vault.enc")
    val settings = FileSettings(File(dataDir, FileSettings.FILE_NAME))
    settings.markSetUpIfVaultExists(vaultFile)
    val repository = JsonFileVaultRepository(vaultFile)

    // This may be null; the platform then falls back to `NoQuickUnlock`, and the probing and
    // unlock wiring below are skipped.
    val quickUnlock = desktopQuickUnlock(dataDir, settings)

    // Outlives the window.
    val windowScope = MainScope()

    // Filled in once the window exists.
    val parentWindow = arrayOfNulls<ComposeWindow>(1)

    // On any other OS, auto sync is never wired up, the switch is not given to `desktopSync`, and
    // closing the window always quits.
    val autoSyncSupported =
        isMac() || isWindows() || isLinux()

    val inboxDir = File(dataDir, SyncInbox.DIR_NAME)
    val autoSyncState = AutoSyncState(File(dataDir, "sync-state.json"))
    // The switch keeps its on/off value in settings under `sync_auto` and shares `autoSyncState`
    // with the auto-sync engine below.
    val autoSwitch = ComputerAutoSync.Switch(
        read = { settings.get(FileSettings.SYNC_AUTO) },
        write = { value -> settings.edit { put(FileSettings.SYNC_AUTO, value) } },
        state = autoSyncState,
    )

    // Keeps a manual sync and the automatic one from running at once.
    val syncLock = Mutex()
    // Development only: the record of what automatic sync did.
    val bluetoothLog: ((String) -> Unit)? =
        if (DevTest.allowed()) TestLog(File(dataDir, AUTO_SYNC_LOG))::invoke else null
    // This can be null; auto sync then never starts, but manual sync can still exist.
    val bluetooth = bluetoothStarter()
    val sync = desktopSync(
        dataDir = dataDir,
        bluetooth = bluetooth,
        auto = if (autoSyncSupported) autoSwitch else null,
        manual = syncLock,
        log = bluetoothLog,
    )

    fun wouldKeepRunning(): Boolean = wouldKeepRunning(autoSyncSupported, sync, autoSwitch)

    // Whether closing the window leaves the app running in the menu bar or tray.
    fun keepsRunning(): Boolean = keepsRunning(autoSyncSupported, sync, autoSwitch)

    val clipboard = DesktopClipboard(
        clipboard = { Toolkit.getDefaultToolkit().systemClipboard },
        scope = windowScope,
    )
    val initialLocale = Locale.getDefault()
    val appLocale = AppLocale(settings, initialLocale)

    val platform = DesktopPlatform(
        settings = settings,
        clipboard = clipboard,
        appLocale = appLocale,
        files = AwtFileChooser { parentWindow[0] },
        quickUnlock = quickUnlock ?: NoQuickUnlock,
        sync = sync,
        pickers = if (isWindows()) {
            helperFile()?.let { HelperPickers(it) { parentWindow[0]?.windowHandle } }
        } else {
            null
        },
    )

    quickUnlock?.let {
        // Probing the biometric hardware can be slow, so it runs off the main thread.
        thread(isDaemon = true) { it.biometricAvailable() }
        windowScope.launch {
            // This collects for as long as `windowScope` lives and passes every change in lock
            // state to quick unlock.
            repository.unlocked.collect(QuickUnlockResetCollector(it))
        }
    }

    val appLifecycle = AppLifecycle()

    val autoLock = AutoLock(
        repository = repository,
        lifecycle = appLifecycle,
        settings = settings,
        scope = windowScope,
    )

    val helper = helperFile()
    // A native title-bar tint is used only on Windows and only when the helper executable was
    // found.
    val windowsTitleBar = if (isWindows() && helper != null) {
        WindowsTitleBar(helper) { parentWindow[0] }
    } else {
        null
    }

    if (autoSyncSupported && sync != null && bluetooth != null) {
        // This starts only when there is both a sync service and a Bluetooth starter. It shares
        // `syncLock` with manual sync, so the two never announce at the same time.
        ComputerAutoSync(
            starter = bluetooth,
            vaultRepository = repository,
            unlocked = repository.unlocked,
            store = sync.pairings,
            state = autoSyncState,
            inbox = SyncInbox(inboxDir),
            enabled = autoSwitch.enabled,
            scope = windowScope,
            syncLock = syncLock,
            log = bluetoothLog ?: {},
            listening = sync.listening,
        ).start()
    }

    if (sync != null) {
        // `byAgent` is true only for a background start on macOS, and it skips the one-time move
        // to the new login agent.
        followLoginItem(windowScope, settings, autoSwitch, { keepsRunning() }, byAgent = background && isMac())
    }

    // Started in the background at login, the tray host may not be up yet.
    if (isLinux() && background && wouldKeepRunning()) {
        // This must come before `windowVisible` is set, because on Linux `keepsRunning()` needs a
        // tray host. Without the wait, a panel that starts late would make a login start show its
        // window.
        LinuxTray.awaitHost(LOGIN_PANEL_WAIT_MILLIS)
    }

    // This is filled in by `application` and read by `beforeQuit`, which may run from a system
    // quit handler outside composition.
    val windowState = arrayOfNulls<WindowState>(1)

    // The window starts hidden only when it was started in the background and the app keeps
    // running. A normal launch, or a background one with no tray to return to, shows it.
    var windowVisible by mutableStateOf(!background || !keepsRunning())

    // The returned flag tells the window listener whether it must stand in for foreground events.
    val appEvents = listenToSystem(
        autoLock = autoLock,
        onReopen = {
            showWindow(windowVisible = { windowVisible }, setWindowVisible = { windowVisible = it }, autoLock = autoLock, window = parentWindow, scope = windowScope)
        },
        onQuit = { beforeQuit(window = parentWindow, state = windowState, autoLock = autoLock, settings = settings) },
    )

    // When a second launch hands over, the existing window is shown and raised.
    oneInstance?.listen {
        showWindow(windowVisible = { windowVisible }, setWindowVisible = { windowVisible = it }, autoLock = autoLock, window = parentWindow, scope = windowScope)
    }

    // Waits briefly for the desktop's theme before the first frame.
    if (isLinux()) LinuxTheme.desktop.awaitFirst(500L)

    application {
        // This is remembered so that the work area is read only once per application composition.
        val least = remember { fitted(LeastWindowSize) }
        // A saved position or size is used only when `savedBounds` still finds the title bar on a
        // screen; otherwise the window is centred at the minimum size.
        val bounds = rememberWindowState(
            placement = WindowPlacement.Floating,
            position = savedPosition(settings) ?: WindowPosition(Alignment.Center),
            size = savedSize(settings, least) ?: least,
        ).also { windowState[0] = it }

        var menuBarOnly by remember {
            mutableStateOf(keepsRunning())
        }
        // `menuBarOnly` is recomputed only when the switch changes. Pairings that change while the
        // switch stays on do not add or remove the tray icon here.
        LaunchedEffect(Unit) {
            autoSwitch.enabled.collect {
                menuBarOnly = keepsRunning()
                // With nothing in the menu bar, a hidden window could not be reached again.
                if (!menuBarOnly && !windowVisible) {
                    showWindow(windowVisible = { windowVisible }, setWindowVisible = { windowVisible = it }, autoLock = autoLock, window = parentWindow, scope = windowScope)
                }
            }
        }

        // Linux uses its own tray icon, which depends on the host found earlier. Other platforms
        // use Compose's `Tray`.
        if (menuBarOnly && isLinux()) {
            LinuxTrayIcon(
                onOpen = { showWindow(windowVisible = { windowVisible }, setWindowVisible = { windowVisible = it }, autoLock = autoLock, window = parentWindow, scope = windowScope) },
                onQuit = { beforeQuit(window = parentWindow, state = windowState, autoLock = autoLock, settings = settings); exitApplication() },
            )
        } else if (menuBarOnly) {
            // This is remembered, so the icon is decoded once and not on every recomposition.
            val trayIcon = remember { trayIcon() }
            Tray(
                icon = trayIcon,
                tooltip = APP_NAME,
                onAction = { showWindow(windowVisible = { windowVisible }, setWindowVisible = { windowVisible = it }, autoLock = autoLock, window = parentWindow, scope = windowScope) },
            ) {
                Item(
                    stringResource(Res.string.tray_open),
                    onClick = { showWindow(windowVisible = { windowVisible }, setWindowVisible = { windowVisible = it }, autoLock = autoLock, window = parentWindow, scope = windowScope) },
                )
                Item(
                    stringResource(Res.string.tray_quit),
                    onClick = {
                        beforeQuit(window = parentWindow, state = windowState, autoLock = autoLock, settings = settings)
                        exitApplication()
                    },
                )
            }
        }

        val icon = remember { windowIcon() }
        // The handler is remembered and runs whenever the window's close button is used, including
        // when the system quit strategy closes all windows.
        val closeWindow = remember(settings, bounds, autoSyncSupported, sync, autoSwitch, autoLock, this) {
            {
                // The bounds are saved before hiding or exiting, so the next launch reopens at the
                // same place.
                saveBounds(settings = settings, state = bounds)
                // Closing hides the window instead of quitting while sync keeps the app running.
                val keepRunning = keepsRunning()
                // `AutoLock` is told whether the app stays alive before the window goes away, so
                // it can treat a hide differently from an exit.
                autoLock.closing(keepRunning)
                if (keepRunning) {
                    windowVisible = false
                } else {
                    exitApplication()
                }
            }
        }
        // `init` records the frame as soon as Swing builds it, before the content's effect runs.
        SwingWindow(
            visible = windowVisible,
            state = bounds,
            title = APP_NAME,
            icon = icon,
            onCloseRequest = closeWindow,
            init = remember {
                { frame: ComposeWindow ->
                    parentWindow[0] = frame
                    frame.minimumSize =
                        Dimension(least.width.value.toInt(), least.height.value.toInt())
                    if (isMac()) {
                        frame.rootPane.putClientProperty("apple.awt.fullWindowContent", true)
                        frame.rootPane.putClientProperty("apple.awt.transparentTitleBar", true)
                        frame.rootPane.putClientProperty("apple.awt.windowTitleVisible", false)
                    }
                }
            },
        ) {
            // This runs once per window. The listener and the back-key hook are removed on
            // dispose, so a window that is created again does not gain a second set.
            DisposableEffect(Unit) {
                val frame = window
                parentWindow[0] = frame
                // This returns its own release function, which is kept so `onDispose` can undo the
                // hook.
                val releaseBackKeys = BackKeys.listen(frame)
                // The title bar is refreshed once the native window exists, and foreground and
                // minimizing reach `AutoLock`.
                val hooks = AutoLockWindowListener(windowsTitleBar, autoLock, appEvents)
                frame.addWindowListener(hooks)
                // In development builds on macOS, the app asks to come to the front once queued
                // events have run. A platform that refuses is ignored.
                if (isMac() && DevTest.allowed()) {
                    EventQueue.invokeLater {
                        runCatching { Desktop.getDesktop().requestForeground(true) }
                    }
                }
                WindowListenerDisposable(frame, hooks, releaseBackKeys)
            }
            // The macOS root pane draws content under a transparent title bar, so the content is
            // pushed down by its height.
            val topInset = if (isMac()) MacTitleBarHeight else 0.dp
            // `onColors` is non-null only when a Windows title bar exists. The lambda is
            // remembered per bar, so `AppContent` does not relaunch its colour effect on each
            // recomposition.
            AppContent(
                platform = platform,
                repository = repository,
                lifecycle = appLifecycle,
                topInset = topInset,
                onColors = windowsTitleBar?.let { bar ->
                    remember(bar) { titleBarPaint(bar) }
                },
            )
        }

    }
}

/** The tray icon: the window icon where there is one, the app's glyph elsewhere. */
private fun trayIcon(): Painter = windowIcon() ?: AdytumGlyph

/** The window icon, on Windows and Linux only. */
private fun windowIcon(): Painter? =
    if (isWindows() || isLinux()) {
        // Any failure, including a missing resource, gives null, and `trayIcon` then falls back to
        // `AdytumGlyph`. `DataDirectory::class.java` only serves as the anchor for finding the
        // resource.
        runCatching {
            DataDirectory::class.java
                .getResourceAsStream("/adytum-window-icon.png")
                ?.use { BitmapPainter(Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap()) }
        }.getOrNull()
    } else {
        null
    }

/**
 * Brings the main window onto the screen: restored if minimised, and in front
 * of other apps' windows.
 */
private fun raise(frame: ComposeWindow) {
    // Only the iconified bit is cleared, so other state bits are kept: `ICONIFIED |
    // MAXIMIZED_BOTH` becomes `MAXIMIZED_BOTH`.
    if (frame.extendedState and Frame.ICONIFIED != 0) frame.extendedState = frame.extendedState and Frame.ICONIFIED.inv()

    // Windows does not let `toFront` alone raise a window over other apps.
    if (isWindows() && !frame.isAlwaysOnTop) {
        // Turning always-on-top on and straight off forces the window above other apps. A window
        // that is already always-on-top is left alone, so its setting is kept.
        frame.isAlwaysOnTop = true
        frame.isAlwaysOnTop = false
    }

    if (isMac()) {
        runCatching { Desktop.getDesktop().requestForeground(true) }
    }

    frame.toFront()
}

/** Shows the window and brings it to the front. */
private fun showWindow(
    windowVisible: () -> Boolean,
    setWindowVisible: (Boolean) -> Unit,
    autoLock: AutoLock,
    window: Array<ComposeWindow?>,
    scope: CoroutineScope,
) {
    // `AutoLock` hears of a reopen only when the window goes from hidden to shown, not when a
    // visible window is merely raised again.
    if (!windowVisible()) {
        autoLock.reopened()
        setWindowVisible(true)
    }

    // A window that is just being shown is raised once it has had a moment to appear.
    val frame = window[0] ?: return
    scope.launch {
        // A frame that is not yet visible gets 150 ms to appear, because raising a window still on
        // its way gets no effect. A visible one is raised at once.
        if (!frame.isVisible) delay(150)
        raise(frame)
    }
}

/** [showWindow] for the window in [mainWindow], shown while [shown] is true. */
internal fun show(shown: MutableState<Boolean>, autoLock: AutoLock, mainWindow: Array<ComposeWindow?>, scope: CoroutineScope) =
    showWindow({ shown.value }, { shown.value = it }, autoLock, mainWindow, scope)

// Whether a tray host is there to keep the app reachable without a window.
private fun trayReachable(): Boolean = !isLinux() || LinuxTray.hosted()

// All four must hold. For example, if the switch is on but no computer is paired, this is
// false and closing the window quits the app.
private fun wouldKeepRunning(autoSync: Boolean, sync: DesktopSync?, autoSwitch: ComputerAutoSync.Switch): Boolean =
    autoSync && sync != null && autoSwitch.enabled.value && sync.pairings.pairings().isNotEmpty()

/** Whether closing the window leaves the app running in the menu bar or tray. */
internal fun keepsRunning(autoSync: Boolean, sync: DesktopSync?, autoSwitch: ComputerAutoSync.Switch): Boolean =
    wouldKeepRunning(autoSync, sync, autoSwitch) && trayReachable()

/** Saves the window's bounds, if it is showing, and tells [AutoLock] the app is closing. */
private fun beforeQuit(
    window: Array<ComposeWindow?>,
    state: Array<WindowState?>,
    autoLock: AutoLock,
    settings: FileSettings,
) {
    // A hidden window keeps the bounds already saved when it was closed. Only a showing window
    // saves its bounds again here.
    window[0]?.takeIf { it.isShowing }?.let { state[0]?.let { bounds -> saveBounds(settings, bounds) } }
    autoLock.closing()
}

/** The app's content, with everything it reads from the composition provided. */
@OptIn(InternalComposeUiApi::class)
@Composable
fun AppContent(
    platform: DesktopPlatform,
    repository: VaultRepository,
    lifecycle: AppLifecycle,
    topInset: Dp,
    onColors: ((Color, Color) -> Unit)? = null,
) {
    // The theme is `SYSTEM` until the settings flow emits its first value.
    val themeMode by platform.settings.themeMode().collectAsState(ThemeMode.SYSTEM)
    val appLocale = platform.appLocale
    CompositionLocalProvider(
        LocalPlatform provides platform,
        LocalAppLocale provides appLocale.current,
        LocalLifecycleOwner provides lifecycle,
        LocalSystemTheme provides rememberSystemTheme(),
    ) {
        AdytumTheme(themeMode) {
            // Passes the theme's colours on, so a native title bar can match them.
            if (onColors != null) {
                val background = MaterialTheme.colorScheme.background
                val content = MaterialTheme.colorScheme.onBackground
                // This effect is keyed on both colours, so it runs again whenever the theme
                // changes them.
                LaunchedEffect(background, content, block = applyAppColors(onColors, background, content))
            }
            CompositionLocalProvider(LocalVaultRepository provides repository) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                        .padding(top = topInset),
                ) {
                    // This keeps the saved state of `App` under the key `app`, so the user's place
                    // comes back after the content leaves composition during a language change.
                    val saved = rememberSaveableStateHolder()
                    val alpha = remember { Animatable(1f) }
                    // While the locale reports not showing, `App` is left out of composition
                    // altogether, and the holder above keeps its saved state.
                    if (appLocale.showing) {
                        Box(Modifier.fillMaxSize().graphicsLayer { this.alpha = alpha.value }) {
                            saved.SaveableStateProvider("app") { App() }
                        }
                    }
                    // A language pick hides the content and switches to the new language.
                    LaunchedEffect(appLocale.showing, block = applyPendingLocale(appLocale, alpha))
                    // Fades the content back in after a change of language.
                    LaunchedEffect(appLocale.switches, block = fadeInAppLocale(appLocale, alpha))
                    MessageHost(platform.messages)
                }
            }
        }
    }
}

/** Shows the current message at the bottom for its time, then dismisses it. */
@Composable
private fun BoxScope.MessageHost(messages: Messages) {
    val message by messages.current.collectAsState()
    // Kept after the message is dismissed, so the text stays while it fades out.
    var text by remember { mutableStateOf("") }
    // This is keyed on the message, so a new one cancels the delay of the one before. Each run
    // dismisses only the message it showed, so a newer message is never removed by an older timer.
    LaunchedEffect(message) {
        val showing = message ?: return@LaunchedEffect
        text = showing.text
        // The message stays for its own `millis` before it is dismissed.
        delay(showing.millis)
        messages.dismiss(showing)
    }
    // Visibility follows the message and not `text`, so the last text stays on screen during the
    // 250 ms fade-out.
    AnimatedVisibility(
        visible = message != null,
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(start = 24.dp, end = 24.dp, bottom = 40.dp),
        enter = fadeIn(tween(150)),
        exit = fadeOut(tween(250)),
    ) {
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.inverseSurface,
            contentColor = MaterialTheme.colorScheme.inverseOnSurface,
            shadowElevation = 6.dp,
        ) {
            Text(
                text,
                modifier = Modifier.widthIn(max = 360.dp).padding(20.dp, 12.dp),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Hooks the app into the system's quit, reopen, sleep, session and foreground
 * events, where the platform supports them.
 *
 * Returns whether foreground events are delivered.
 */
private fun listenToSystem(autoLock: AutoLock, onReopen: () -> Unit, onQuit: () -> Unit): Boolean {
    // Without `Desktop` support, no system events are wired, and the window listener covers
    // foreground changes.
    if (!Desktop.isDesktopSupported()) return false
    val desktop = Desktop.getDesktop()

    // A failing support check counts as unsupported, so one broken action cannot stop the rest
    // from being wired.
    fun supports(action: Desktop.Action): Boolean =
        runCatching { desktop.isSupported(action) }.getOrDefault(false)

    // Every handler below runs on the AWT event thread. If called there, it runs at once;
    // otherwise it is queued.
    fun onUi(block: () -> Unit) {
        if (EventQueue.isDispatchThread()) block() else EventQueue.invokeLater { block() }
    }

    if (supports(Desktop.Action.APP_QUIT_HANDLER)) {
        desktop.setQuitHandler { _, response ->
            runCatching {
                // `invokeAndWait` blocks until bounds are saved and `AutoLock` is told. A failure
                // is caught, so `performQuit` still runs and the quit is never left hanging.
                if (EventQueue.isDispatchThread()) onQuit() else EventQueue.invokeAndWait { onQuit() }
            }
            response.performQuit()
        }
    } else if (supports(Desktop.Action.APP_QUIT_STRATEGY)) {
        // Where no quit handler is possible, the system quit closes every window, so it goes
        // through each window's close request.
        desktop.setQuitStrategy(QuitStrategy.CLOSE_ALL_WINDOWS)
    }
    if (supports(Desktop.Action.APP_EVENT_REOPENED)) {
        desktop.addAppEventListener(object : AppReopenedListener {
            override fun appReopened(e: AppReopenedEvent) {
                onUi(onReopen)
            }
        })
    }
    if (supports(Desktop.Action.APP_EVENT_SCREEN_SLEEP)) {
        desktop.addAppEventListener(object : ScreenSleepListener {
            override fun screenAboutToSleep(e: ScreenSleepEvent) {
                onUi { autoLock.set(AutoLock.Away.ScreenAsleep, true) }
            }

            override fun screenAwoke(e: ScreenSleepEvent) {
                onUi { autoLock.set(AutoLock.Away.ScreenAsleep, false) }
            }
        })
    }
    if (supports(Desktop.Action.APP_EVENT_SYSTEM_SLEEP)) {
        desktop.addAppEventListener(object : SystemSleepListener {
            override fun systemAboutToSleep(e: SystemSleepEvent) {
                onUi { autoLock.set(AutoLock.Away.SystemAsleep, true) }
            }

            override fun systemAwoke(e: SystemSleepEvent) {
                onUi { autoLock.set(AutoLock.Away.SystemAsleep, false) }
            }
        })
    }
    if (supports(Desktop.Action.APP_EVENT_USER_SESSION)) {
        desktop.addAppEventListener(object : UserSessionListener {
            override fun userSessionDeactivated(e: UserSessionEvent) {
                onUi { autoLock.set(AutoLock.Away.OtherUser, true) }
            }

            override fun userSessionActivated(e: UserSessionEvent) {
                onUi { autoLock.set(AutoLock.Away.OtherUser, false) }
            }
        })
    }
    // The return value reports foreground support only: false here means the window listener will
    // set `OtherApp` instead.
    if (!supports(Desktop.Action.APP_EVENT_FOREGROUND)) return false
    desktop.addAppEventListener(object : AppForegroundListener {
        override fun appRaisedToForeground(e: AppForegroundEvent) {
            onUi { autoLock.set(AutoLock.Away.OtherApp, false) }
        }

        override fun appMovedToBackground(e: AppForegroundEvent) {
            onUi { autoLock.set(AutoLock.Away.OtherApp, true) }
        }
    })
    return true
}

/**
 * The window's bounds as the user last left them, but only while enough of
 * the title bar is still on a screen to grab it.
 */
private fun savedBounds(settings: FileSettings): Rectangle? {
    // The value is stored as `x,y,width,height` in whole numbers, as `saveBounds` writes it.
    val raw = settings.get(FileSettings.WINDOW_BOUNDS) ?: return null
    val values = raw.split(',').mapNotNull { it.toIntOrNull() }
    // A field that is not a number is dropped, so `12,a,900,700` gives three values and is
    // rejected. A width or height under 100 is rejected too.
    if (values.size != 4 || values[2] < 100 || values[3] < 100) return null
    val bounds = Rectangle(values[0], values[1], values[2], values[3])
    // Only a 40-pixel strip along the top is tested, because that is where the window is grabbed
    // to move it.
    val titleBar = Rectangle(bounds.x, bounds.y, bounds.width, 40)
    val screens = runCatching {
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { it.defaultConfiguration.bounds }
    }.getOrDefault(emptyList())
    val onScreen = screens.any {
        val overlap = it.intersection(titleBar)
        // For example, with a saved x of 1850 and a 1920-wide screen, the overlap is only 70 wide.
        // That is less than 120, so the bounds are discarded and the window opens centred.
        overlap.width >= 120 && overlap.height >= 20
    }
    return if (onScreen) bounds else null
}

/** The position to open at, or `null` when there is none saved. */
private fun savedPosition(settings: FileSettings): WindowPosition? =
    savedBounds(settings)?.let { WindowPosition(it.x.dp, it.y.dp) }

/** The size to open at, never smaller than [minimum]. */
private fun savedSize(settings: FileSettings, minimum: DpSize): DpSize? =
    savedBounds(settings)?.let { DpSize(maxOf(it.width.dp, minimum.width), maxOf(it.height.dp, minimum.height)) }

/**
 * Fits the height of [size] into the work area, for displays smaller than the
 * window's minimum.
 */
private fun fitted(size: DpSize): DpSize {
    val workArea = runCatching { GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds }
        .getOrNull() ?: return size
    // The ceiling leaves 40 below the work area but never drops under 480. A 700-high work area
    // caps the height at 660, and a 400-high one gives 480.
    val ceiling = (workArea.height - 40).coerceAtLeast(480)
    return DpSize(size.width, minOf(size.height, ceiling.dp))
}

private fun saveBounds(settings: FileSettings, state: WindowState) {
    val position = state.position
    // A maximised or full-screen window has no bounds worth remembering.
    if (state.placement != WindowPlacement.Floating || !position.isSpecified) return
    // Each value is truncated to a whole number: a position of 120.7 by 80.2 at 450 by 840 is
    // saved as `120,80,450,840`.
    val value = listOf(
        position.x,
        position.y,
        state.size.width,
        state.size.height,
    ).joinToString(",") { it.value.toInt().toString() }
    settings.edit { put(FileSettings.WINDOW_BOUNDS, value) }
}

/**
 * Keeps the start-at-login entry in line with whether the app keeps running
 * for automatic sync, checking every ten seconds.
 *
 * It is turned on while the app would keep running, and off again once
 * automatic sync is switched off. When the system refuses the entry, it stops
 * trying.
 */
private fun followLoginItem(
    scope: CoroutineScope,
    settings: FileSettings,
    auto: ComputerAutoSync.Switch,
    keepsRunning: () -> Boolean,
    byAgent: Boolean,
) {
    // Development builds leave the login item alone, except on Windows.
    if (DevTest.allowed() && !isWindows()) return
    scope.launch(Dispatchers.IO) {
        // On macOS, a launch that did not come from the login agent first moves any existing entry
        // to the new agent, keeping whether it was on.
        if (isMac() && !byAgent) StartAtLogin.moveToTheNewAgent(settings.get(FileSettings.LOGIN_ITEM) == "on")
        // This loops until the scope ends or the system refuses the entry, checking every ten
        // seconds, so a change in pairings or in the switch is picked up without any event.
        while (true) {
            val shouldBeOn = keepsRunning()
            val isOn = settings.get(FileSettings.LOGIN_ITEM) == "on"
            when {
                // Only `enabled` is written to settings. A null result or a refusal ends the loop
                // for good, and any other answer is tried again on the next round.
                shouldBeOn && !isOn -> when (StartAtLogin.set(true)) {
                    null -> return@launch
                    "enabled" -> settings.edit { put(FileSettings.LOGIN_ITEM, "on") }
                    "turned off by the user" -> return@launch
                    "turned off by policy" -> return@launch
                    "not packaged" -> return@launch
                    else -> {}
                }
                // The entry is removed only when the switch is turned off. Losing all pairings, or
                // a missing tray host, makes `shouldBeOn` false but leaves an existing entry in
                // place.
                !auto.enabled.value && isOn -> {
                    StartAtLogin.set(false)
                    settings.edit { put(FileSettings.LOGIN_ITEM, "off") }
                }
            }
            delay(10_000L)
        }
    }
}
