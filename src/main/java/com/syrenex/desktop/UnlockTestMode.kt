/*
 * Runs one unlock self-test per call against the app's real data directory, and reports the
 * outcome both as a line in a log file and as an exit code. run refuses to start outside the dev
 * setting, then passes the arguments to command. command builds the device keys, settings,
 * quick-unlock and vault objects, then dispatches on the first argument. Each branch cleans up
 * after itself by relocking the vault or deleting its test key, so repeated runs start from the
 * same state. Exit codes are 0 for a pass, 1 for a failed check or any thrown error, and 2 for a
 * refused run or an unknown command.
 */
package com.syrenex.desktop

import com.syrenex.JsonFileVaultRepository
import com.syrenex.VaultSession
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

/**
 * Tests the unlock doors on this machine, run from the dev app with its
 * own data. [run] gets the whole command line starting at the command,
 * and writes its lines to the test log in the data directory.
 */
object UnlockTestMode {
    private const val LOG_FILE = "unlock-test.log"

    // Key name the touch tests make and delete.
    private const val TEST_KEY = "touch-test"

    /**
     * Returns the exit code described above; the command is args[0] and its parameters follow it.
     */
    fun run(args: List<String>): Int {
        // Headless, so nothing in the test opens or needs a display.
        System.setProperty("java.awt.headless", "true")
        // Allowed inside the dev container, or on Windows or Linux when DevTest.allowed() agrees;
        // anything else stops here with code 2 before any data is touched.
        if (!DevTest.inDevContainer() &&
            !((isWindows() || isLinux()) && DevTest.allowed())
        ) {
            println("unlock test: only in the dev app")
            return 2
        }

        val dir = DataDirectory.resolve()
        val log = TestLog(File(dir, LOG_FILE))
        // The first argument is the command:
        //   pin-on     turn the PIN on (reads the password from standard input)
        //   touch-id   say whether biometric unlock is set up
        //   pin        open the vault with the PIN
        //   touch-key  make a key and ask for it again
        //   keychain   keep a key, read it back and delete it
        log("=== ${args.firstOrNull() ?: ""}")
        // Every failure, including the error() calls inside command, is caught here, logged with
        // its message and mapped to 1.
        return try {
            command(args, dir, log)
        } catch (t: Throwable) {
            log("error: $t")
            1
        }
    }

    private fun command(args: List<String>, dir: File, log: TestLog): Int {
        // Built before the command is read, so every command, even touch-id, fails with an error
        // when device keys or PIN unlock are unavailable.
        val keys = deviceKeys()
            ?: error("no keys here: the key helper is not in the app, or Linux has no keyring")
        val settings = FileSettings(File(dir, FileSettings.FILE_NAME))
        val quick = desktopQuickUnlock(dir, settings)
            ?: error("no PIN unlock here")
        val vault = JsonFileVaultRepository(File(dir, "vault.enc"))

        when (args.firstOrNull()) {
            "pin-on" -> {
                // Unlock with the password, so there is a key to wrap with the PIN.
                val pin = args.getOrNull(1) ?: error("pin-on needs a PIN")
                // Only the first line of standard input is taken; end of input gives null and an
                // error.
                val password = System.`in`.bufferedReader().readLine()
                    ?: error("no password on standard input")
                if (!vault.unlock(password)) {
                    log("wrong password, or no vault")
                    return 1
                }
                // The finally relocks the vault even if wrapping the key or saving the setting
                // throws.
                try {
                    quick.enablePin(pin.toCharArray(), VaultSession.keyBytesOrNull() ?: error("no key"))
                    // Stores the PIN's length alongside the on flag.
                    runBlocking { settings.setPinEnabled(true, pin.length) }
                } finally {
                    vault.lock()
                }
                log("PIN " + (if (quick.hasPin()) "set" else "NOT set") + ", ${pin.length} digits")
                // Pass depends on hasPin afterwards, not on enablePin returning.
                return if (quick.hasPin()) 0 else 1
            }

            "touch-id" -> {
                log("biometric unlock " + (if (quick.biometricAvailable()) "set up" else "not set up") + " here")
                return 0
            }

            "pin" -> {
                // Ask for the key from the PIN, and open the vault with it.
                val pin = args.getOrNull(1) ?: error("pin needs a PIN")
                val key = quick.unwrapWithPin(pin.toCharArray())
                if (key == null) {
                    // first() reads the setting's current value once.
                    val on = runBlocking { settings.pinEnabled().first() }
                    log("PIN refused; PIN kept: ${quick.hasPin()}, on in Settings: $on")
                    return 1
                }
                if (!vault.unlockWithKey(key)) {
                    log("the PIN gave a key that doesn't open the vault")
                    return 1
                }
                // Counts are taken from this value, read before the vault is locked.
                val data = vault.vault.value
                vault.lock()
                log("opened with the PIN: logins ${data.logins.size}, cards ${data.cards.size}, IDs ${data.ids.size}, notes ${data.notes.size}")
                return 0
            }

            "touch-key" -> {
                // Make a key and ask for it again; it should come back the same.
                val made = keys.touchNewKey(TEST_KEY, "test a key", "Cancel")
                    ?: error("no key: not confirmed, or not set up")
                val again = keys.touchKey(TEST_KEY, "test a key", "Cancel")
                // Deleted before the comparison, so the key does not stay behind whatever the
                // result.
                keys.delete(TEST_KEY)
                // False when again is null, because made.key is never null and the nullable
                // contentEquals only matches when both sides are equal arrays or both are null.
                val same = again?.key.contentEquals(made.key)
                log(
                    "made ${made.key.size} B, asked again: " +
                        when {
                            again == null -> "no key"
                            same -> "the same"
                            else -> "ANOTHER key"
                        },
                )
                return if (same) 0 else 1
            }

            "keychain" -> {
                // Keep a key in the Keychain under its own name, and read it.
                val kept = keys.newKey("pin-test") ?: error("the Keychain kept nothing")
                val read = keys.key("pin-test")
                val same = read.contentEquals(kept)
                keys.delete("pin-test")
                // Passes only if a read after the delete finds nothing.
                val gone = keys.key("pin-test") == null
                log("kept ${kept.size} B, read back ${if (same) "the same" else "something else"}, deleted: $gone")
                return if (same && gone) 0 else 1
            }
        }
        log("unknown command")
        return 2
    }
}
