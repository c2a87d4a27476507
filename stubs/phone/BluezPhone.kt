/*
 * STAND-IN, not part of the app: BlueZ with one adapter and a phone in range, for a machine with no
 * Bluetooth. It owns org.bluez on the bus in DBUS_SYSTEM_BUS_ADDRESS and exports what LinuxBle
 * uses: the ObjectManager at "/"; /org/bluez/hci0 (Adapter1 with Powered and Alias, discovery, its
 * filter and RemoveDevice; GattManager1; LEAdvertisingManager1); the phone as a device, found while
 * a discovery that wants it runs, with its GATT service (TO_PHONE written, TO_COMPUTER notifying).
 * The phone (Phone.kt) also sees the computer's adverts and GATT application, and comes to it.
 *
 * usage: java -cp <test classpath> com.syrenex.stubs.BluezPhoneKt <phone folder>
 *   PHONE_PASSWORD (default "phone") opens the phone's vault, made if missing; PHONE_NAME (default
 *   "Phone"); BLUEZ_ALIAS (default: the host name). While it runs, a line written to the FIFO
 *   <phone folder>/control is a command: `add <name>` (a login on the phone), `show`, `off`, `on`
 *   (the adapter's power, also settable through org.freedesktop.DBus.Properties).
 */
package com.syrenex.stubs

import com.syrenex.desktop.AdvertisingManager
import com.syrenex.desktop.BluezAdapter
import com.syrenex.desktop.BluezDevice
import com.syrenex.desktop.GattCharacteristic
import com.syrenex.desktop.GattManager
import com.syrenex.desktop.GattService
import com.syrenex.desktop.LinuxBle.Companion.ADAPTER
import com.syrenex.desktop.LinuxBle.Companion.DEVICE
import com.syrenex.desktop.LinuxBle.Companion.GATT_CHARACTERISTIC
import com.syrenex.desktop.LinuxBle.Companion.GATT_SERVICE
import com.syrenex.desktop.LinuxBle
import com.syrenex.sync.BleUuids
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.connections.base.AbstractConnectionBase
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.exceptions.DBusExecutionException
import org.freedesktop.dbus.interfaces.DBus
import org.freedesktop.dbus.interfaces.ObjectManager
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.matchrules.DBusMatchRuleBuilder
import org.freedesktop.dbus.types.UInt16
import org.freedesktop.dbus.types.Variant

const val HCI0 = "/org/bluez/hci0"
const val PHONE_PATH = "$HCI0/dev_02_50_48_4F_4E_45"

/** The phone's MTU: packets carry MTU - 3 bytes. */
const val MTU = 185

/** Starts BlueZ and the phone; the first argument is the phone's folder. */
fun main(args: Array<String>) {
    val dir = File(args.firstOrNull() ?: "phone").apply { mkdirs() }
    val bus = DBusConnectionBuilder.forSystemBus().withShared(false).build()
    val bluez = Bluez(bus)
    val phone = Phone(dir, bluez)
    bluez.phone = phone
    bluez.start()
    bus.requestBusName("org.bluez")
    println("bluez: org.bluez on ${System.getenv("DBUS_SYSTEM_BUS_ADDRESS")}, phone folder $dir")
    phone.run()
}

/** An error as BlueZ names it (in the message: dbus-java names errors by their class). */
fun bluezError(name: String, text: String = name) = DBusExecutionException("org.bluez.Error.$name: $text")

/** An advert a client registered: whose, and the service UUIDs it carries. */
data class Advert(val owner: String, val ids: Set<UUID>)

/** A GATT application a client registered: its two characteristics' paths. */
data class App(val owner: String, val toPhone: String, val toComputer: String)

/** BlueZ itself. Every field is guarded by this object's lock. */
class Bluez(val bus: DBusConnection) {
    lateinit var phone: Phone
    private val objects = LinkedHashMap<String, Obj>()
    private val adapter = AdapterObj()
    private val filters = HashMap<String, Set<String>>()
    private val discovering = HashSet<String>()
    val adverts = ConcurrentHashMap<String, Advert>()
    val apps = ConcurrentHashMap<String, App>()
    private var central: String? = null
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "bluez-air").apply { isDaemon = true } }
    private val service = "$PHONE_PATH/service0010"
    private val toPhone = CharObj("$service/char0011", BleUuids.TO_PHONE, "write")
    private val toComputer = CharObj("$service/char0013", BleUuids.TO_COMPUTER, "notify")
    private val device = DeviceObj()

    fun start() {
        bus.exportObject("/", object : ObjectManager {
            override fun getObjectPath() = "/"
            override fun GetManagedObjects() = synchronized(this@Bluez) { objects.mapKeys { DBusPath(it.key) }.mapValues { it.value.all() } }
        })
        show(adapter)
        // A client that leaves the bus loses its discovery, adverts, applications and links, as in BlueZ.
        bus.addSigHandler<DBus.NameOwnerChanged>(
            DBusMatchRuleBuilder.create().withType(DBus.NameOwnerChanged::class.java).withSender("org.freedesktop.DBus").build()
        ) { signal -> if (signal.newOwner.isEmpty() && signal.oldOwner.isNotEmpty()) gone(signal.oldOwner) }
        timer.scheduleWithFixedDelay({
            runCatching { air(); if (powered) phone.lookAround() }.onFailure { println("bluez: $it") }
        }, 300, 300, TimeUnit.MILLISECONDS)
    }

    val powered get() = adapter.value(ADAPTER, "Powered") == true

    /** What the radio hears: the phone advertising while a discovery that wants it runs. */
    @Synchronized
    private fun air() {
        val ids = phone.advertising().map(UUID::toString).toSet()
        val heard = powered && ids.isNotEmpty() && discovering.any { who -> filters[who].orEmpty().let { it.isEmpty() || it.any(ids::contains) } }
        if (!heard) return
        if (device.path !in objects) {
            device.props[DEVICE] = deviceProperties(ids)
            show(device)
        } else {
            val known = (device.value(DEVICE, "UUIDs") as List<*>).map { it.toString() }.toSet()
            if (!known.containsAll(ids)) device.set(DEVICE, "UUIDs", Variant((known + ids).toList(), "as"))
        }
    }

    private fun deviceProperties(ids: Set<String>) = mutableMapOf<String, Variant<*>>(
        "Address" to Variant("02:50:48:4F:4E:45"), "Alias" to Variant(phone.name), "Adapter" to Variant(DBusPath(HCI0)),
        "UUIDs" to Variant(ids.toList(), "as"), "RSSI" to Variant((-52).toShort()), "Connected" to Variant(false),
        "ServicesResolved" to Variant(false), "Paired" to Variant(false), "Bonded" to Variant(false), "Trusted" to Variant(false),
    )

    /** Powers the adapter on or off; off ends discovery, adverts and links, as BlueZ does. */
    @Synchronized
    fun power(on: Boolean) {
        if (on == powered) return
        if (!on) {
            dropLink()
            discovering.clear()
            adapter.set(ADAPTER, "Discovering", Variant(false))
            adverts.clear()
            phone.serverGone(null)
        }
        adapter.set(ADAPTER, "Powered", Variant(on))
    }

    @Synchronized
    private fun gone(owner: String) {
        filters.remove(owner)
        if (discovering.remove(owner) && discovering.isEmpty()) adapter.set(ADAPTER, "Discovering", Variant(false))
        adverts.values.removeIf { it.owner == owner }
        apps.values.removeIf { it.owner == owner }
        if (central == owner) dropLink()
        phone.serverGone(owner)
    }

    private fun show(obj: Obj) {
        objects[obj.path] = obj
        runCatching { bus.exportObject(obj.path, obj) }
        bus.sendMessage(ObjectManager.InterfacesAdded("/", DBusPath(obj.path), obj.all()))
    }

    private fun hide(obj: Obj) {
        if (objects.remove(obj.path) == null) return
        bus.sendMessage(ObjectManager.InterfacesRemoved("/", DBusPath(obj.path), obj.props.keys.toList()))
        runCatching { bus.unExportObject(obj.path) }
    }

    /** The phone's side of the link the computer opened as central; null when none is up. */
    @Volatile
    var link: PacketLink? = null
        private set

    /** Ends the computer's link to the phone, as a Disconnect or a lost link does. */
    @Synchronized
    fun dropLink() {
        if (central == null) return
        central = null
        link?.close()
        link = null
        device.set(DEVICE, "ServicesResolved", Variant(false))
        if (!visiting) device.set(DEVICE, "Connected", Variant(false))
        toComputer.props[GATT_CHARACTERISTIC]!!["Notifying"] = Variant(false)
        listOf(toComputer, toPhone, gattService).forEach(::hide)
    }

    /** Whether the phone is connected to a computer's GATT application (one link, whoever made it). */
    private var visiting = false

    /** The phone came to the computer's GATT application: its device shows as connected there. */
    @Synchronized
    fun phoneConnected(on: Boolean) {
        visiting = on
        if (device.path !in objects) {
            if (!on) return
            device.props[DEVICE] = deviceProperties(phone.advertising().map(UUID::toString).toSet())
            show(device)
        }
        if (central == null) device.set(DEVICE, "Connected", Variant(on))
    }

    /** A notification from the phone on TO_COMPUTER. */
    fun notifyComputer(packet: ByteArray) {
        if (toComputer.value(GATT_CHARACTERISTIC, "Notifying") != true) throw IllegalStateException("the computer is not listening")
        toComputer.set(GATT_CHARACTERISTIC, "Value", Variant(packet))
    }

    private fun caller(): String = AbstractConnectionBase.getCallInfo().source

    private fun ready() {
        if (!powered) throw bluezError("NotReady")
    }

    /** An exported object answering org.freedesktop.DBus.Properties from its own maps. */
    abstract inner class Obj(val path: String) : Properties {
        val props = LinkedHashMap<String, MutableMap<String, Variant<*>>>()
        override fun getObjectPath() = path
        fun all(): Map<String, Map<String, Variant<*>>> = synchronized(this@Bluez) { props.mapValues { it.value.toMap() } }
        fun value(iface: String, name: String) = synchronized(this@Bluez) { props[iface]?.get(name)?.value }

        /** Changes a property and says so, as BlueZ does. */
        fun set(iface: String, name: String, value: Variant<*>) {
            synchronized(this@Bluez) { props[iface]?.put(name, value) }
            if (path in objects) bus.sendMessage(Properties.PropertiesChanged(path, iface, mapOf(name to value), emptyList()))
        }

        @Suppress("UNCHECKED_CAST")
        override fun <A> Get(interfaceName: String, propertyName: String): A =
            synchronized(this@Bluez) { props[interfaceName]?.get(propertyName) } as A?
                ?: throw bluezError("InvalidArguments", "No such property '$propertyName'")

        override fun GetAll(interfaceName: String): Map<String, Variant<*>> = all()[interfaceName].orEmpty()

        override fun <A> Set(interfaceName: String, propertyName: String, value: A) {
            throw bluezError("NotPermitted", "Property '$propertyName' is not writable")
        }
    }

    inner class AdapterObj : Obj(HCI0), BluezAdapter, GattManager, AdvertisingManager {
        init {
            props[ADAPTER] = mutableMapOf(
                "Address" to Variant("02:00:00:00:00:01"), "Alias" to Variant(System.getenv("BLUEZ_ALIAS") ?: LinuxBle.hostName() ?: "computer"),
                "Powered" to Variant(true), "Discovering" to Variant(false),
            )
        }

        override fun <A> Set(interfaceName: String, propertyName: String, value: A) {
            val plain = (value as? Variant<*>)?.value ?: value
            when {
                interfaceName != ADAPTER -> super.Set(interfaceName, propertyName, value)
                propertyName == "Powered" && plain is Boolean -> power(plain)
                propertyName == "Alias" && plain is String -> set(ADAPTER, "Alias", Variant(plain))
                else -> super.Set(interfaceName, propertyName, value)
            }
        }

        override fun setDiscoveryFilter(filter: Map<String, Variant<*>>) = synchronized(this@Bluez) {
            val uuids = when (val ids = filter["UUIDs"]?.value) {
                is Collection<*> -> ids
                is Array<*> -> ids.toList()
                else -> emptyList()
            }
            filters[caller()] = uuids.map { UUID.fromString(it.toString()).toString() }.toSet()
        }

        override fun startDiscovery() = synchronized(this@Bluez) {
            ready()
            if (!discovering.add(caller())) throw bluezError("InProgress", "Operation already in progress")
            set(ADAPTER, "Discovering", Variant(true))
        }

        override fun stopDiscovery() = synchronized(this@Bluez) {
            if (!discovering.remove(caller())) throw bluezError("Failed", "No discovery started")
            if (discovering.isEmpty()) set(ADAPTER, "Discovering", Variant(false))
        }

        override fun removeDevice(device: DBusPath) = synchronized(this@Bluez) {
            val obj = objects[device.path] as? DeviceObj ?: throw bluezError("DoesNotExist")
            dropLink()
            hide(obj)
        }

        override fun registerApplication(application: DBusPath, options: Map<String, Variant<*>>) {
            val owner = caller()
            // Read as BlueZ does: the application's objects from its ObjectManager, on its connection.
            val tree = bus.getRemoteObject(owner, application.path, ObjectManager::class.java).GetManagedObjects()
            fun find(uuid: UUID) = tree.entries.firstOrNull { (it.value[GATT_CHARACTERISTIC]?.get("UUID")?.value as? String)?.let(UUID::fromString) == uuid }?.key?.path
            val app = App(owner, find(BleUuids.TO_PHONE) ?: throw bluezError("Failed", "No TO_PHONE"),
                find(BleUuids.TO_COMPUTER) ?: throw bluezError("Failed", "No TO_COMPUTER"))
            if (apps.putIfAbsent("$owner${application.path}", app) != null) throw bluezError("AlreadyExists")
            println("bluez: $owner registered a GATT application")
        }

        override fun unregisterApplication(application: DBusPath) {
            apps.remove("${caller()}${application.path}") ?: throw bluezError("DoesNotExist")
        }

        override fun registerAdvertisement(advertisement: DBusPath, options: Map<String, Variant<*>>) {
            ready()
            val owner = caller()
            val all = bus.getRemoteObject(owner, advertisement.path, Properties::class.java).GetAll("org.bluez.LEAdvertisement1")
            val ids = (all["ServiceUUIDs"]?.value as? Collection<*>).orEmpty().map { UUID.fromString(it.toString()) }.toSet()
            if (adverts.putIfAbsent("$owner${advertisement.path}", Advert(owner, ids)) != null) {
                throw bluezError("AlreadyExists")
            }
            println("bluez: $owner advertises $ids")
        }

        override fun unregisterAdvertisement(advertisement: DBusPath) {
            adverts.remove("${caller()}${advertisement.path}") ?: throw bluezError("DoesNotExist")
        }
    }

    inner class DeviceObj : Obj(PHONE_PATH), BluezDevice {
        override fun connect() = synchronized(this@Bluez) {
            ready()
            if (path !in objects) throw bluezError("DoesNotExist")
            if (central != null) return@synchronized
            central = caller()
            if (!visiting) set(DEVICE, "Connected", Variant(true))
            // The phone's services, found once the link is up.
            listOf(gattService, toPhone, toComputer).forEach(::show)
            set(DEVICE, "ServicesResolved", Variant(true))
        }

        override fun disconnect() = synchronized(this@Bluez) {
            if (central == null) throw bluezError("NotConnected")
            dropLink()
        }
    }

    private val gattService = object : Obj(service), GattService {
        init {
            props[GATT_SERVICE] = mutableMapOf("UUID" to Variant(BleUuids.SERVICE.toString()), "Primary" to Variant(true),
                "Device" to Variant(DBusPath(PHONE_PATH)))
        }
    }

    inner class CharObj(path: String, uuid: UUID, private val flag: String) : Obj(path), GattCharacteristic {
        init {
            props[GATT_CHARACTERISTIC] = mutableMapOf("UUID" to Variant(uuid.toString()), "Service" to Variant(DBusPath(service)),
                "Flags" to Variant(listOf(flag), "as"), "Value" to Variant(ByteArray(0)), "Notifying" to Variant(false),
                "MTU" to Variant(UInt16(MTU)))
        }

        override fun readValue(options: Map<String, Variant<*>>): ByteArray = throw bluezError("NotPermitted", "Read not permitted")

        override fun writeValue(value: ByteArray, options: Map<String, Variant<*>>) {
            if (flag != "write") throw bluezError("NotPermitted", "Write not permitted")
            (link ?: throw bluezError("Failed", "Not connected")).received(value)
        }

        override fun startNotify() = synchronized(this@Bluez) {
            if (flag != "notify") throw bluezError("NotSupported")
            set(GATT_CHARACTERISTIC, "Notifying", Variant(true))
            // The computer listens: the phone answers on this link.
            link?.close()
            link = PacketLink(MTU - 3, ::notifyComputer).also { phone.answer(it, "computer") }
        }

        override fun stopNotify() = synchronized(this@Bluez) {
            if (value(GATT_CHARACTERISTIC, "Notifying") != true) throw bluezError("Failed", "No notify session started")
            set(GATT_CHARACTERISTIC, "Notifying", Variant(false))
        }
    }
}
