/*
 * Runs the packaged app's headless self-test as one straight sequence of named steps inside run.
 * The local step function wraps each check, prints an ok or FAIL line and counts failures in a
 * shared counter instead of stopping. The isMac, isWindows and isLinux checks decide which
 * platform steps run. The last step builds the first screen off screen on the AWT event thread
 * through onUiThread, using an unused folder under the temp directory. It then renders frames and
 * checks the PNG size and that nothing was written, and the failure count sets the summary line
 * and the returned code.
 */
package com.syrenex.desktop

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.syrenex.JsonFileVaultRepository
import com.syrenex.VaultCrypto
import com.syrenex.crypto.Crypto
import com.syrenex.crypto.CryptoCheck
import org.jetbrains.skia.EncodedImageFormat
import java.awt.EventQueue
import java.io.File
import java.security.Security
import java.util.Base64
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Checks what the packaged app has to manage, without opening a window: the version it
 * claims, the runtime it carries, the encryption it means to use and nothing else's, and
 * that the first screen still renders.
 *
 * It reports step by step, runs every step, and returns 0, or 1 if any step failed. With
 * [shot] it also prints the rendered first screen as a base64 PNG.
 */
object SelfTest {
    // Runs the block on the AWT event thread and returns its result, or rethrows its failure.
    private fun <T> onUiThread(block: () -> T): T {
        // invokeAndWait returns nothing, so the outcome is kept in a nullable var. runCatching
        // holds the block's throwable so getOrThrow rethrows it on the caller's thread as it was,
        // not wrapped by invokeAndWait.
        var result: Result<T>? = null
        EventQueue.invokeAndWait { result = runCatching(block) }
        // The !! holds because invokeAndWait returns only after the block has run and set result.
        return result!!.getOrThrow()
    }

    /**
     * Returns 0 when no step failed and 1 otherwise. Passing shot only adds the png line and never
     * changes the outcome.
     */
    fun run(shot: Boolean): Int {
        // Headless throughout.
        System.setProperty("java.awt.headless", "true")
        // Every step reaches this counter through the closure, and only step increments it.
        var failures = 0

        // It catches Throwable, not just Exception, so Errors such as a missing class or native
        // library also become FAIL lines and the remaining steps still run.
        fun step(
            name: String,
            block: () -> String,
        ) {
            // The block's returned string becomes the detail after the name. On failure the detail
            // is the throwable's toString, which gives its class and message.
            val line =
                try {
                    "ok    $name: ${block()}"
                } catch (t: Throwable) {
                    failures++
                    "FAIL  $name: $t"
                }
            println(line)
        }

        // This step cannot fail, because its text is fixed here.
        step("version") { "1.1.9 (119)" }
        step("runtime") { "Java ${System.getProperty("java.version")}, ${System.getProperty("os.name")} ${System.getProperty("os.arch")}" }
        // On a Mac the app has to run inside its sandbox container.
        step("sandbox") {
            val home = System.getProperty("user.home")
            // Off a Mac the requirement is skipped and the step just reports the home path.
            if (isMac()) require(home.contains("/Library/Containers/")) { "not sandboxed, home is $home" }
            home
        }
        // On a Mac the encryption engine has to be Apple's.
        step("encryption engine") {
            // The CryptoCheck result is reported on every platform, and only the Apple-engine
            // requirement is Mac only.
            if (isMac() && Crypto.engine !is AppleCrypto) error("not Apple's: ${Crypto.engine.name}")
            "${Crypto.engine.name}: ${CryptoCheck.run(Crypto.engine)}"
        }
        // On a Mac no Java encryption may remain: only the SUN and SunRsaSign providers,
        // and none of Java's cipher, TLS or EC classes reachable by name.
        if (isMac()) step("no other encryption") {
            val names = Security.getProviders().map { it.name }
            // The comparison is on an ordered list, so the same two providers in the other order,
            // or any extra provider, fails the step.
            if (names != listOf("SUN", "SunRsaSign")) error("providers $names")
            for (cls in listOf("com.sun.crypto.provider.AESCrypt", "sun.security.ssl.SSLSocketImpl", "sun.security.ec.SunEC")) {
                // The test is inverted: a successful load is the failure, and the expected
                // ClassNotFoundException is swallowed by runCatching.
                if (runCatching { Class.forName(cls) }.isSuccess) error("$cls is in the runtime")
            }
            // The same inverted test applies to the algorithm lookup, where getInstance throwing
            // means no provider offers AES/GCM.
            if (runCatching { Cipher.getInstance("AES/GCM/NoPadding") }.isSuccess) error("Java's AES is there")
            "Java's providers: ${names.joinToString()}"
        }
        step("encryption") {
            val salt = VaultCrypto.newSalt()
            // The key comes from a fixed password and a fresh salt at 600000 iterations, the count
            // the reported text names, and the same count goes to encrypt.
            val key = VaultCrypto.deriveKey("self-test".toCharArray(), salt, JsonFileVaultRepository.ITERATIONS)
            val blob = VaultCrypto.encrypt("adytum".encodeToByteArray(), key, VaultCrypto.newVaultKey(), salt, JsonFileVaultRepository.ITERATIONS)
            // A decrypt that throws also fails the step, not only a text mismatch.
            if (VaultCrypto.decrypt(blob, key).decodeToString() != "adytum") error("round trip differs")
            "AES-256-GCM, PBKDF2 600000, file version 2"
        }
        step("sync encryption") {
            val a = Crypto.newP256Key()
            val b = Crypto.newP256Key()
            // Only b's point passes through checkP256Point, so the step also fails if that check
            // rejects a freshly generated point.
            val shared1 = a.agree(Crypto.checkP256Point(b.publicPoint))
            val shared2 = b.agree(a.publicPoint)
            // contentEquals compares the bytes of the two secrets, not the array references.
            if (!shared1.contentEquals(shared2)) error("the two sides differ")
            "ECDH P-256"
        }
        // The Keychain helper, the Bluetooth helper and the back gesture, checked from
        // inside the packaged app.
        if (isMac()) {
            step("PIN and Touch ID") {
                // error returns Nothing, so the elvis both fails the step and leaves helper
                // non-null below.
                val helper = KeyHelper.helper() ?: error("adytum-keys is not in the app")
                val proc = ProcessBuilder(helper.path).redirectErrorStream(true).start()
                // waitFor returns false on timeout, so exitValue is read only after the process
                // has ended.
                if (!proc.waitFor(10, TimeUnit.SECONDS)) error("no answer")
                // Started with no arguments, the helper must exit with 2, and any other code, 0
                // included, fails the step.
                if (proc.exitValue() != 2) error("exit ${proc.exitValue()}")
                // A null biometricState still passes and is only reported as not set up.
                val biometrics = KeyHelper(helper, "self-test").biometricState() != null
                "Keychain helper runs; Touch ID ${if (biometrics) "set up" else "not set up"}"
            }
            step("sync helper") {
                if (helperFile() == null) error("adytum-ble is not in the app")
                "Bluetooth helper in the app"
            }
            step("back gesture") {
                if (!BackKeys.hearsSwipes()) error("com.apple.eawt.event is not open to the app")
                "swipe back heard"
            }
        }
        // The Windows side: the helper, Windows Hello, the app container and the data folder.
        if (isWindows()) {
            step("PIN") {
                val helper = KeyHelper.helper() ?: error("adytum-helper.exe is not in the app")
                // With only KeyHelper.COMMAND appended, exit code 2 is again expected, allowing 30
                // seconds here rather than 10.
                val process = ProcessBuilder(listOf(helper.path) + KeyHelper.COMMAND)
                    .redirectErrorStream(true)
                    .start()
                if (!process.waitFor(30, TimeUnit.SECONDS)) error("no answer")
                if (process.exitValue() != 2) error("exit ${process.exitValue()}")
                "helper runs"
            }
            step("Windows Hello") {
                val helper = KeyHelper.helper() ?: error("adytum-helper.exe is not in the app")
                val process = ProcessBuilder(listOf(helper.path) + KeyHelper.COMMAND + "biometrics")
                    .redirectErrorStream(true)
                    .start()
                // The helper gets no input.
                process.outputStream.close()
                if (!process.waitFor(30, TimeUnit.SECONDS)) error("no answer")
                // Output is read after the process ends, trimmed and stripped of blank lines. For
                // the lines no and not enrolled the detail becomes not enrolled, while a lone no
                // leaves an empty detail and still passes.
                val lines = process.inputStream.readBytes().decodeToString().lines().map(String::trim).filter(String::isNotEmpty)
                // Unlike the PIN step, this one needs exit code 0, and it puts the helper's lines
                // in the failure message.
                if (process.exitValue() != 0) error("exit ${process.exitValue()}: ${lines.joinToString("; ")}")
                // Any line starting with "yes" means set up; otherwise report what the
                // helper said, apart from a bare "no".
                if (lines.any { it.startsWith("yes") }) "set up, with a face or finger"
                else lines.filterNot { it == "no" }.joinToString("; ")
            }
            step("app container") {
                // A container that does not block the network is reported, not failed.
                if (WindowsContainer.blocksNetwork()) "yes, without network" else "no, so About doesn't claim it"
            }
            step("data folder") {
                // The same four inputs are passed on Windows and Linux, and the step only reports
                // the resulting path.
                DataDirectory.defaultDir(
                    System.getProperty("os.name").orEmpty(),
                    System.getProperty("user.home"),
                    System::getenv,
                    DevTest.allowed(),
                ).toString()
            }
        }
        if (isLinux()) {
            step("session bus") {
                // No session bus is a real outcome on Linux: no PIN is offered, and the
                // theme is read as light.
                if (LinuxBus.session() != null) "connected" else "none here: no PIN, and the theme light"
            }
            step("keyring") {
                // Absent a session bus or a Secret Service, a PIN is not offered.
                val bus = LinuxBus.session()
                // The && makes available be asked only when a bus exists, and either answer
                // passes.
                if (bus != null && LinuxBus.available(bus, SecretServiceKeys.SECRETS)) "Secret Service there: PIN offered"
                else "no Secret Service: the master password only"
            }
            step("data folder") {
                DataDirectory.defaultDir(
                    System.getProperty("os.name").orEmpty(),
                    System.getProperty("user.home"),
                    System::getenv,
                    DevTest.allowed(),
                ).toString()
            }
            step("Bluetooth") {
                // Whatever describe returns becomes the detail, so only a throw fails this step.
                LinuxBluetooth.describe()
            }
            step("icon by the clock") {
                // Without a panel to show the icon, closing the window quits.
                if (LinuxTray.available(LinuxBus.session())) "a panel shows it" else "no panel shows it: closing the window quits"
            }
            step("window class") {
                // Setting the window class needs sun.awt.X11 open to the app.
                if (LinuxWindowClass.settable()) "adytum-vault" else "Java's own: sun.awt.X11 isn't open to the app"
            }
            // Wait up to two seconds for the desktop theme's first value before the
            // system theme is reported.
            LinuxTheme.desktop.awaitFirst(2_000)
        }
        // This step runs on every platform, and on Linux only after the theme wait above.
        step("system theme") {
            "${systemThemeNow().name.lowercase()}, followed while the app runs"
        }
        // Rendered off screen rather than in a window. A PNG of 20000 bytes or less is
        // taken as an empty screen.
        step("first screen") {
            // nanoTime keeps the name distinct between runs. The folder is never created here, so
            // its existing later means something wrote into it.
            val nowhere = File(System.getProperty("java.io.tmpdir"), "adytum-self-test-${System.nanoTime()}")
            // Settings and the vault file both point inside that folder, so a write by either one
            // trips the check below.
            val settings = FileSettings(File(nowhere, FileSettings.FILE_NAME))
            val clipboard =
                DesktopClipboard(
                    { null },
                    CoroutineScope(Dispatchers.Default),
                )
            val platform = DesktopPlatform(
                settings,
                clipboard,
                AppLocale(settings, Locale.getDefault()),
                object : FileChooser {
                    // Both chooser methods return null, so no save or open dialog can appear
                    // during the render.
                    override fun save(suggestedName: String): File? = null

                    override fun open(): File? = null
                },
            )
            val repository = JsonFileVaultRepository(File(nowhere, "vault.enc"))
            val scene =
                onUiThread {
                    // The scene is built on the event thread with Dispatchers.Main. At 920 by 1600
                    // pixels and density 2, the app lays out in 460 by 800 dp.
                    ImageComposeScene(
                        width = 920,
                        height = 1600,
                        density = Density(2f),
                        coroutineContext = Dispatchers.Main,
                    ) { AppContent(platform, repository, AppLifecycle(), 0.dp) }
                }
            try {
                // png stays empty if encodeToData returns null, which the size check then fails.
                // Frame n is rendered at n times 50,000,000 ns, so the last of 41 frames falls at
                // 2,000,000,000 ns, two seconds of scene time.
                var png = ByteArray(0)
                // Renders 41 frames, 50 ms apart, and keeps the last one.
                repeat(41) { n ->
                    png = onUiThread { scene.render(n * 50_000_000L).encodeToData(EncodedImageFormat.PNG)?.bytes ?: ByteArray(0) }
                }
                // The PNG is printed before the size check, so an empty-looking screen can still
                // be inspected.
                if (shot) println("png:" + Base64.getEncoder().encodeToString(png))
                // The size is reported in whole KB by integer division, so 150000 bytes reports
                // 146.
                if (png.size <= 20_000) error("the screen looks empty (${png.size} bytes)")
                // Rendering must not write anything into the test folder.
                if (nowhere.exists()) error("something was written")
                "rendered, ${png.size / 1024} KB, ${Locale.getDefault().toLanguageTag()}"
            } finally {
                // Closing in finally, on the event thread, releases the scene even when a check
                // above fails the step.
                onUiThread { scene.close() }
            }
        }
        // The summary carries the count, so two failed steps give self-test FAILED (2).
        val line = if (failures == 0) "self-test passed" else "self-test FAILED ($failures)"
        println(line)
        return if (failures == 0) 0 else 1
    }
}
