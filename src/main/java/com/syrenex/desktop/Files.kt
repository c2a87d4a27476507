/*
 * File and process helpers: one bounds how long a child process may run, and the other replaces a
 * file's contents with owner-only permissions through a synced temporary file and an atomic
 * rename.
 */
package com.syrenex.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.TimeUnit

/** Waits up to ten seconds for [process] to exit, then destroys it. */
@Throws(InterruptedException::class)
internal fun finish(process: Process) {
    if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroy()
}

/** Writes [bytes] to [file] owner-only, through a temporary file moved into place. */
fun writePrivately(file: File, bytes: ByteArray) {
    file.parentFile?.mkdirs()
    val temp = File(file.parentFile, "${file.name}.tmp")
    temp.delete()
    // Creating with rw------- throws on non-POSIX file systems such as Windows; the failure is
    // swallowed, and outputStream then creates the file with default permissions.
    runCatching {
        Files.createFile(
            temp.toPath(),
            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")),
        )
    }
    // sync to disk first, then move into place, so the file is never left half-written
    temp.outputStream().use {
        it.write(bytes)
        it.flush()
        it.fd.sync()
    }
    Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
}
