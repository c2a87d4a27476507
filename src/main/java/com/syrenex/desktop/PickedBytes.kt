/*
 * Wraps bytes already in memory as a PickedFile. Every read returns the same array, and any write
 * throws IOException.
 */
package com.syrenex.desktop

import com.syrenex.PickedFile

import java.io.IOException

/** A [PickedFile] already read into memory: no handle to stream from, and read-only. */
internal class PickedBytes(private val bytes: ByteArray) : PickedFile {
    override fun readBytes(): ByteArray = bytes

    override fun write(bytes: ByteArray): Unit =
        throw IOException("picked for reading")
}
