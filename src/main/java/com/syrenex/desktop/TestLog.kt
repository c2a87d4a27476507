/*
 * Logs each line, prefixed with the time of day to the millisecond, to the console and to a file.
 * A failed file write is ignored.
 */
package com.syrenex.desktop

import java.io.File
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/** Writes a timestamped line to stdout and appends it to [file]. */
class TestLog(private val file: File) {
    private val time = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
    operator fun invoke(line: String) {
        val stamped = "${LocalTime.now().format(time)} $line"
        println(stamped)
        runCatching { file.appendText("$stamped\n") }
    }
}
