/*
 * The tray icon over a private session bus: a panel's side of the calls (the watcher it registers
 * with, then Activate, the menu's layout and events, the labels' signal) made through D-Bus, as a
 * panel makes them.
 */
package com.syrenex.desktop

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.interfaces.DBus
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * Every test talks over one private dbus-daemon that the companion starts. Each instance opens two
 * connections to it: app, which owns the tray, and panel, which acts as a panel would.
 */
class LinuxTrayTest {
    /** The panel's end: the watcher the tray registers with, and whether a host is there. */
    @DBusInterfaceName("org.kde.StatusNotifierWatcher")
    private class Watcher(var host: Boolean) :
        ReadOnlyProperties("/StatusNotifierWatcher", "org.kde.StatusNotifierWatcher"), StatusNotifierWatcher {
        val items = CopyOnWriteArrayList<String>()

        override fun registerItem(service: String) {
            items += service
        }

        /**
         * The property is built at each call, so setting host later changes what available sees.
         */
        override fun properties(): Map<String, Variant<*>> = mapOf("IsStatusNotifierHostRegistered" to Variant(host))
    }

    /**
     * Two separate connections, so every call crosses the bus, as it does between two processes.
     */
    private val app = LinuxBus.open(address)!!
    private val panel = LinuxBus.open(address)!!
    /**
     * The tray's open and quit callbacks put their word in this queue, which the tests poll with a
     * timeout.
     */
    private val opened = LinkedBlockingQueue<String>()
    private val tray = LinuxTray(app, LinuxTray.appIcon(), { opened += "open" }, { opened += "quit" }, "Open" to "Quit")

    @AfterEach
    fun closeBuses() {
        // Only the connections close after each test, while the daemon lives until stopBus.
        app.close()
        panel.close()
    }

    @Test
    fun `a panel finds the icon, and a click and its menu open and quit`() {
        // No connection owns the watcher's name yet.
        assertFalse(LinuxTray.available(app), "no watcher yet")
        val watcher = Watcher(host = false)
        panel.requestBusName("org.kde.StatusNotifierWatcher")
        panel.exportObject(watcher)
        assertFalse(LinuxTray.available(app), "a watcher without a host shows nothing")
        watcher.host = true
        assertTrue(LinuxTray.available(app))

        tray.start()
        // Starting registers exactly one item with the watcher, under the tray's own service name.
        assertEquals(listOf(tray.service), watcher.items)
        assertTrue(tray.service.startsWith("org.kde.StatusNotifierItem-${ProcessHandle.current().pid()}-"))

        val item = panel.getRemoteObject(tray.service, "/StatusNotifierItem", StatusNotifierItem::class.java)
        item.activate(10, 10)
        assertEquals("open", opened.poll(5, TimeUnit.SECONDS))

        val properties = panel.getRemoteObject(tray.service, "/StatusNotifierItem", Properties::class.java)
        assertEquals(DBusPath("/MenuBar").path, properties.Get<DBusPath>(LinuxTray.ITEM, "Menu").path)
        assertEquals(false, properties.Get<Boolean>(LinuxTray.ITEM, "ItemIsMenu"))
        // The icon: 64 by 64 ARGB32, alpha first, transparent in the corner and solid inside
        // (a struct comes out of a variant as its fields).
        val (width, _, bytes) = properties.Get<List<Array<*>>>(LinuxTray.ITEM, "IconPixmap").single()
        assertEquals(64, width)
        // D-Bus bytes come as signed Byte values, so the mask turns, for example, -1 into 255.
        val argb = (bytes as List<*>).map { (it as Byte).toInt() and 0xFF }
        // 64 × 64 pixels at 4 bytes each is 16384 bytes.
        assertEquals(64 * 64 * 4, argb.size)
        assertEquals(0, argb[0])
        // The centre pixel, row 32 and column 32, starts at byte (32 × 64 + 32) × 4 = 8320, which
        // is its alpha, since alpha comes first. Byte 0 is the alpha of the corner pixel.
        assertEquals(0xFF, argb[(32 * 64 + 32) * 4])

        val menu = panel.getRemoteObject(tray.service, "/MenuBar", DBusMenu::class.java)
        assertEquals(listOf("Open", "Quit"), labels(menu))
        // Item 1 is Open and item 2 is Quit, as the callbacks show.
        menu.event(2, "clicked", Variant(0), UInt32(0))
        assertEquals("quit", opened.poll(5, TimeUnit.SECONDS))
        menu.eventGroup(listOf(MenuEvent(1, "clicked", Variant(0), UInt32(0))))
        assertEquals("open", opened.poll(5, TimeUnit.SECONDS))
        // A hover must call neither callback, which the empty queue after close confirms.
        menu.event(1, "hovered", Variant(0), UInt32(0))

        tray.close()
        val dbus = panel.getRemoteObject("org.freedesktop.DBus", "/org/freedesktop/DBus", DBus::class.java)
        // After close, the tray's service name has no owner on the bus.
        assertFalse(dbus.NameHasOwner(tray.service), "closing withdraws the icon")
        assertTrue(opened.isEmpty())
    }

    @Test
    fun `new labels reach the menu, with a signal`() {
        tray.start()
        val menu = panel.getRemoteObject(tray.service, "/MenuBar", DBusMenu::class.java)
        // The first field of getLayout is the layout's revision.
        val before = menu.getLayout(0, -1, emptyList()).first.toInt()
        val updates = LinkedBlockingQueue<Int>()
        // The handler queues the revision read before the change, so the poll only shows that a
        // LayoutUpdated signal arrived.
        panel.addSigHandler(DBusMenu.LayoutUpdated::class.java) { updates += before }
        tray.labels("Åpne", "Avslutt")
        assertEquals(before, updates.poll(5, TimeUnit.SECONDS))
        // The new labels raise the revision.
        assertTrue(menu.getLayout(0, -1, emptyList()).first.toInt() > before)
        assertEquals(listOf("Åpne", "Avslutt"), labels(menu))
        tray.close()
    }

    /**
     * Each child is a variant holding a struct. Its field 1 is the property map, and that map's
     * "label" entry is a variant wrapping the text.
     */
    private fun labels(menu: DBusMenu): List<String> =
        menu.getLayout(0, -1, emptyList()).second.children.map {
            ((it.value as Array<*>)[1] as Map<*, *>)["label"].let { label -> (label as Variant<*>).value as String }
        }

    companion object {
        private val dir: File = Files.createTempDirectory("tray-bus").toFile()
        private lateinit var daemon: Process
        private lateinit var address: String

        @JvmStatic
        @BeforeAll
        fun startBus() {
            // --nofork keeps the daemon as this child process, and --print-address=1 writes its
            // address to standard output.
            daemon = ProcessBuilder(
                "dbus-daemon", "--session", "--nofork", "--address=unix:path=$dir/bus", "--print-address=1",
            ).start()
            // Blocks until the daemon prints its address, so no test runs before the bus is
            // listening.
            address = daemon.inputStream.bufferedReader().readLine()
        }

        @JvmStatic
        @AfterAll
        fun stopBus() {
            // Stops the daemon, then removes the directory holding its socket.
            daemon.destroy()
            dir.deleteRecursively()
        }
    }
}
