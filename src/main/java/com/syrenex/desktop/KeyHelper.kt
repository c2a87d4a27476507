/*
 * Drives an external key helper process so device keys can be created, fetched, deleted and used
 * behind a biometric prompt. Every public method goes through answer, which starts the helper with
 * the verb and its arguments, waits for it to exit and returns its trimmed stdout, or null. Key
 * answers are then Base64-decoded, and touch answers are split into a key and a signature. The
 * companion picks the platform arguments, finds the packaged helper and derives the service name.
 */
package com.syrenex.desktop

import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit

/** Runs the native key helper ([helper]) for the keychain [service] and decodes its answers. Verbs: new,
 * get, delete (service, name); biometrics (no arguments); touch-new, touch-get (service, name, reason,
 * cancel). Keys and signatures come back Base64-encoded. */
class KeyHelper(private val helper: File, private val service: String) : DeviceKeys {
    /**
     * Null covers both a failed helper run and output that is not valid Base64.
     */
    override fun newKey(name: String): ByteArray? = answer("new", service, name)?.let(::decode)
    override fun key(name: String): ByteArray? = answer("get", service, name)?.let(::decode)
    /**
     * The answer is discarded, so a failed delete goes unnoticed by the caller.
     */
    override fun delete(name: String) {
        answer("delete", service, name)
    }

    override fun biometricState(): ByteArray? {
        val answer = answer("biometrics") ?: return null
        val parts = answer.split(' ')
        // Only a first word of exactly "yes" yields data: "no" gives null, and "yes" with no
        // second word decodes the empty string.
        return if (parts[0] == "yes") decode(parts.getOrElse(1) { "" }) else null
    }

    override fun touchNewKey(name: String, reason: String, cancel: String): Touched? =
        answer("touch-new", service, name, reason, cancel)?.let(::touched)

    override fun touchKey(name: String, reason: String, cancel: String): Touched? =
        answer("touch-get", service, name, reason, cancel)?.let(::touched)

    /** The helper answers a key plus its signature, space-joined: the shape touchNewKey / touchKey owe. */
    private fun touched(answer: String): Touched? {
        val parts = answer.split(' ')
        // The answer must be exactly two space-separated words: a missing signature or an extra
        // trailing word gives null.
        if (parts.size != 2) return null
        val key = decode(parts[0]) ?: return null
        val signature = decode(parts[1]) ?: return null
        return Touched(key, signature)
    }

    /**
     * runCatching turns the decoder's exception on malformed input into null instead of throwing.
     */
    private fun decode(text: String): ByteArray? = runCatching { Base64.getDecoder().decode(text) }.getOrNull()

    /** Runs the helper with [args] and returns its output without trailing line breaks. Null on a nonzero
     * exit, after two minutes without an exit, or on any other failure. */
    private fun answer(vararg args: String): String? = try {
        // The argument order is helper path, COMMAND, verb, then the verb's arguments. The
        // helper's stderr goes straight to this process's stderr.
        val process = ProcessBuilder(listOf(helper.path) + COMMAND + args).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        process.outputStream.close() // the helper gets no input: close stdin so it sees EOF
        // On a timeout the process is destroyed and null is returned without reading any output.
        if (!process.waitFor(2, TimeUnit.MINUTES)) {
            process.destroy()
            null
        } else if (process.exitValue() != 0) {
            null
        } else {
            // Only trailing CR and LF are stripped, so "k s\r\n" becomes "k s" and the inner space
            // is kept for splitting.
            process.inputStream.readBytes().decodeToString().trimEnd('\n', '\r')
        }
    } catch (e: Exception) {
        // This also covers a helper that cannot be started and an interrupted wait.
        null
    }

    companion object {
        /** Arguments placed between the helper path and the verb: the Windows helper takes its key verbs
         * under `keys`. */
        internal val COMMAND =
            if (isWindows()) listOf("keys")
            else emptyList()

        /** A packaged build ships its helper next to the launcher; null when it is missing or not
         * executable. */
        fun helper(): File? {
            // The property is absent outside a packaged launcher, which gives null.
            val dir = System.getProperty("jpackage.app-path")?.let { File(it).parentFile } ?: return null
            return dir.resolve(if (isWindows()) "adytum-helper.exe" else "adytum-keys").takeIf(File::canExecute)
        }

        /** The keychain service name: the sandbox container's id when [home] lies inside one, otherwise
         * the channel's bundle id, with ".quick-unlock" appended. */
        fun serviceFor(home: String, dev: Boolean = DevTest.allowed()): String {
            // Example: the home "/Users/u/Library/Containers/abc/Data" gives "abc.quick-unlock",
            // and any other home gives "com.syrenex.quick-unlock" (or the dev id).
            val container = Regex("/Library/Containers/([^/]+)/Data").find(home)?.groupValues?.get(1)
            return (container ?: if (dev) "com.syrenex.dev" else "com.syrenex") + ".quick-unlock"
        }
    }
}
