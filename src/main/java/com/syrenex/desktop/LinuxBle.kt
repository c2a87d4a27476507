/*
 * Bridges a host program to Bluetooth Low Energy on Linux by talking to BlueZ over the D-Bus
 * system bus. The host calls command(), which copies the payload and posts it to one worker thread
 * that owns every mutable field. At start, begin loads a mirror of BlueZ's adapter, devices and
 * GATT objects, and bus signals then keep that mirror current. Blocking BlueZ calls run on the
 * quick or slow executors, and their results come back to the worker as posted callbacks. Round
 * and connection counters make late results from superseded attempts harmless. Events to the host
 * pass through outbox to a delivery thread, which ends with onEnd after finish queues END.
 */
package com.syrenex.desktop

import com.syrenex.sync.BleHelper
import com.syrenex.sync.BleMessage
import com.syrenex.sync.BleUuids
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.exceptions.DBusExecutionException
import org.freedesktop.dbus.interfaces.DBus
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.interfaces.ObjectManager
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.matchrules.DBusMatchRule
import org.freedesktop.dbus.matchrules.DBusMatchRuleBuilder
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * BlueZ over the system bus.
 *
 * All state is kept on one worker thread. Blocking BlueZ calls run on separate
 * executors and hand their results back to the worker. Messages to the host are
 * delivered in order on their own thread.
 *
 * One bus per instance.
 */
class LinuxBle(
  open: () -> DBusConnection?,
  private val notes: Boolean,
  private val timing: Timing,
  private val onMessage: (Int, ByteArray) -> Unit,
  private val onEnd: () -> Unit,
) : BleHelper {

  /**
   * Taken from the counter shared by every instance: the first instance gets 1. Thread names and
   * exported object paths therefore never clash between instances in one process.
   */
  private val number = helpers.incrementAndGet()
  /**
   * Root under which adverts and the GATT application are exported; for example, with number 1 the
   * third advert is /com/syrenex/ble1/beacon3.
   */
  private val base = "/com/syrenex/ble$number"
  /**
   * The single thread that reads and writes all state below; post and later are the only ways work
   * reaches it. The threads are daemons, so they never keep the JVM running.
   */
  private val worker = Executors.newSingleThreadScheduledExecutor(daemon("adytum-bluez-$number"))
  /**
   * One thread, so short BlueZ calls run one at a time in the order they were asked, for example
   * stopDiscovery before a later setDiscoveryFilter.
   */
  private val quick = Executors.newSingleThreadExecutor(daemon("adytum-bluez-$number-asks"))
  /**
   * A cached pool, so each call that can wait a long time (connect, disconnect, startNotify,
   * writes) has its own thread and never holds up the quick queue.
   */
  private val slow = Executors.newCachedThreadPool(daemon("adytum-bluez-$number-waits"))
  /**
   * Unbounded queue of events: emit adds to it and deliver takes from it; END is always the last
   * entry.
   */
  private val outbox = LinkedBlockingQueue<Message>()
  /**
   * Set once, by finish through compareAndSet; after that, emit drops events and onWorker refuses
   * calls.
   */
  private val finished = AtomicBoolean()

  /**
   * Read by command on host threads, hence volatile; it turns false as soon as close or ended
   * begins, before finish has run.
   */
  @Volatile
  override var alive = true
    private set

  override fun command(type: Int, payload: ByteArray) {
    // Every command after the helper ends fails at once rather than being queued to a worker that
    // is shut down.
    if (!alive) throw IOException("the Bluetooth helper ended")
    // The copy means later changes the caller makes to its array cannot reach the queued work.
    val copy = payload.copyOf()
    post { handle(type, copy) }
  }

  override fun close() {
    // A repeat call after finish does nothing, because finish has already shut everything down.
    if (finished.get()) return
    alive = false
    val done = CountDownLatch(1)
    try {
      // stopAll must run on the worker, since it touches worker-owned state; if the worker already
      // refuses work, the latch is released at once.
      worker.execute {
        try {
          stopAll()
        } finally {
          done.countDown()
        }
      }
    } catch (e: RejectedExecutionException) {
      done.countDown()
    }
    // The wait is bounded to 1.5 s and its result is ignored: stopAll can itself block up to one
    // second on a disconnect, and finish follows either way.
    done.await(1500, TimeUnit.MILLISECONDS)
    finish()
  }

  // --- the bus and BlueZ (worker) ------------------------------------------

  @Volatile
  private var bus: DBusConnection? = null

  /**
   * The unique bus name of BlueZ's current owner. Signal match rules filter on it, and a
   * NameOwnerChanged counts only when its old owner is this name.
   */
  @Volatile
  private var bluez = ""

  /**
   * Path of the adapter in use; null means none, which makes the state "unsupported" and makes
   * most operations return early.
   */
  private var adapter: String? = null
  private var powered = false
  private var alias: String? = null
  /**
   * Starts empty, so the first stateChanged always emits.
   */
  private var lastState = ""

  /**
   * These maps mirror BlueZ objects under the chosen adapter, keyed by object path. For a service,
   * Gatt.parent is the device path; for a characteristic, it is the service path.
   */
  private val devices = HashMap<String, Device>()
  private val services = HashMap<String, Gatt>()
  private val characteristics = HashMap<String, Gatt>()

  // phone (central)
  private var wanted = false
  /**
   * A watched id to connect to as soon as some device advertises it; connectTo sets it when the
   * last device seen with that id is no longer known.
   */
  private var pendingTo: UUID? = null
  /**
   * The device we act as central to, from the connect request onward; while set, it is also listed
   * in the shared inUse set.
   */
  private var phone: String? = null

  /** Whether the phone was already connected before we asked to connect. */
  private var phoneWasConnected = false

  /**
   * Generation of the phone link, raised on every connect, disconnect and failure. Async callbacks
   * capture it and drop their result if it has since changed.
   */
  private var connectionRound = 0
  private var gattRound = 0
  /**
   * Set while startNotify is in flight. announced is set once EVENT_CONNECTED has been sent. The
   * two targets are the phone's characteristic paths for writing and for notifications.
   */
  private var subscribing = false
  private var announced = false
  private var writeTarget: String? = null
  private var notifyTarget: String? = null

  // what to watch for
  private var watched: List<UUID> = emptyList()
  /**
   * For each watched id, the path of the device that last advertised it; connectTo relies on it.
   */
  private val lastWith = HashMap<UUID, String>()
  private val lastReported = HashMap<UUID, Long>()
  /**
   * Maps a path to the token of its pending renewLater task; the token is compared by identity.
   */
  private val toRenew = HashMap<String, Any>()

  /**
   * discovering tracks whether discovery was started. filter is the UUID set currently asked of
   * BlueZ, or null when not scanning. scanRound lets a failed scan retry only if nothing newer has
   * happened.
   */
  private var discovering = false
  private var filter: Set<UUID>? = null
  private var scanRound = 0

  // what is sent
  private var beaconIds: List<UUID> = emptyList()
  /**
   * Raised whenever the beacons are redone, so register callbacks from an older set are ignored.
   */
  private var beaconRound = 0
  private val beaconAds = mutableListOf<Advert>()

  // the service
  private var isServing = false
  /**
   * The service UUIDs to advertise while serving; an empty request falls back to SERVICE.
   */
  private var serveIds: List<UUID> = listOf(SERVICE)
  private var serveRound = 0
  private val serveAds = mutableListOf<Advert>()

  // the service we send
  private var app: GattApp? = null
  /**
   * REGISTERING stops serve from asking BlueZ twice while a registration call is still pending.
   */
  private var appState = AppState.NONE

  // the server connection
  private var client: String? = null

  /**
   * Counter behind nextPath, so every advert gets a path never used before by this instance.
   */
  private var adverts = 0

  init {
    // The delivery thread starts first, so events emitted during begin are delivered. begin is the
    // first task on the worker, so every posted command sees the loaded state.
    thread(isDaemon = true, name = "adytum-bluez-$number-out") { deliver() }
    worker.execute { begin(open) }
  }

  /**
   * Unknown command types are ignored; CONNECT_TO uses only the first id, and an empty payload
   * does nothing.
   */
  private fun handle(type: Int, payload: ByteArray) {
    when (type) {
      CMD_CONNECT -> connect()
      CMD_WRITE -> write(payload)
      CMD_DISCONNECT -> closeConnection()
      CMD_BEACON -> beacon(idsOf(payload))
      CMD_WATCH -> watch(idsOf(payload))
      CMD_CONNECT_TO -> idsOf(payload).firstOrNull()?.let { connectTo(it) }
      CMD_SERVE -> serve(idsOf(payload))
    }
  }

  private fun begin(open: () -> DBusConnection?) {
    val connection = runCatching(open).getOrNull()
    if (connection == null) {
      // Either there is no bus, or there is but connecting to it failed.
      emitText(EVENT_STATE, "unsupported")
      return
    }
    bus = connection
    try {
      val dbus = connection.getRemoteObject("org.freedesktop.DBus", "/org/freedesktop/DBus", DBus::class.java)
      // If nothing owns the name, the bus is asked to start BlueZ and any failure is ignored.
      // GetNameOwner then throws if it is still absent, which lands in the catch.
      if (!dbus.NameHasOwner(BLUEZ)) {
        runCatching { dbus.StartServiceByName(BLUEZ, UInt32(0)) }
      }
      bluez = dbus.GetNameOwner(BLUEZ)
      // bluez must be set before listen, because the match rules use it. Handlers go in before
      // GetManagedObjects so nothing that appears in between is missed; their posts wait behind
      // begin on the worker.
      listen(connection)
      load(remote("/", ObjectManager::class.java).GetManagedObjects())
    } catch (e: Exception) {
      note("BlueZ: ${reason(e)}")
      emitText(EVENT_STATE, "unsupported")
      return
    }
    // The name and the first state are sent only once the mirror is loaded.
    emitText(EVENT_SET_MY_NAME, computerName())
    stateChanged()
  }

  private fun listen(connection: DBusConnection) {
    connection.addSigHandler<ObjectManager.InterfacesAdded>(fromBluez(ObjectManager.InterfacesAdded::class.java)) { signal ->
      post { added(signal.signalSource.path, signal.interfaces) }
    }
    connection.addSigHandler<ObjectManager.InterfacesRemoved>(fromBluez(ObjectManager.InterfacesRemoved::class.java)) { signal ->
      post { removed(signal.signalSource.path, signal.interfaces) }
    }
    connection.addSigHandler<Properties.PropertiesChanged>(fromBluez(Properties.PropertiesChanged::class.java)) { signal ->
      post { changed(signal.path, signal.interfaceName, signal.propertiesChanged) }
    }
    // Matched on arg0 from the bus daemon itself. When the captured owner goes away, even if BlueZ
    // restarts under a new owner, this instance ends instead of rebuilding.
    connection.addSigHandler<DBus.NameOwnerChanged>(
      DBusMatchRuleBuilder.create()
        .withType(DBus.NameOwnerChanged::class.java)
        .withSender("org.freedesktop.DBus")
        .withArg0123(0, BLUEZ)
        .build()
    ) { signal ->
      if (signal.name == BLUEZ && signal.oldOwner == bluez) post(::bluezGone)
    }
  }

  private fun fromBluez(type: Class<out DBusSignal>): DBusMatchRule =
    DBusMatchRuleBuilder.create().withType(type).withSender(bluez).build()

  private fun load(objects: Map<DBusPath, Map<String, Map<String, Variant<*>>>>) {
    // Paths are compared as strings, so /org/bluez/hci0 comes before /org/bluez/hci1, and
    // /org/bluez/hci10 also comes before /org/bluez/hci2.
    val all = objects.mapKeys { it.key.path }
    // With several adapters, the first by path is used.
    adapter = all.filterValues { it.containsKey(ADAPTER) }.keys.minOrNull()
    adapter?.let { path -> all[path]?.get(ADAPTER)?.let(::takeAdapter) }
    // Runs after the adapter is chosen, because track keeps only paths below it.
    all.forEach { (path, interfaces) -> track(path, interfaces) }
  }

  private fun takeAdapter(properties: Map<String, Variant<*>>) {
    (properties["Powered"]?.value as? Boolean)?.let { powered = it }
    (properties["Alias"]?.value as? String)?.let { alias = it }
  }

  private fun track(path: String, interfaces: Map<String, Map<String, Variant<*>>>) {
    // The trailing slash keeps adapter /org/bluez/hci1 from claiming objects of /org/bluez/hci10.
    if (adapter?.let { path.startsWith("$it/") } != true) return
    interfaces[DEVICE]?.let { devices[path] = Device(path).apply { take(it) } }
    interfaces[GATT_SERVICE]?.let { services[path] = Gatt(uuidOf(it["UUID"]), (it["Device"]?.value as? DBusPath)?.path) }
    interfaces[GATT_CHARACTERISTIC]?.let {
      characteristics[path] = Gatt(uuidOf(it["UUID"]), (it["Service"]?.value as? DBusPath)?.path)
    }
  }

  // --- the world from here on --------------------------------------------

  private fun added(path: String, interfaces: Map<String, Map<String, Variant<*>>>) {
    // A new adapter is adopted only when none is held. If it is already powered, scanning, beacons
    // and serving start at once; any later extra adapter is ignored.
    if (interfaces.containsKey(ADAPTER)) {
      if (adapter == null) {
        adapter = path
        takeAdapter(interfaces.getValue(ADAPTER))
        stateChanged()
        if (powered) poweredOn()
      }
      return
    }
    track(path, interfaces)
    // A device that newly appears counts as advertising every UUID it lists.
    if (interfaces.containsKey(DEVICE)) devices[path]?.let { advertised(it, it.uuids) }
    if (interfaces.containsKey(GATT_SERVICE) || interfaces.containsKey(GATT_CHARACTERISTIC)) {
      // After servicesChanged cleared the targets of an announced phone, its GATT objects
      // reappearing trigger a quiet setup again.
      if (announced && writeTarget == null) phone?.let { if (path.startsWith("$it/")) setUpGatt(it, quiet = true) }
    }
  }

  private fun removed(path: String, interfaces: List<String>) {
    // Losing the adapter ends the whole helper; other adapters are not taken over.
    if (ADAPTER in interfaces && path == adapter) {
      note("the adapter went")
      ended()
      return
    }
    if (GATT_CHARACTERISTIC in interfaces) {
      characteristics.remove(path)
      // Losing either characteristic in use drops both targets and triggers a fresh lookup.
      if (path == writeTarget || path == notifyTarget) servicesChanged()
    }
    if (GATT_SERVICE in interfaces) services.remove(path)
    if (DEVICE in interfaces) {
      devices.remove(path)
      toRenew.remove(path)
      if (path == phone) disconnected(path)
      if (path == client) clientGone()
    }
  }

  /**
   * Only three interfaces matter; a characteristic's Value change is passed on only for the
   * phone's notify target.
   */
  private fun changed(path: String, iface: String, properties: Map<String, Variant<*>>) {
    when (iface) {
      GATT_CHARACTERISTIC -> if (path == notifyTarget) {
        bytesIn(properties["Value"]?.value)?.let { emit(EVENT_FROM_PHONE, it) }
      }
      ADAPTER -> if (path == adapter) {
        val was = powered
        takeAdapter(properties)
        // Only a real power transition acts; a change to Alias alone updates the name and nothing
        // else.
        if (powered != was) {
          stateChanged()
          if (powered) poweredOn() else poweredOff()
        }
      }
      DEVICE -> devices[path]?.let { deviceChanged(it, properties) }
    }
  }

  /**
   * Signals carry only the changed properties, and take updates just those keys, so before holds
   * the full previous UUID set.
   */
  private fun deviceChanged(device: Device, properties: Map<String, Variant<*>>) {
    val before = device.uuids
    device.take(properties)
    // The link dropped: the phone or the client is gone.
    if (properties["Connected"]?.value == false) {
      if (device.path == phone) disconnected(device.path)
      if (device.path == client) clientGone()
    }
    // GATT setup waits for BlueZ to finish resolving services, and happens only once per
    // connection, before announcing.
    if (properties["ServicesResolved"]?.value == true && device.path == phone && !announced) {
      setUpGatt(device.path, quiet = false)
    }
    // Only service UUIDs that were not there before count as newly advertised.
    (device.uuids - before).let { if (it.isNotEmpty()) advertised(device, it) }
  }

  private fun stateChanged() {
    // For example, an adapter present but unpowered gives "off", and no adapter gives
    // "unsupported" whatever powered says.
    val state = if (adapter == null) "unsupported" else if (powered) ON else "off"
    if (state != lastState) {
      lastState = state
      emitText(EVENT_STATE, state)
    }
  }

  private fun poweredOn() {
    scan()
    advertiseBeacon()
    // While serving, an application not yet registered is registered; otherwise only the
    // advertisements are redone, since a registered app survives.
    if (isServing) if (appState == AppState.NONE) registerApp() else advertiseServe()
  }

  private fun poweredOff() {
    discovering = false
    filter = null
    // Raising the rounds makes pending scan, beacon and serve callbacks ignore their results; with
    // filter reset, the next scan applies everything afresh.
    scanRound++
    beaconRound++
    serveRound++
    (beaconAds + serveAds).forEach(::unregister)
    beaconAds.clear()
    serveAds.clear()
    // Beacon listeners hear "off" only when beacons were actually requested.
    if (beaconIds.isNotEmpty()) emitText(EVENT_ADVERTISING, "off")
  }

  private fun bluezGone() {
    note("BlueZ ended")
    ended()
  }

  private fun ended() {
    // The phone claim and the serving count are given back, so other instances can remove devices
    // again.
    alive = false
    phone?.let { inUse.remove(it) }
    phone = null
    if (isServing) {
      isServing = false
      serving.decrementAndGet()
    }
    // finish runs on a fresh thread rather than on the worker that it shuts down.
    thread(isDaemon = true) { finish() }
  }

  // --- connect by allowlist ---------------------------------------------

  private fun watch(ids: List<UUID>) {
    // Example: watched [A, B] and ids [B, C] give added {C}, and A's history in lastWith and
    // lastReported is dropped.
    val added = ids.toSet() - watched.toSet()
    watched = ids
    lastWith.keys.retainAll(ids.toSet())
    lastReported.keys.retainAll(ids.toSet())
    // Devices already cached with a newly watched id are removed, so BlueZ reports them again.
    renew(added)
    scan()
  }

  /** A device advertised these service UUIDs. */
  private fun advertised(device: Device, ids: Set<UUID>) {
    // Looking for the phone to connect to: the first one advertising the service is taken.
    if (wanted && phone == null && ids.contains(SERVICE)) {
      connectDevice(device.path)
      return
    }

    // Milliseconds from a monotonic clock, so wall-clock changes cannot distort the spacing of
    // reports.
    val now = now()
    var published = false
    ids.forEach { id ->
      if (id !in watched) return@forEach
      published = true
      lastWith[id] = device.path
      // A connectTo that found no known device completes here, once a device advertising that id
      // shows up.
      if (pendingTo == id && phone == null) {
        pendingTo = null
        connectDevice(device.path)
      }
      // Each watched id is reported at most once every seenEvery.
      val last = lastReported[id]
      // With seenEvery 2000 and a report at 10000, a sighting at 11500 is skipped and one at 12000
      // is reported.
      if (last != null && now - last < timing.seenEvery) return@forEach
      lastReported[id] = now
      // The id followed by the signal strength, clamped to a signed byte.
      emit(EVENT_PRESENT, BleMessage.bytesOf(listOf(id)) + byteArrayOf(device.rssi.coerceIn(-128, 127).toByte()))
    }
    // Only devices that advertised a watched id are queued for renewal.
    if (published) renewLater(device.path)
  }

  /**
   * Once freshFor has passed, removes a watched device that nothing holds, so that
   * BlueZ reports it anew; tries again later while it cannot be removed.
   */
  private fun renewLater(path: String) {
    // At most one renewal is pending per path; further sightings before it runs add nothing.
    if (toRenew.containsKey(path)) return
    val turn = Any()
    toRenew[path] = turn
    later(timing.freshFor) {
      // A different or missing token means remove() ran or a newer schedule replaced this one, so
      // this task is stale.
      if (toRenew[path] !== turn) return@later
      toRenew.remove(path)
      val device = devices[path] ?: return@later
      if (device.uuids.none { it in watched }) return@later
      // Paired, bonded or trusted devices are dropped from renewal for good, not retried.
      if (device.paired || device.bonded || device.trusted) return@later
      // A device that is merely busy (connected, claimed, or while any instance serves) is tried
      // again after another freshFor.
      if (removable(device)) remove(path) else renewLater(path)
    }
  }

  /**
   * Snapshotting the values keeps the loop independent of map changes; removal itself happens
   * later on the quick thread.
   */
  private fun renew(ids: Set<UUID>) {
    if (ids.isEmpty()) return
    devices.values.toList().forEach { device ->
      if (device.uuids.any { it in ids } && removable(device)) remove(device.path)
    }
  }

  /** Only a device that nobody connected, paired, holds or serves may be removed. */
  private fun removable(device: Device) =
    !device.connected && !device.paired && !device.bonded && !device.trusted &&
      device.path != phone && device.path !in inUse && serving.get() == 0

  private fun remove(path: String) {
    // The adapter path is captured now, since the removal runs later off the worker.
    val atPath = adapter ?: return
    toRenew.remove(path)
    quick({
      // inUse and serving are shared across instances and thread-safe, so they can be read from
      // the quick thread.
      if (path !in inUse && serving.get() <= 0) {
        // Checked again: the device may have been claimed or connected meanwhile.
        val connected = runCatching { properties(path).Get<Any?>(DEVICE, "Connected") }.getOrNull()
        // Get may return a Variant, hence unwrap. An unreadable Connected (null) still allows
        // removal; only a confirmed true prevents it.
        if (connected.unwrap() != true) adapter(atPath).removeDevice(DBusPath(path))
      }
    })
  }

  private fun scan() {
    val atPath = adapter
    // Looking for a phone takes priority: with wanted set and no phone, the filter is {SERVICE}
    // even when other ids are watched.
    val want: Set<UUID>? = when {
      atPath == null || !powered -> null
      wanted && phone == null -> setOf(SERVICE)
      watched.isNotEmpty() -> watched.toSet()
      else -> null
    }
    // Sets compare by content, so an unchanged request makes no BlueZ call.
    if (want == filter) return
    filter = want
    // The filter is recorded even without an adapter, so a later change is still compared against
    // it.
    atPath ?: return
    scanRound++
    val round = scanRound

    if (want == null) {
      if (discovering) {
        discovering = false
        quick({ adapter(atPath).stopDiscovery() })
      }
      return
    }
    // Discovery is started only on the transition from stopped; while running, only the filter is
    // replaced.
    val start = !discovering
    discovering = true
    quick({
      val bluezAdapter = adapter(atPath)
      // DuplicateData asks BlueZ not to drop repeated advertisements, so a device staying in range
      // keeps producing presence reports.
      bluezAdapter.setDiscoveryFilter(
        mapOf(
          "Transport" to Variant("le"),
          "UUIDs" to Variant(want.map(UUID::toString), "as"),
          "DuplicateData" to Variant(true),
        )
      )
      if (start) {
        try {
          bluezAdapter.startDiscovery()
        } catch (e: DBusExecutionException) {
          // An "already in progress" error means discovery is running anyway, so it counts as
          // success.
          if (!alreadyThere(e)) throw e
        }
      }
    }) { result ->
      result.onFailure {
        note("search: ${reason(it)}")
        // Only the latest attempt retries; clearing filter makes the retry after RETRY_MILLIS send
        // the filter again instead of seeing it as unchanged.
        if (round == scanRound) {
          discovering = false
          filter = null
          later(RETRY_MILLIS) { scan() }
        }
      }
    }
  }

  // --- the phone ---------------------------------------------------------

  private fun connect() {
    // Cached devices that offer SERVICE are removed, so their next advertisement reaches
    // advertised, which connects to the first one.
    wanted = true
    renew(setOf(SERVICE))
    scan()
  }

  /**
   * The lastWith path may have left devices through renewal; pendingTo then waits for that id to
   * be advertised again.
   */
  private fun connectTo(id: UUID) {
    if (phone != null) return failed("already connected")
    val path = lastWith[id]
    when {
      path == null -> failed("not seen")
      path in devices -> connectDevice(path)
      else -> pendingTo = id
    }
  }

  /** Called from the worker only. */
  private fun connectDevice(path: String) {
    // A new generation: GATT state from any earlier phone is cleared, and claiming the path keeps
    // other instances from removing it.
    phone = path
    connectionRound++
    subscribing = false
    announced = false
    writeTarget = null
    notifyTarget = null
    // When the link was already up, later disconnects leave it up and the device is not removed.
    phoneWasConnected = devices[path]?.connected == true
    inUse.add(path)
    toRenew.remove(path)
    // With phone now set, the SERVICE-only search stops and the filter returns to the watched ids.
    scan()
    val asked = connectionRound
    note("connecting")
    slow({ device(path).connect() }) { result ->
      if (asked == connectionRound && path == phone) result.onFailure {
        phone = null
        connectionRound++
        wanted = false
        // After a failure, wanted is cleared, so the host must send connect again; the device is
        // removed later only if we brought the link up.
        release(path, ours = !phoneWasConnected)
        failed("connect: ${reason(it)}")
        scan()
      }.onSuccess {
        // If services are already resolved, no ServicesResolved change will arrive, so setup
        // starts now; otherwise deviceChanged triggers it.
        if (devices[path]?.resolved == true) setUpGatt(path, quiet = false)
      }
    }
  }

  /** Called from the worker only. GATT completes the connection. */
  private fun setUpGatt(path: String, quiet: Boolean) {
    // Guards against a second setup while one is running or done.
    if (path != phone || writeTarget != null || subscribing) return
    // The service is found through parent links: a service whose parent is the phone, then
    // characteristics whose parent is that service.
    val service = services.entries.find { it.value.parent == path && it.value.uuid == SERVICE }?.key
    val toPhone = service?.let { id -> characteristics.entries.find { it.value.parent == id && it.value.uuid == TO_PHONE }?.key }
    val toComputer = service?.let { id -> characteristics.entries.find { it.value.parent == id && it.value.uuid == TO_COMPUTER }?.key }
    if (toPhone == null || toComputer == null) {
      // Quiet calls come from signals, where objects may still be arriving, so a miss there is not
      // reported.
      if (!quiet) failed(if (service == null) "service not found" else "characteristics not found")
      return
    }
    writeTarget = toPhone
    notifyTarget = toComputer
    subscribing = true
    gattRound++
    val round = gattRound
    // Both tokens are checked: connectionRound catches a new phone, and gattRound catches services
    // changing meanwhile.
    val asked = connectionRound
    slow({
      characteristic(toComputer).startNotify()
      // The MTU is read from the write characteristic; when it is unreadable, DEFAULT_MTU is used.
      mtuOf(toPhone)
    }) { result ->
      if (asked != connectionRound || round != gattRound) return@slow
      subscribing = false
      result.onFailure { failed("notifications: ${reason(it)}") }
        .onSuccess {
          // MTU minus ATT's three header bytes: what a write can carry.
          if (!announced) {
            announced = true
            emit(EVENT_CONNECTED, sizeBytes(it))
          }
        }
    }
    // If notifications have not started within subscribeWithin (5000 ms by default), an error is
    // sent; the setup itself is not cancelled.
    later(timing.subscribeWithin) {
      if (asked != connectionRound || round != gattRound || phone == null) return@later
      if (subscribing && !announced) failed("notifications: no answer")
    }
  }

  private fun servicesChanged() {
    writeTarget = null
    notifyTarget = null
    gattRound++
    val waiting = subscribing && !announced
    subscribing = false
    // Losing the targets before announcing fails the connect; after announcing, setup is retried
    // quietly.
    if (waiting) return failed("services changed while connecting")
    phone?.let { setUpGatt(it, quiet = true) }
  }

  /**
   * Results from an older connection are dropped. Type "request" asks BlueZ for a write with
   * response, so EVENT_WROTE means the phone accepted it.
   */
  private fun write(packet: ByteArray) {
    // While serving, packets go to the client as notifications.
    if (isServing) return notifyClient(packet)
    val targetId = writeTarget
    if (phone == null || targetId == null) return failed("not connected")
    val asked = connectionRound
    slow({ characteristic(targetId).writeValue(packet, mapOf("type" to Variant("request"))) }) { result ->
      if (asked != connectionRound) return@slow
      result.onSuccess { emit(EVENT_WROTE) }.onFailure { failed("write: ${reason(it)}") }
    }
  }

  /**
   * Also clears wanted, so after a drop the host must ask to connect again.
   */
  private fun disconnected(path: String) {
    phone = null
    writeTarget = null
    notifyTarget = null
    subscribing = false
    wanted = false
    connectionRound++
    emit(EVENT_GONE)
    release(path, ours = !phoneWasConnected)
    scan()
  }

  /**
   * Gives up the claim on the device. One we connected ourselves is removed a
   * moment later if nothing else holds it. Called from the worker only.
   */
  private fun release(path: String, ours: Boolean) {
    // The claim goes at once; the removal waits RELEASE_MILLIS (1000 ms) and happens only if the
    // device is then removable.
    inUse.remove(path)
    if (ours) later(RELEASE_MILLIS) {
      devices[path]?.takeIf { removable(it) }?.let { remove(it.path) }
    }
  }

  private fun closeConnection() {
    // While serving, disconnect means stop serving; the phone side is left untouched.
    if (isServing) return stopServing()
    wanted = false
    pendingTo = null
    val path = phone
    if (path != null) {
      phone = null
      writeTarget = null
      notifyTarget = null
      subscribing = false
      // Only a link this helper opened is closed, and the device is released after the disconnect
      // answers, whatever its outcome.
      connectionRound++
      if (phoneWasConnected) {
        // Connected before we asked: the link is left up.
        release(path, ours = false)
      } else slow({ device(path).disconnect() }) { release(path, ours = true) }
    }
    scan()
  }

  /** Called from the worker only. */
  private fun stopAll() {
    // Blocks the worker for up to one second on the disconnect, which fits inside close's 1.5 s
    // wait; its errors are ignored.
    wanted = false
    watched = emptyList()
    pendingTo = null
    val path = phone
    phone = null
    if (path != null) {
      inUse.remove(path)
      if (!phoneWasConnected) runCatching {
        slow.submit(Callable { device(path).disconnect() }).get(1, TimeUnit.SECONDS)
      }
    }
    if (isServing) {
      isServing = false
      serving.decrementAndGet()
    }
  }

  // --- advertising -------------------------------------------------------

  private fun beacon(ids: List<UUID>) {
    // An empty list withdraws all beacons without sending a status.
    beaconIds = ids
    advertiseBeacon()
  }

  private fun advertiseBeacon() {
    // The round is raised before unregistering, so callbacks from the old set cannot report.
    val round = ++beaconRound
    beaconAds.forEach(::unregister)
    beaconAds.clear()
    if (beaconIds.isEmpty()) return
    if (adapter == null) return emitText(EVENT_ADVERTISING, "unsupported")
    if (!powered) return emitText(EVENT_ADVERTISING, "off")
    // One advertisement per id; the statuses are reported together once all have answered.
    val ads = beaconIds.map { Advert(nextPath("beacon"), listOf(it)) }
    beaconAds.addAll(ads)
    // Example with two ids: the first answers "on" and the second "failed: x", so the host gets
    // "on; failed: x" only after both have answered.
    val said = arrayOfNulls<String>(ads.size)
    ads.forEachIndexed { index, ad ->
      register(ad) { status ->
        if (round != beaconRound) return@register
        said[index] = status
        if (said.all { it != null }) emitText(EVENT_ADVERTISING, said.joinToString("; "))
      }
    }
  }

  /**
   * The object must be exported before BlueZ is asked to register it, because BlueZ reads its
   * properties from the bus. then receives "on" or statusOf's text.
   */
  private fun register(ad: Advert, then: (String) -> Unit) {
    val connection = bus
    val atPath = adapter
    if (connection == null || atPath == null) return then("unsupported")
    runCatching { connection.exportObject(ad.path, ad) }.onFailure { return then("failed: ${reason(it)}") }
    quick(
      { advertising(atPath).registerAdvertisement(DBusPath(ad.path), NO_OPTIONS) },
      { result -> then(result.fold({ ON }, ::statusOf)) },
    )
  }

  /**
   * The object is unexported after BlueZ answers the unregister, whatever that answer is.
   */
  private fun unregister(ad: Advert) {
    val atPath = adapter
    quick(
      block = { atPath?.let { advertising(it).unregisterAdvertisement(DBusPath(ad.path)) } },
      then = { runCatching { bus?.unExportObject(ad.path) } })
  }

  private fun statusOf(error: Throwable): String {
    val why = reason(error)
    // Running out of advertising slots is reported as "Aborted:" so it can be told apart from
    // other failures.
    return if ("Maximum advertisements" in why) "Aborted: $why" else "failed: $why"
  }

  private fun nextPath(kind: String): String {
    adverts++
    return "$base/$kind$adverts"
  }

  /**
   * Carries exactly the ids given, in practice one service UUID per advert.
   */
  private inner class Advert(val path: String, private val ids: List<UUID>) :
    ReadOnlyProperties(path, ADVERTISEMENT), Advertisement {
    override fun properties(): Map<String, Variant<*>> =
      mapOf(
        "Type" to Variant("peripheral"),
        "ServiceUUIDs" to Variant(ids.map(UUID::toString), "as"),
        "Discoverable" to Variant(true),
        // The advertising interval, in milliseconds.
        "MinInterval" to Variant(UInt32(ADVERTISE_MILLIS)),
        "MaxInterval" to Variant(UInt32(ADVERTISE_MILLIS)),
      )

    /**
     * BlueZ calls this on a bus thread when it drops the advert, so the cleanup is posted to the
     * worker.
     */
    override fun release() {
      post {
        beaconAds.remove(this)
        serveAds.remove(this)
        runCatching { bus?.unExportObject(path) }
      }
    }
  }

  // --- the service we send -----------------------------------------------

  private fun serve(ids: List<UUID>) {
    // Each instance counts once in serving, however many serve commands arrive.
    if (!isServing) {
      isServing = true
      serving.incrementAndGet()
    }
    serveIds = ids.ifEmpty { listOf(SERVICE) }
    when (appState) {
      AppState.NONE -> registerApp()
      AppState.REGISTERING -> Unit
      AppState.REGISTERED -> advertiseServe()
    }
  }

  private fun registerApp() {
    val connection = bus ?: return
    val atPath = adapter ?: return
    if (!powered) return
    // The application is exported once and reused across registrations.
    val service = app ?: GattApp().also { it.export(connection); app = it }
    appState = AppState.REGISTERING
    quick({ gattManager(atPath).registerApplication(DBusPath(service.root), NO_OPTIONS) }) { result ->
      result.onSuccess {
        appState = AppState.REGISTERED
        if (isServing) advertiseServe()
      }.onFailure {
        appState = AppState.NONE
        failed("service: ${reason(it)}")
      }
    }
  }

  /**
   * Only failures are reported; an "on" status stays silent.
   */
  private fun advertiseServe() {
    val round = ++serveRound
    serveAds.forEach(::unregister)
    serveAds.clear()
    if (!isServing || !powered) return
    serveIds.forEach { id ->
      val ad = Advert(nextPath("serve"), listOf(id))
      serveAds.add(ad)
      register(ad) { status -> if (round == serveRound && status != ON) failed("advertising: $status") }
    }
  }

  /**
   * Registration of the GATT application stays in place, so serving again only needs new adverts.
   */
  private fun stopServing() {
    isServing = false
    serving.decrementAndGet()
    serveRound++
    serveAds.forEach(::unregister)
    serveAds.clear()
    if (client != null) clientGone()
  }

  /** A write from a client; the first one to write becomes the client, others are refused. */
  private fun serverWrite(value: ByteArray, options: Map<String, Variant<*>>): Boolean {
    // Runs on the worker through onWorker; returning false makes BlueZ answer the writer with "Not
    // permitted". A missing device option is recorded as "?".
    val from = (options["device"]?.value as? DBusPath)?.path ?: "?"
    // Only writes of a whole value at offset 0 are accepted.
    if ((options["offset"]?.value as? Number)?.toInt() ?: 0 != 0) return false
    when (val taken = client) {
      null -> {
        if (!isServing) return false
        client = from
        // The first accepted write announces the connection, sized from the client's mtu option or
        // DEFAULT_MTU.
        emit(EVENT_CONNECTED, sizeBytes((options["mtu"]?.value as? Number)?.toInt() ?: DEFAULT_MTU))
      }
      else -> if (taken != from) return false
    }
    emit(EVENT_FROM_PHONE, value)
    return true
  }

  /** Sends a packet to the client as a notification on the to-computer characteristic. */
  private fun notifyClient(packet: ByteArray) {
    // Emits a PropertiesChanged signal for Value on the to-computer characteristic, which BlueZ
    // forwards to the subscribed client as a notification.
    val service = app
    val connection = bus
    if (client == null || service == null || connection == null) return failed("not connected")
    runCatching {
      connection.sendMessage(
        Properties.PropertiesChanged(
          service.toComputer,
          GATT_CHARACTERISTIC,
          mapOf("Value" to Variant(packet)),
          emptyList(),
        )
      )
    }.onSuccess { emit(EVENT_WROTE) }.onFailure { failed("notify: ${reason(it)}") }
  }

  /**
   * Clears the client, so the next writer can take its place.
   */
  private fun clientGone() {
    client = null
    emit(EVENT_GONE)
  }

  /** The adapter's alias, unless it is empty or BlueZ's own; otherwise the host name. */
  private fun computerName(): String = alias?.trim().takeUnless { it.isNullOrEmpty() || it.startsWith("BlueZ") }
    ?: hostName() ?: "PC"

  /** Called from the worker only. */
  private inner class GattApp {
    /**
     * Fixed paths under base that the GATT manager reads through Root's object tree.
     */
    val root = "$base/app"
    val service = "$root/service0"
    val toPhone = "$service/char0"
    val toComputer = "$service/char1"

    private val serviceProperties = mapOf("UUID" to Variant(SERVICE.toString()), "Primary" to Variant(true))

    private fun characteristicProperties(uuid: UUID, flag: String) = mapOf(
      "UUID" to Variant(uuid.toString()),
      "Service" to Variant(DBusPath(service)),
      "Flags" to Variant(listOf(flag), "as"),
    )

    fun export(connection: DBusConnection) {
      connection.exportObject(root, Root())
      connection.exportObject(service, ServiceObject())
      connection.exportObject(toPhone, ToPhone())
      connection.exportObject(toComputer, ToComputer())
    }

    /** The application root: BlueZ reads the service and its characteristics from here. */
    private inner class Root : ObjectManager {

      /**
       * Supplies the path dbus-java exports this object at.
       */
      override fun getObjectPath() = root

      /**
       * Reports the service and both characteristics with the same properties their own objects
       * expose.
       */
      override fun GetManagedObjects(): Map<DBusPath, Map<String, Map<String, Variant<*>>>> =
        mapOf(
          DBusPath(service) to mapOf(GATT_SERVICE to serviceProperties),
          DBusPath(toPhone) to mapOf(GATT_CHARACTERISTIC to characteristicProperties(TO_PHONE, "write")),
          DBusPath(toComputer) to mapOf(GATT_CHARACTERISTIC to characteristicProperties(TO_COMPUTER, "notify")),
        )
    }

    private inner class ServiceObject : ReadOnlyProperties(service, GATT_SERVICE), GattService {
      override fun properties() = serviceProperties
    }

    private inner class ToPhone : ReadOnlyProperties(toPhone, GATT_CHARACTERISTIC), GattCharacteristic {
      override fun properties() = characteristicProperties(TO_PHONE, "write")

      override fun readValue(options: Map<String, Variant<*>>): ByteArray =
        throw notPermitted()

      override fun writeValue(value: ByteArray, options: Map<String, Variant<*>>) {
        // The worker decides, waiting up to two seconds; a refusal or a timeout becomes an error
        // returned to BlueZ.
        if (!onWorker { serverWrite(value, options) }) throw notPermitted()
      }

      /**
       * The write characteristic has no notify flag, so subscribing is refused.
       */
      override fun startNotify() = throw notSupported()
      override fun stopNotify() = throw notSupported()
    }

    private inner class ToComputer : ReadOnlyProperties(toComputer, GATT_CHARACTERISTIC), GattCharacteristic {
      override fun properties() = characteristicProperties(TO_COMPUTER, "notify")
      /**
       * Reads return an empty value; data reaches the client only through notifications.
       */
      override fun readValue(options: Map<String, Variant<*>>): ByteArray = ByteArray(0)
      override fun writeValue(value: ByteArray, options: Map<String, Variant<*>>) = throw notPermitted()
      /**
       * Subscribing needs no state here, since notifyClient sends to whichever client has written.
       */
      override fun startNotify() = Unit
      /**
       * A client unsubscribing counts as the client leaving.
       */
      override fun stopNotify() {
        onWorker { if (client != null) clientGone() }
      }
    }
  }

  // --- proxies and small things ------------------------------------------

  private fun <I : DBusInterface> remote(path: String, type: Class<I>): I {
    // Throws IOException while there is no bus; every proxy targets the well-known BlueZ name, not
    // the captured unique name.
    val bus = bus ?: throw IOException("no bus")
    return bus.getRemoteObject(BLUEZ, path, type)
  }

  private fun adapter(path: String) = remote(path, BluezAdapter::class.java)
  private fun device(path: String) = remote(path, BluezDevice::class.java)
  private fun characteristic(path: String) = remote(path, GattCharacteristic::class.java)
  private fun properties(path: String) = remote(path, Properties::class.java)
  private fun advertising(path: String) = remote(path, AdvertisingManager::class.java)
  private fun gattManager(path: String) = remote(path, GattManager::class.java)

  /**
   * Any failure or non-numeric answer falls back to DEFAULT_MTU.
   */
  private fun mtuOf(path: String): Int =
    (runCatching { properties(path).Get<Any?>(GATT_CHARACTERISTIC, "MTU") }.getOrNull().unwrap() as? Number)?.toInt()
      ?: DEFAULT_MTU

  /**
   * A throwing task is turned into a note, so it cannot kill the worker. After shutdown, work is
   * dropped silently.
   */
  private fun post(block: () -> Unit) {
    try {
      worker.execute {
        try {
          block()
        } catch (e: Exception) {
          note("error: ${reason(e)}")
        }
      }
    } catch (e: RejectedExecutionException) {
      // the worker has stopped
    }
  }

  /**
   * Delayed work on the worker, with the same error handling as post.
   */
  private fun later(millis: Long, block: () -> Unit) {
    try {
      worker.schedule({
        try {
          block()
        } catch (e: Exception) {
          note("error: ${reason(e)}")
        }
      }, millis, TimeUnit.MILLISECONDS)
    } catch (e: RejectedExecutionException) {
      // the worker has stopped
    }
  }

  /**
   * A dbus call blocks its caller until BlueZ answers, so these run it off the
   * worker and hand the result back on the worker. quick is a single thread for
   * short calls; slow is a pool for calls that wait, such as connecting.
   */
  private fun <T> quick(block: () -> T, then: (Result<T>) -> Unit = {}) = ask(quick, block, then)
  private fun <T> slow(block: () -> T, then: (Result<T>) -> Unit = {}) = ask(slow, block, then)

  /**
   * block's exception becomes a failed Result, and then always runs on the worker, so callbacks
   * may touch state directly.
   */
  private fun <T> ask(on: ExecutorService, block: () -> T, then: (Result<T>) -> Unit) {
    try {
      on.execute { val result = runCatching(block); post { then(result) } }
    } catch (e: RejectedExecutionException) {
      // the executor has stopped
    }
  }

  /** Runs block on the worker for a call BlueZ makes into an exported object, waiting up to two seconds. */
  private fun <T> onWorker(block: () -> T): T {
    // A timeout, interrupt or refusal surfaces to BlueZ as a DBusExecutionException carrying the
    // reason.
    if (finished.get()) throw DBusExecutionException("ended")
    return try {
      worker.submit(Callable(block)).get(2, TimeUnit.SECONDS)
    } catch (e: ExecutionException) {
      throw DBusExecutionException(reason(e.cause ?: e))
    } catch (e: Exception) {
      throw DBusExecutionException(reason(e))
    }
  }

  // --- leaving, and leaving without noticing -----------------------------

  private class Message(val type: Int, val payload: ByteArray)

  private fun finish() {
    /**
     * Runs only once, whichever path reaches it first: close, ended, or both.
     */
    if (!finished.compareAndSet(false, true)) return
    alive = false
    /**
     * Closing the bus before shutdownNow makes blocked calls fail, and shutdownNow interrupts
     * running tasks.
     */
    runCatching { bus?.close() }
    worker.shutdownNow()
    quick.shutdownNow()
    slow.shutdownNow()
    // Queued after everything already emitted; emit adds nothing once finished.
    outbox.put(Message(END, ByteArray(0)))
  }

  private fun deliver() {
    while (true) {
      val message = outbox.take()
      // onEnd is called on the delivery thread after every earlier event, and the thread then
      // exits.
      if (message.type == END) return onEnd()
      // A host callback that throws is ignored, so delivery goes on.
      runCatching { onMessage(message.type, message.payload) }
    }
  }

  private fun emit(type: Int, payload: ByteArray = ByteArray(0)) {
    if (finished.get()) return
    outbox.put(Message(type, payload))
  }

  private fun emitText(type: Int, text: String) = emit(type, text.encodeToByteArray())
  private fun failed(text: String) = emitText(EVENT_ERROR, text)

  /**
   * Diagnostics reach the host only when notes is set.
   */
  private fun note(text: String) {
    if (notes) emitText(EVENT_NOTE, text)
  }

  private class Device(val path: String) {
    var uuids: Set<UUID> = emptySet()
    /**
     * Starts at -100 until BlueZ reports RSSI.
     */
    var rssi = -100
    var connected = false
    var paired = false
    var bonded = false
    var trusted = false
    var resolved = false

    /**
     * Updates only the keys present, so partial PropertiesChanged maps keep the other fields.
     */
    fun take(properties: Map<String, Variant<*>>) {
      uuidsOf(properties["UUIDs"])?.let { uuids = it }
      (properties["RSSI"]?.value as? Number)?.let { rssi = it.toInt() }
      (properties["Connected"]?.value as? Boolean)?.let { connected = it }
      (properties["Paired"]?.value as? Boolean)?.let { paired = it }
      (properties["Bonded"]?.value as? Boolean)?.let { bonded = it }
      (properties["Trusted"]?.value as? Boolean)?.let { trusted = it }
      (properties["ServicesResolved"]?.value as? Boolean)?.let { resolved = it }
    }
  }

  private class Gatt(val uuid: UUID?, val parent: String?)

  private enum class AppState { NONE, REGISTERING, REGISTERED }

  /**
   * Timings in milliseconds: how often a watched id is reported, how long a watched
   * device is kept before it is renewed, and how long notifications may take to start.
   */
  data class Timing(
    val seenEvery: Long = 2000L,
    val freshFor: Long = 2000L,
    val subscribeWithin: Long = 5000L,
  )

  companion object {
    const val BLUEZ = "org.bluez"
    const val ADAPTER = "org.bluez.Adapter1"
    const val DEVICE = "org.bluez.Device1"
    const val GATT_SERVICE = "org.bluez.GattService1"
    const val GATT_CHARACTERISTIC = "org.bluez.GattCharacteristic1"
    const val ADVERTISEMENT = "org.bluez.LEAdvertisement1"

    val SERVICE = BleUuids.SERVICE
    val TO_PHONE = BleUuids.TO_PHONE
    val TO_COMPUTER = BleUuids.TO_COMPUTER

    private const val ON = "on"

    /** A message that cannot be confused with one that came in. */
    private const val END = -1
    /**
     * The minimum ATT MTU in BLE, giving 20 usable bytes.
     */
    private const val DEFAULT_MTU = 23

    // A packet cannot be larger than this whatever the MTU.
    private const val MAX_PACKET = 512
    /**
     * Used as both minimum and maximum interval, fixing the interval at 100 ms.
     */
    private const val ADVERTISE_MILLIS = 100L
    private const val RETRY_MILLIS = 2000L
    private const val RELEASE_MILLIS = 1000L
    private val NO_OPTIONS = emptyMap<String, Variant<*>>()
    private val helpers = AtomicInteger()

    // Commands from the host.
    private const val CMD_CONNECT = 1
    private const val CMD_WRITE = 2
    private const val CMD_DISCONNECT = 3
    private const val CMD_BEACON = 4
    private const val CMD_WATCH = 5
    private const val CMD_CONNECT_TO = 6
    private const val CMD_SERVE = 7

    // Messages to the host.
    private const val EVENT_STATE = 129
    private const val EVENT_CONNECTED = 130
    private const val EVENT_WROTE = 131
    private const val EVENT_FROM_PHONE = 132
    private const val EVENT_GONE = 133
    private const val EVENT_ERROR = 134
    private const val EVENT_SET_MY_NAME = 135
    private const val EVENT_PRESENT = 136
    private const val EVENT_ADVERTISING = 137
    private const val EVENT_NOTE = 138

    /**
     * Shared by all instances: the devices in use and the number of instances
     * serving, so that one instance never removes a device another one holds.
     */
    private val inUse: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * While any instance is serving, no instance removes devices.
     */
    private val serving = AtomicInteger()

    /**
     * Null when the file is unreadable, empty or "localhost".
     */
    fun hostName(): String? =
      runCatching { File("/proc/sys/kernel/hostname").readText().trim() }.getOrNull()
        ?.takeIf { it.isNotEmpty() && it != "localhost" }

    /**
     * Every thread from one factory gets the same name.
     */
    private fun daemon(name: String) = ThreadFactory { runnable -> Thread(runnable, name).apply { isDaemon = true } }

    /**
     * Trailing bytes are ignored: 40 bytes give two ids, and the last 8 bytes are dropped.
     */
    private fun idsOf(payload: ByteArray): List<UUID> =
      (0 until payload.size / 16).map { BleMessage.idAt(payload, it * 16) }

    private fun sizeBytes(mtu: Int): ByteArray {
      // MTU 23 gives 20, sent as 0x00 0x14; MTU 517 gives 514, clamped to 512 and sent as 0x02
      // 0x00, high byte first.
      val size = (mtu - 3).coerceIn(20, MAX_PACKET)
      return byteArrayOf((size shr 8).toByte(), size.toByte())
    }

    /**
     * Null when the value is missing, not a string, or not a valid UUID.
     */
    private fun uuidOf(value: Variant<*>?) = (value?.value as? String)?.let { runCatching { UUID.fromString(it) }.getOrNull() }
    /**
     * Accepts a collection or an array; bad entries are skipped. Null only when the value is
     * absent, so take keeps the previous set.
     */
    private fun uuidsOf(value: Variant<*>?): Set<UUID>? =
      ((value?.value as? Collection<*>) ?: (value?.value as? Array<*>)?.toList() ?: return null)
        .mapNotNull { runCatching { UUID.fromString(it as? String) }.getOrNull() }.toSet()

    /** Unwraps a Variant; any other value is returned as it is. */
    private fun Any?.unwrap(): Any? = if (this is Variant<*>) value else this

    /**
     * Any null or non-number element makes the whole result null rather than a partial array.
     */
    internal fun bytesIn(value: Any?): ByteArray? =
      when (value) {
        is ByteArray -> value
        is Array<*> -> ByteArray(value.size) { ((value[it] ?: return null) as? Number ?: return null).toByte() }
        is List<*> -> ByteArray(value.size) { (value[it] as? Number ?: return null).toByte() }
        else -> null
      }

    /**
     * Monotonic milliseconds, used only for differences.
     */
    private fun now() = System.nanoTime() / 1_000_000
    /**
     * Falls back to the exception's toString when the message is missing or blank.
     */
    private fun reason(error: Throwable) = error.message?.takeIf { it.isNotBlank() } ?: error.toString()
    private fun notPermitted() = DBusExecutionException("Not permitted")
    private fun notSupported() = DBusExecutionException("Not supported")

    /** Whether the error says the operation is already in progress. */
    private fun alreadyThere(error: DBusExecutionException): Boolean =
      error.type?.endsWith("InProgress") == true ||
        error.message?.contains("already in progress", ignoreCase = true) == true
  }
}
