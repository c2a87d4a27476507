/*
 * Runs a helper program as a child process and trades framed binary messages with it, acting as
 * the BleHelper the sync code uses. The starter builds the command line and spawns the process.
 * The constructor starts a daemon reader thread that passes each incoming frame to onMessage and
 * calls onEnd when output stops. command sends frames from any thread, and close ends stdin before
 * the process is waited on or killed.
 */
package com.syrenex.desktop

import com.syrenex.sync.BleHelper
import com.syrenex.sync.BleHelperStarter
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Talks to the helper process over stdin/stdout: every message is one type byte, a four-byte
 * length, and its payload.
 */
class ProcessBleHelper private constructor(
    private val process: Process,
    onMessage: (Int, ByteArray) -> Unit,
    onEnd: () -> Unit,
) : BleHelper {
    /**
     * Buffered, so each frame is built in memory and sent only by the flush in command.
     */
    private val toHelper = DataOutputStream(BufferedOutputStream(process.outputStream))

    init {
        thread(isDaemon = true, name = "adytum-ble") {
            val input = DataInputStream(BufferedInputStream(process.inputStream))
            try {
                while (true) {
                    val type = input.readUnsignedByte()
                    // The big-endian length sizes the buffer and readFully fills it completely;
                    // for example, type 2 with length 3 reads exactly three payload bytes.
                    val payload = ByteArray(input.readInt()).also(input::readFully)
                    onMessage(type, payload)
                }
            } catch (_: Exception) {
                // The read fails once the helper's output ends.
            } finally {
                // Runs once whether the stream ended or onMessage threw, because the catch also
                // takes exceptions from the callback.
                onEnd()
            }
        }
    }

    override fun command(type: Int, payload: ByteArray) {
        // The lock keeps a frame's byte, length and payload together when several threads send at
        // once.
        synchronized(toHelper) {
            toHelper.writeByte(type)
            toHelper.writeInt(payload.size)
            toHelper.write(payload)
            toHelper.flush()
        }
    }

    override val alive: Boolean get() = process.isAlive

    override fun close() {
        runCatching { process.outputStream.close() }
        // Closing stdin lets the helper exit by itself; it is destroyed only if still running
        // after two seconds.
        if (!process.waitFor(2, TimeUnit.SECONDS)) process.destroy()
    }

    companion object {
        // Arguments placed between the helper program and its own flags; empty off Windows.
        internal val COMMAND: List<String> =
            if (isWindows()) listOf("ble") else emptyList()

        /** A starter that spawns this helper program. */
        fun starter(file: File): BleHelperStarter = object : BleHelperStarter {
            override val defaultName: String = if (isWindows()) "PC" else "Mac"
            override val takesNotes: Boolean = isWindows()

            override fun start(
                notes: Boolean,
                watcher: Boolean,
                onMessage: (Int, ByteArray) -> Unit,
                onEnd: () -> Unit,
            ): BleHelper {
                val command =
                    buildList {
                        add(file.path)
                        addAll(COMMAND)
                        // --notes is added only on Windows, the one platform where takesNotes is
                        // true.
                        if (isWindows() && notes) add("--notes")
                    }
                val process =
                    ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start()
                return ProcessBleHelper(process, onMessage, onEnd)
            }
        }
    }
}

/**
 * Locates the executable helper beside the packaged app's launcher, or returns null outside a
 * package or when missing.
 */
fun helperFile(): File? {
    val app = System.getProperty("jpackage.app-path") ?: return null
    val here = File(app).parentFile
    return here?.resolve(if (isWindows()) "adytum-helper.exe" else "adytum-ble")
        ?.takeIf { it.canExecute() }
}
