/*
 * The app's command-line modes, each given its arguments as Main hands them over, inside the
 * headless desktop of stubs/desktop.sh: the self-test; sync through LinuxBle with the
 * BlueZ-and-phone stand-in, which this test starts on the stand-in system bus and stops; LinuxBle
 * serving a client there; the PIN through the Secret Service; the tray icon with the panel. The
 * dev modes keep their data under the XDG_DATA_HOME that the build gives the tests, with a vault
 * made here.
 */
package com.syrenex.desktop

import com.syrenex.JsonFileVaultRepository
import com.syrenex.LoginItem
import com.syrenex.sync.BleMessage
import com.syrenex.sync.BleUuids
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.exceptions.DBusExecutionException
import org.freedesktop.dbus.interfaces.Introspectable
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Each mode runs in this JVM, with its printed output captured in out, and each test that needs a
 * password replaces standard input before the mode reads it.
 */
class CommandLineModesTest {
    @TempDir
    lateinit var tmp: File

    /**
     * The dev data directory, resolved only after the dev property is set.
     */
    private lateinit var data: File
    /**
     * Autoflush is on, so a line a mode prints on another thread is in this buffer as soon as it
     * is printed.
     */
    private val out = ByteArrayOutputStream()
    /**
     * The real streams are kept here so that back can restore them after each test.
     */
    private val stdout = System.out
    private val stdin = System.`in`

    @BeforeEach
    fun devData() {
        // The property is set before either resolve call, so both see it.
        System.setProperty("adytum.dev", "true")
        // Deletes whatever an earlier test left there, then resolves the directory again for the
        // files made below.
        DataDirectory.resolve().deleteRecursively()
        data = DataDirectory.resolve()
        // Its password, "secret", is what the tests later type for the modes.
        JsonFileVaultRepository(File(data, "vault.enc")).create("secret")
        System.setOut(PrintStream(out, true))
    }

    @AfterEach
    fun back() {
        System.setOut(stdout)
        System.setIn(stdin)
        System.clearProperty("adytum.dev")
    }

    @Test
    fun `the self-test passes every step`() {
        // The captured output is the failure message, so a failing step shows the whole log.
        assertEquals(0, SelfTest.run(false), "$out")
        assertFalse("FAIL" in "$out", "$out")
        // The last non-blank line of the output must be exactly this.
        assertEquals("self-test passed", "$out".trim().lines().last())
    }

    @Test
    fun `sync test pairs through LinuxBle with the phone, and a login goes each way`() {
        // The phone keeps its own vault, with the password "phone" and one login the computer
        // lacks.
        val phoneDir = File(tmp, "phone")
        JsonFileVaultRepository(File(phoneDir, "vault.enc")).run {
            create("phone")
            upsertLogin(null, LoginItem("From the phone", "", "", "", ""))
        }
        // A lambda, so that the two log files are read only when a message is needed.
        val log = { File(data, "sync-test.log").readText() + File(tmp, "phone.log").readText() }
        withPhone(phoneDir) {
            assertEquals(0, SyncTestMode.run(listOf("pair")), log)
            // Each typed line feeds the next mode that reads standard input, and a fresh stream is
            // needed because the previous one has been read to its end.
            typed("secret")
            assertEquals(0, SyncTestMode.run(listOf("add", "From the computer")), log)
            typed("secret")
            assertEquals(0, SyncTestMode.run(listOf("auto-open", "5")), log)
        }
        // Both vaults end with both logins, so one login crossed in each direction.
        assertEquals(setOf("From the phone", "From the computer"), names(File(data, "vault.enc"), "secret"), log())
        assertEquals(setOf("From the phone", "From the computer"), names(File(phoneDir, "vault.enc"), "phone"), log())
    }

    @Test
    fun `LinuxBle serving lets its client go at the computer's disconnect, and hears the next client`() {
        // Only connects, phone writes and departures are queued, in the order LinuxBle reports
        // them.
        val events = LinkedBlockingQueue<Int>()
        // Captures the connection LinuxBle opens, so that the client can address LinuxBle's
        // objects by that connection's unique name.
        var own: DBusConnection? = null
        withPhone(File(tmp, "phone")) {
            val ble = LinuxBle({ LinuxBus.openForBluetooth(null).also { own = it } }, false, LinuxBle.Timing(), { type, _ ->
                if (type in listOf(BleMessage.CONNECTED, BleMessage.FROM_PHONE, BleMessage.GONE)) events.add(type)
            }, {})
            // A second connection takes the BlueZ side and writes to the served characteristic as
            // a client would.
            val client = LinuxBus.openForBluetooth(null)!!
            try {
                ble.command(BleMessage.SERVE, BleMessage.bytesOf(listOf(BleUuids.SERVICE)))
                assertTrue(within(10) { "registered a GATT application" in File(tmp, "phone.log").readText() })
                // The application's root is /com/syrenex/ble<n>/app.
                val node = Regex("name=\"(ble\\d+)\"").find(
                    client.getRemoteObject(own!!.uniqueName, "/com/syrenex", Introspectable::class.java).Introspect(),
                )!!.groupValues[1]
                // The characteristic that takes the phone's writes.
                val toPhone = client.getRemoteObject(own!!.uniqueName, "/com/syrenex/$node/app/service0/char0", GattCharacteristic::class.java)
                // Each write sends one byte, and the "device" option names the writing device, so
                // dev_A and dev_B count as two clients.
                val write = { device: String -> toPhone.writeValue(byteArrayOf(1), mapOf("device" to Variant(DBusPath("/org/bluez/hci0/$device")))) }
                write("dev_A")
                ble.command(BleMessage.DISCONNECT, ByteArray(0))
                // After the computer's disconnect, the same client is refused with a D-Bus error.
                assertThrows(DBusExecutionException::class.java) { write("dev_A") }
                ble.command(BleMessage.SERVE, BleMessage.bytesOf(listOf(BleUuids.SERVICE)))
                write("dev_B")
                // Each poll waits up to 5 seconds, and a missing event comes back as null, so a
                // lost event fails the comparison instead of hanging. The refused write adds no
                // event, so only one GONE sits between the two clients.
                val heard = List(5) { events.poll(5, TimeUnit.SECONDS) }
                assertEquals(listOf(BleMessage.CONNECTED, BleMessage.FROM_PHONE, BleMessage.GONE, BleMessage.CONNECTED, BleMessage.FROM_PHONE), heard)
            } finally {
                client.close()
                ble.close()
            }
        }
    }

    @Test
    fun `unlock test turns the PIN on, which opens the vault while a wrong PIN is refused`() {
        val log = { File(data, "unlock-test.log").readText() }
        // One line, the vault's password for pin-on, while the PIN itself comes as an argument.
        typed("secret")
        assertEquals(0, UnlockTestMode.run(listOf("pin-on", "2468")), log)
        assertEquals(0, UnlockTestMode.run(listOf("pin", "2468")), log)
        // Exit code 1 stands for a refused PIN, and 0 for an accepted one.
        assertEquals(1, UnlockTestMode.run(listOf("pin", "1357")), log)
    }

    @Test
    fun `tray test shows its icon in the panel, and hears its click and the menu's Quit`() {
        // The mode blocks until it is quit, so it runs on another thread and its exit code arrives
        // through the future.
        val done = CompletableFuture.supplyAsync { TrayTestMode.run(listOf("30")) }
        assertTrue(within(10) { "the watcher's list: the icon is there" in "$out" }, "$out")
        // The panel side, on a connection to the desktop's session bus.
        val panel = LinuxBus.open(null)!!
        try {
            val listed = panel.getRemoteObject("org.kde.StatusNotifierWatcher", "/StatusNotifierWatcher", Properties::class.java)
                .Get<List<String>>("org.kde.StatusNotifierWatcher", "RegisteredStatusNotifierItems")
            // The panel lists an item as its service and object path.
            val service = listed.single { it.startsWith("org.kde.StatusNotifierItem-${ProcessHandle.current().pid()}-") }
                .substringBefore("/")
            panel.getRemoteObject(service, "/StatusNotifierItem", StatusNotifierItem::class.java).activate(0, 0)
            assertTrue(within(5) { "the icon: open" in "$out" }, "$out")
            // Item 2 is the menu's Quit, which must end the mode with exit code 0 within 10
            // seconds.
            panel.getRemoteObject(service, "/MenuBar", DBusMenu::class.java).event(2, "clicked", Variant(0), UInt32(0))
            assertEquals(0, done.get(10, TimeUnit.SECONDS))
        } finally {
            panel.close()
        }
        assertTrue("tray test: ended from the menu" in "$out", "$out")
    }

    /** Runs [block] while the BlueZ-and-phone stand-in runs on the stand-in system bus, with its phone in [dir]. */
    private fun withPhone(dir: File, block: () -> Unit) {
        assertNull(LinuxBluetooth.system(), "org.bluez is taken: run the tests with PHONE=0")
        val phone = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"),
            "com.syrenex.stubs.BluezPhoneKt", dir.path,
        ).redirectErrorStream(true).redirectOutput(File(tmp, "phone.log")).start()
        try {
            assertTrue(within(30) { LinuxBluetooth.system() != null }, "the BlueZ stand-in did not start")
            block()
        } finally {
            // Waits for the process to end, so it is gone before the next test starts one of its
            // own.
            phone.destroy()
            phone.waitFor()
        }
    }

    /** The next line of standard input. */
    private fun typed(line: String) = System.setIn(ByteArrayInputStream("$line\n".toByteArray()))

    /**
     * Checks done, then every 200 ms, and returns true as soon as it holds, or false once the
     * deadline has passed. A condition that already holds returns at once, without sleeping.
     */
    private fun within(seconds: Int, done: () -> Boolean): Boolean {
        // A Long product: 10 seconds is 10_000_000_000 ns, beyond the largest Int, 2_147_483_647.
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (!done()) {
            if (System.nanoTime() > end) return false
            Thread.sleep(200)
        }
        return true
    }

    /**
     * check throws if the password does not open the vault, and the names of the unlocked vault's
     * logins come back as a set.
     */
    private fun names(vault: File, password: String): Set<String> =
        JsonFileVaultRepository(vault).run { check(unlock(password)); this.vault.value.logins.map { it.name }.toSet() }
}
