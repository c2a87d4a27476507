/*
 * Wraps a local File as a PickedFile: open streams it, readBytes loads it whole, and write
 * replaces its contents.
 */
package com.syrenex.desktop

import com.syrenex.PickedFile
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

/** A picked file backed by a file on the local file system. */
class LocalFile(private val file: File) : PickedFile {
    override fun write(bytes: ByteArray) {
        FileOutputStream(file).use {
            it.write(bytes)
            // Forces the bytes to storage before the stream closes.
            it.fd.sync()
        }
    }

    override fun open(): InputStream = FileInputStream(file)

    override fun readBytes(): ByteArray = file.readBytes()
}
