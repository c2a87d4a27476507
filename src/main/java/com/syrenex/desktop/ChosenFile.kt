/*
 * The file a helper save picker chose. The helper process stays running after it answered
 * "picked": writing hands it the bytes, Base64-encoded on one line of its input, and it answers
 * "saved" once they are on disk, the same one-line exchange its open picker uses.
 */
package com.syrenex.desktop

import com.syrenex.PickedFile
import java.io.BufferedReader
import java.io.IOException
import java.util.Base64

/** A save target held by the helper [process], whose answers come through [reader]. */
internal class ChosenFile(
    private val process: Process,
    private val reader: BufferedReader,
) : PickedFile {
    /** Only written to: the helper hands out no path to read from. */
    override fun readBytes(): ByteArray = throw IOException("picked for writing")

    /** Hands [bytes] to the helper and waits for it to say they are saved. */
    override fun write(bytes: ByteArray) {
        try {
            process.outputStream.bufferedWriter().use {
                it.write(Base64.getEncoder().encodeToString(bytes))
                it.newLine()
            }
            val answer = reader.readLine()
            if (answer != "saved") throw IOException("not saved (${answer ?: "no answer"})")
        } finally {
            reader.close()
            finish(process)
        }
    }
}
