/*
 * Runs the external helper binary as a file picker and reads its one-line stdout answer: either
 * cancelled, or picked with a payload. Open gets the file's bytes Base64-encoded on that same
 * line. Save leaves the process running and hands its stream on for the exchange that follows.
 */
package com.syrenex.desktop

import com.syrenex.PickedFile
import java.io.File
import java.io.IOException
import java.util.Base64

/** File pickers run by the [helper] process, as `pick open` and `pick save`. */
class HelperPickers(private val helper: File, val owner: () -> Long?) {
    fun open(owner: Long): PickedFile? {
        val process = start("open", owner.toString())
        val answer = process.inputStream.bufferedReader().use { it.readLine() }
        finish(process)
        return when {
            answer == "cancelled" -> null
            // Any other answer, including end of stream, is an error naming the line or, failing
            // that, the exit code.
            answer != null && answer.startsWith("picked ") ->
                PickedBytes(Base64.getDecoder().decode(answer.removePrefix("picked ")))
            else -> throw IOException("no picker (${answer ?: "exit ${process.runCatching { exitValue() }.getOrNull()}"})")
        }
    }

    fun save(owner: Long, suggestedName: String): PickedFile? {
        val process = start("save", owner.toString(), suggestedName)
        val reader = process.inputStream.bufferedReader()
        return when (val line = reader.readLine()) {
            "picked" -> ChosenFile(process, reader)
            "cancelled" -> {
                finish(process)
                null
            }
            else -> {
                process.destroy()
                throw IOException("no picker (${line ?: "no answer"})")
            }
        }
    }

    private fun start(vararg args: String): Process =
        ProcessBuilder(listOf(helper.path, "pick") + args)
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
}
