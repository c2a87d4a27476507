/*
 * Runs a timed, hands-on check of the tray icon. It checks the gate, opens the session bus and
 * starts a LinuxTray whose open and quit callbacks print through say. It then reads the watcher's
 * registered list to see whether the tray's service shows up. The quit callback counts down a
 * latch, and the main thread waits on it with the timeout from the arguments, so choosing quit in
 * the menu ends the wait early. The tray is closed either way before the outcome is printed.
 */
package com.syrenex.desktop

import com.syrenex.res.Res
import com.syrenex.res.tray_open
import com.syrenex.res.tray_quit
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.Variant
import org.jetbrains.compose.resources.getString

/**
 * A manual check of the system tray: it runs the real [LinuxTray] on the session bus, registers
 * an icon and prints what it sees and what the icon does. Only a dev build on Linux runs it
 * (see [DevTest]).
 */
object TrayTestMode {

    /**
     * Runs the check. The first argument is the wait in seconds (10 to 600, otherwise 120).
     * Returns 0 when done, 1 without a session bus, 2 outside a dev build on Linux.
     */
    fun run(args: List<String>): Int {
        if (!isLinux() || !DevTest.allowed()) {
            println("tray test: only in the dev app on Linux")
            return 2
        }

        // A missing or non-numeric argument gives 120, and any number is clamped, so 5 becomes 10
        // and 900 becomes 600.
        val seconds = args.firstOrNull()?.toIntOrNull()?.coerceIn(10, 600) ?: 120

        val bus = LinuxBus.session()
        if (bus == null) {
            say("no session bus")
            return 1
        }

        say(
            if (LinuxTray.available(bus)) {
                "a panel is there, and it shows such icons"
            } else {
                "no panel here shows such icons"
            },
        )

        // It has one count, so the first quit from the menu releases the await below, and later
        // calls leave it at zero.
        val quit = CountDownLatch(1)
        val (openLabel, quitLabel) = texts()

        val tray = LinuxTray(
            bus = bus,
            icon = LinuxTray.appIcon(),
            open = { say("the icon: open (a click, or \"$openLabel\" in its menu)") },
            quit = {
                say("the icon: \"$quitLabel\" in its menu")
                quit.countDown()
            },
            labels = openLabel to quitLabel,
            log = ::say,
        )
        tray.start()

        // Give the registration time to reach the watcher before its list is read.
        Thread.sleep(1_000)

        val listed = registered(bus)
        say(
            when (listed) {
                null -> "the watcher's list: not readable"
                else -> {
                    // A prefix match counts any entry that begins with the tray's service name,
                    // even if more text follows it.
                    val isListed = listed.any { it.startsWith(tray.service) }
                    if (isListed) {
                        "the watcher's list: the icon is there (${listed.size} in all)"
                    } else {
                        "the watcher's list: the icon is NOT there (${listed.size} in all)"
                    }
                }
            },
        )

        say(
            "look for the icon by the clock, click it, then open its menu and choose " +
                "\"$quitLabel\" (or wait $seconds s)",
        )

        // This is true only if the latch reached zero before the timeout, which means quit came
        // from the menu.
        val byMenu = quit.await(seconds.toLong(), TimeUnit.SECONDS)
        tray.close()
        say(if (byMenu) "tray test: ended from the menu" else "tray test: time up")

        return 0
    }

    private val time = DateTimeFormatter.ofPattern("HH:mm:ss")

    /**
     * The menu texts for opening and quitting from the app's resources, or English ones if those
     * can't be loaded.
     */
    private fun texts(): Pair<String, String> = try {
        // getString suspends, so runBlocking waits here for both texts, and any failure falls back
        // to the English pair.
        runBlocking { getString(Res.string.tray_open) to getString(Res.string.tray_quit) }
    } catch (e: Throwable) {
        "Open" to "Quit"
    }

    /**
     * The items the StatusNotifierWatcher lists as registered, or null if they can't be read.
     */
    private fun registered(bus: DBusConnection): List<String>? = try {
        val properties = bus.getRemoteObject(
            "org.kde.StatusNotifierWatcher",
            "/StatusNotifierWatcher",
            Properties::class.java,
        )
        val answer = properties.Get<Any>("org.kde.StatusNotifierWatcher", "RegisteredStatusNotifierItems")
        // The property may come wrapped in a Variant or bare, and a list or an array becomes
        // strings while anything else gives null.
        when (val value = (answer as? Variant<*>)?.value ?: answer) {
            is List<*> -> value.map { it.toString() }
            is Array<*> -> value.map { it.toString() }
            else -> null
        }
    } catch (e: Throwable) {
        null
    }

    /**
     * Prints a line to the terminal with the time of day in front.
     */
    fun say(what: String) {
        println("${LocalTime.now().format(time)}  $what")
    }
}
