/*
 * Makes one process the main app instance by holding an exclusive lock on a file in the data
 * folder, and lets later launches nudge it. claim opens the file and tries the lock. The winner
 * keeps the channel and lock alive inside the returned instance, along with a watch service on the
 * folder. A loser closes its channel and may write the show file. The winner then calls listen,
 * whose daemon thread turns a create or modify of the show file into an onShow call on the AWT
 * thread.
 */
package com.syrenex.desktop

import java.awt.EventQueue
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchService
import kotlin.concurrent.thread

/**
 * Single-instance guard: a lock file in the data folder. The process that
 * gets the lock is the main one; a later launch sees that one is already
 * running and, unless told to stay quiet, writes a trigger file that the
 * main one watches in order to show itself.
 *
 * It fails towards doing less: if the lock file can't be opened or locked,
 * the result is [Claim.Unknown] rather than a guess.
 */
internal class OneInstance private constructor(
    @Suppress("unused") private val channel: FileChannel,
    // Held for the whole run: the OS releases it on close or crash.
    @Suppress("unused") private val lock: FileLock,
    private val watcher: WatchService?,
) {
    /** Watches for a second launch that asked to show the window. */
    fun listen(onShow: () -> Unit) {
        // When claim failed to set up a watch service, listening is skipped with no error.
        val ws = watcher ?: return
        // The watcher blocks, so it sits on its own daemon thread.
        thread(isDaemon = true, name = "one instance") {
            while (true) {
                val key = try {
                    // take blocks until some file in the data folder is created or modified.
                    // Interrupting the thread or closing the service ends it.
                    ws.take()
                } catch (e: InterruptedException) {
                    return@thread
                } catch (e: ClosedWatchServiceException) {
                    return@thread
                }
                for (event in key.pollEvents()) {
                    // Only the file name is compared; events for the lock file or other files are
                    // ignored, and the show file's contents are never read.
                    val name = (event.context() as? Path)?.fileName?.toString()
                    if (name == SHOW_FILE) {
                        // The UI is touched from the AWT event thread, not from this one.
                        EventQueue.invokeLater { onShow() }
                        // One onShow per batch is enough, even when a single write delivers both a
                        // create and a modify.
                        break
                    }
                }
                // reset re-arms the key; false means the folder can no longer be watched, so the
                // thread exits.
                if (!key.reset()) return@thread
            }
        }
    }

    /** The result of taking the instance lock. */
    sealed interface Claim {
        /** This process holds the lock. */
        class Held(val instance: OneInstance) : Claim

        /** Another instance already runs. */
        data object Running : Claim

        /** The lock file couldn't be opened or locked. */
        data object Unknown : Claim
    }

    companion object {
        const val LOCK_FILE = "instance.lock"
        const val SHOW_FILE = "instance.show"

        /**
         * The winning instance is stored here, so it stays reachable after the caller drops the
         * Claim.
         */
        @Volatile private var held: OneInstance? = null

        /**
         * Tries to take the instance lock in [dataDir]. When another instance
         * holds it and [quiet] is false, that instance is asked to show itself.
         */
        fun claim(dataDir: File, quiet: Boolean): Claim {
            val channel = try {
                // Mode "rw" creates the lock file if it is missing. A missing or unwritable data
                // folder throws here and ends as Unknown.
                RandomAccessFile(File(dataDir, LOCK_FILE), "rw").channel
            } catch (e: IOException) {
                // We couldn't tell.
                return Claim.Unknown
            }

            val lock = try {
                // tryLock returns null at once when another process holds the lock, instead of
                // waiting for it.
                channel.tryLock()
            } catch (e: OverlappingFileLockException) {
                // Already locked within this JVM: treated as held elsewhere.
                null
            } catch (e: IOException) {
                // Couldn't lock (read-only volume, NFS without locking, etc.).
                channel.close()
                return Claim.Unknown
            }

            if (lock == null) {
                // This process won't keep the lock, so its channel is closed before reporting
                // Running.
                channel.close()
                // Writing, even over an existing show file, gives the main instance a create or
                // modify event to react to.
                if (!quiet) {
                    // Data dir could be read-only etc: a missed signal is ignored.
                    runCatching { File(dataDir, SHOW_FILE).writeText(System.currentTimeMillis().toString()) }
                }
                return Claim.Running
            }

            // A failed watch service doesn't give up the lock: the instance is still held, just
            // unable to receive show requests.
            val ws = runCatching {
                FileSystems.getDefault().newWatchService().also {
                    dataDir.toPath().register(
                        it,
                        StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_MODIFY,
                    )
                }
            }.getOrNull()

            return Claim.Held(
                OneInstance(channel, lock, ws).also { held = it },
            )
        }

    }
}
