package com.syrenex.desktop

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Whether this app runs inside a Windows AppContainer that blocks the
 * network. The key helper is asked, and answers "yes" if so.
 */
internal object WindowsContainer {
    /**
     * Runs the key helper's container command and returns true only when it exits with 0 within 30
     * seconds and prints exactly yes. No helper, a timeout, another exit code, other output or any
     * exception all count as false.
     */
    fun blocksNetwork(helper: File? = KeyHelper.helper()): Boolean {
        if (helper == null) return false
        return try {
            val process = ProcessBuilder(helper.path, "container")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            // Closing stdin at once means the helper sees end of input instead of waiting for it.
            process.outputStream.close()
            val finished = process.waitFor(30, TimeUnit.SECONDS)
            if (!finished) {
                process.destroy()
                false
            } else {
                process.exitValue() == 0 &&
                    process.inputStream.readBytes().decodeToString().trim() == "yes"
            }
        } catch (e: Exception) {
            false
        }
    }
}
