/*
 * Tracks the desktop's light or dark preference for the Compose UI. The first call to now, begin
 * or awaitFirst starts one daemon thread. That thread subscribes to the portal's change signal and
 * then reads the current value. Results go into a volatile field that now reads without blocking.
 * A latch lets startup wait briefly for that first read, and it is released even when the bus or
 * portal is missing.
 */
package com.syrenex.desktop

import androidx.compose.ui.SystemTheme
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * The system colour scheme, read from the xdg-desktop-portal Settings interface and kept
 * current through its SettingChanged signal.
 */
class LinuxTheme(private val bus: () -> DBusConnection?) {
    // null until the portal has answered with a known value.
    @Volatile private var theme: SystemTheme? = null
    /**
     * compareAndSet ensures only one reader thread is ever started, even when first calls race.
     */
    private val started = AtomicBoolean(false)
    /**
     * A count of one, released once when the reader thread's first attempt ends.
     */
    private val firstRead = CountDownLatch(1)

    /** The theme as last read, or [SystemTheme.Unknown]; never blocks on the bus. */
    fun now(): SystemTheme {
        begin()
        return theme ?: SystemTheme.Unknown
    }

    /** Subscribe and read once on a daemon thread; only the first call does anything. */
    fun begin() {
        if (!started.compareAndSet(false, true)) return
        thread(isDaemon = true, name = "desktop theme") {
            try {
                // Errors are swallowed, so theme stays null and now reports Unknown.
                runCatching { start() }
            } finally {
                // Releases awaitFirst whether or not the read succeeded.
                firstRead.countDown()
            }
        }
    }

    /** Wait until the first read has finished or `millis` have passed, whichever comes first. */
    fun awaitFirst(millis: Long) {
        begin()
        // The await result is ignored. After a timeout, callers simply get whatever now returns.
        firstRead.await(millis, TimeUnit.MILLISECONDS)
    }

    private fun start() {
        val system = bus() ?: return
        // Subscribing before reading means changes made from this point on reach the handler. A
        // signal with an unrecognised value sets theme back to null.
        system.addSigHandler(PortalSettings.SettingChanged::class.java) { signal ->
            if (signal.namespace == APPEARANCE && signal.key == COLOR_SCHEME) {
                theme = themeOf(signal.value)
            }
        }
        val settings = system.getRemoteObject(PORTAL, PORTAL_PATH, PortalSettings::class.java)
        // ReadOne first, falling back to the older Read.
        val value = runCatching { settings.readOne(APPEARANCE, COLOR_SCHEME) }
            .getOrElse { settings.read(APPEARANCE, COLOR_SCHEME) }
        // If both reads throw, start exits by exception before this line, and theme keeps any
        // value a signal already set.
        theme = themeOf(value)
    }

    companion object {
        /**
         * Uses the shared session connection from LinuxBus, so the signal handler lives on that
         * connection rather than a private one.
         */
        val desktop = LinuxTheme { LinuxBus.session() }

        /** Unwraps nested Variants; 1 is dark, 0 and 2 are light, anything else is null. */
        fun themeOf(value: Variant<*>?): SystemTheme? {
            var raw: Any? = value
            // The loop unwraps a Variant holding a Variant holding 1 down to the plain 1.
            while (raw is Variant<*>) raw = raw.value
            val preference = when (raw) {
                is UInt32 -> raw.toInt()
                is Number -> raw.toInt()
                else -> null
            }
            return when (preference) {
                1 -> SystemTheme.Dark
                0, 2 -> SystemTheme.Light
                else -> null
            }
        }

        const val PORTAL = "org.freedesktop.portal.Desktop"
        const val PORTAL_PATH = "/org/freedesktop/portal/desktop"
        const val APPEARANCE = "org.freedesktop.appearance"
        const val COLOR_SCHEME = "color-scheme"
    }
}
