/*
 * The Linux tray icon as the desktops draw it today: a StatusNotifierItem on the session bus,
 * with its menu served through com.canonical.dbusmenu. The item owns a name of its own
 * (org.kde.StatusNotifierItem-<pid>-<n>), exports the item at /StatusNotifierItem and the menu at
 * /MenuBar, and registers with org.kde.StatusNotifierWatcher, which hands it to the panel (the
 * host) that shows it. Releasing the name withdraws it: the watcher drops items whose name goes.
 */
package com.syrenex.desktop

import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.jvm.JvmSuppressWildcards
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.DBusMemberName
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/** The methods of org.kde.StatusNotifierItem a host calls. */
@DBusInterfaceName(LinuxTray.ITEM)
internal interface StatusNotifierItem : DBusInterface {
    @DBusMemberName("Activate")
    fun activate(x: Int, y: Int)

    @DBusMemberName("SecondaryActivate")
    fun secondaryActivate(x: Int, y: Int)

    @DBusMemberName("ContextMenu")
    fun contextMenu(x: Int, y: Int)

    @DBusMemberName("Scroll")
    fun scroll(delta: Int, orientation: String)
}

/** The methods and signal of com.canonical.dbusmenu a host uses to show a menu. */
@DBusInterfaceName(LinuxTray.MENU)
@JvmSuppressWildcards
internal interface DBusMenu : DBusInterface {
    /** The revision and the layout under [parentId], [depth] levels deep (-1: all). */
    @DBusMemberName("GetLayout")
    fun getLayout(parentId: Int, depth: Int, propertyNames: List<String>): Two<UInt32, MenuItem>

    @DBusMemberName("GetGroupProperties")
    fun getGroupProperties(ids: List<Int>, propertyNames: List<String>): List<ItemProperties>

    @DBusMemberName("Event")
    fun event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32)

    /** The ids of the events whose item is unknown. */
    @DBusMemberName("EventGroup")
    fun eventGroup(events: List<MenuEvent>): List<Int>

    @DBusMemberName("AboutToShow")
    fun aboutToShow(id: Int): Boolean

    /** The ids that need an update, and the unknown ones. */
    @DBusMemberName("AboutToShowGroup")
    fun aboutToShowGroup(ids: List<Int>): Two<List<Int>, List<Int>>

    /** The menu changed: hosts read the layout under [parent] again. */
    class LayoutUpdated(path: String, revision: UInt32, parent: Int) : DBusSignal(path, revision, parent)
}

/**
 * A tray icon on [bus] showing [icon] (PNG bytes), with a menu of two items labelled by
 * [labels]: Open calls [open], as does a click on the icon, and Quit calls [quit]. What it does
 * on the bus goes to [log].
 */
class LinuxTray(
    private val bus: DBusConnection,
    icon: ByteArray?,
    private val open: () -> Unit,
    private val quit: () -> Unit,
    labels: Pair<String, String>,
    private val log: (String) -> Unit = {},
) {
    /** The bus name the item is served under. */
    val service = "$ITEM-${ProcessHandle.current().pid()}-${count.incrementAndGet()}"

    @Volatile
    private var texts = labels

    private val revision = AtomicInteger(1)
    private val pixmaps = listOfNotNull(icon?.let(::pixmap))
    private val item = Item()
    private val menu = Menu()

    /** Serves the item and the menu, and registers the item with the watcher. */
    fun start() {
        bus.requestBusName(service)
        bus.exportObject(ITEM_PATH, item)
        bus.exportObject(MENU_PATH, menu)
        try {
            bus.getRemoteObject(WATCHER, WATCHER_PATH, StatusNotifierWatcher::class.java).registerItem(service)
            log("the icon: registered as $service")
        } catch (e: Exception) {
            log("the icon: no watcher took it (${e.message})")
        }
    }

    /** Withdraws the icon: its objects and its name go. */
    fun close() {
        runCatching { bus.unExportObject(ITEM_PATH) }
        runCatching { bus.unExportObject(MENU_PATH) }
        runCatching { bus.releaseBusName(service) }
        log("the icon: withdrawn")
    }

    /** Relabels the menu's items, and tells the host the layout changed. */
    fun labels(open: String, quit: String) {
        if (texts == open to quit) return
        texts = open to quit
        val now = revision.incrementAndGet()
        runCatching { bus.sendMessage(DBusMenu.LayoutUpdated(MENU_PATH, UInt32(now.toLong()), ROOT)) }
    }

    private inner class Item : ReadOnlyProperties(ITEM_PATH, ITEM), StatusNotifierItem {
        override fun properties(): Map<String, Variant<*>> = mapOf(
            "Category" to Variant("ApplicationStatus"),
            "Id" to Variant("adytum-vault"),
            "Title" to Variant(TITLE),
            "Status" to Variant("Active"),
            "WindowId" to Variant(0),
            "IconName" to Variant(""),
            "IconPixmap" to Variant(pixmaps, "a(iiay)"),
            "ToolTip" to Variant(ToolTip("", pixmaps, TITLE, ""), "(sa(iiay)ss)"),
            "ItemIsMenu" to Variant(false),
            "Menu" to Variant(DBusPath(MENU_PATH)),
        )

        override fun activate(x: Int, y: Int) = open()

        override fun secondaryActivate(x: Int, y: Int) = Unit

        override fun contextMenu(x: Int, y: Int) = Unit

        override fun scroll(delta: Int, orientation: String) = Unit
    }

    private inner class Menu : ReadOnlyProperties(MENU_PATH, MENU), DBusMenu {
        override fun properties(): Map<String, Variant<*>> = mapOf(
            "Version" to Variant(UInt32(3)),
            "TextDirection" to Variant("ltr"),
            "Status" to Variant("normal"),
            "IconThemePath" to Variant(emptyList<String>(), "as"),
        )

        /** The properties of item [id], or null for an unknown one. */
        private fun propertiesOf(id: Int): MutableMap<String, Variant<*>>? = when (id) {
            ROOT -> mutableMapOf("children-display" to Variant("submenu"))
            OPEN, QUIT -> mutableMapOf(
                "label" to Variant(if (id == OPEN) texts.first else texts.second),
                "enabled" to Variant(true),
                "visible" to Variant(true),
            )
            else -> null
        }

        private fun layout(id: Int, depth: Int): MenuItem {
            val children = if (id == ROOT && depth != 0) {
                listOf(OPEN, QUIT).map { Variant(layout(it, depth - 1), "(ia{sv}av)") }
            } else {
                emptyList()
            }
            return MenuItem(id, propertiesOf(id).orEmpty(), children)
        }

        override fun getLayout(parentId: Int, depth: Int, propertyNames: List<String>): Two<UInt32, MenuItem> =
            Two(UInt32(revision.get().toLong()), layout(parentId, depth))

        override fun getGroupProperties(ids: List<Int>, propertyNames: List<String>): List<ItemProperties> =
            ids.mapNotNull { id ->
                propertiesOf(id)?.let { all ->
                    ItemProperties(id, if (propertyNames.isEmpty()) all else all.filterKeys { it in propertyNames }.toMutableMap())
                }
            }

        override fun event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32) {
            if (eventId != "clicked") return
            when (id) {
                OPEN -> open()
                QUIT -> quit()
            }
        }

        override fun eventGroup(events: List<MenuEvent>): List<Int> {
            events.forEach { event(it.id, it.eventId, it.data, it.timestamp) }
            return events.map { it.id }.filter { propertiesOf(it) == null }
        }

        override fun aboutToShow(id: Int): Boolean = false

        override fun aboutToShowGroup(ids: List<Int>): Two<List<Int>, List<Int>> =
            Two(emptyList(), ids.filter { propertiesOf(it) == null })
    }

    companion object {
        internal const val ITEM = "org.kde.StatusNotifierItem"
        internal const val MENU = "com.canonical.dbusmenu"
        private const val WATCHER = "org.kde.StatusNotifierWatcher"
        private const val WATCHER_PATH = "/StatusNotifierWatcher"
        private const val ITEM_PATH = "/StatusNotifierItem"
        private const val MENU_PATH = "/MenuBar"
        private const val TITLE = "Adytum Vault"
        private const val ROOT = 0
        private const val OPEN = 1
        private const val QUIT = 2

        /** Tells the items of this process apart. */
        private val count = AtomicInteger()

        /** The app icon's PNG bytes, or null when the resource is missing. */
        fun appIcon(): ByteArray? =
            LinuxTray::class.java.getResourceAsStream("/adytum-window-icon.png")?.use { it.readBytes() }

        /** Whether [bus] has a watcher with a host registered, that is a panel to show the icon. */
        fun available(bus: DBusConnection?): Boolean = bus != null && runCatching {
            bus.getRemoteObject(WATCHER, WATCHER_PATH, Properties::class.java)
                .Get<Any>(WATCHER, "IsStatusNotifierHostRegistered")
                .let { (it as? Variant<*>)?.value ?: it } == true
        }.getOrDefault(false)

        /** Whether the session bus has a panel to show the icon now. */
        fun hosted(): Boolean = available(LinuxBus.session())

        /** Waits up to [millis] for a panel to show the icon; whether one is there. */
        fun awaitHost(millis: Long): Boolean {
            val end = System.currentTimeMillis() + millis
            while (!hosted()) {
                if (System.currentTimeMillis() >= end) return false
                Thread.sleep(250)
            }
            return true
        }

        /** The icon as a StatusNotifierItem pixmap: ARGB32 pixels in network byte order. */
        private fun pixmap(png: ByteArray): Pixmap? = runCatching {
            val image = ImageIO.read(ByteArrayInputStream(png)) ?: return null
            val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
            val bytes = ByteBuffer.allocate(pixels.size * 4)
            pixels.forEach { bytes.putInt(it) }
            Pixmap(image.width, image.height, bytes.array())
        }.getOrNull()
    }
}
