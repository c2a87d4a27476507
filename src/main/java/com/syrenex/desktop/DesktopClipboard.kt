/*
 * Copies text to the AWT system clipboard, optionally with platform marker flavors, and schedules
 * a delayed clear on the given coroutine scope. Each copy installs a fresh Owner whose flag flips
 * when another program takes the clipboard, and the scheduled job checks that flag before wiping.
 * At most one pending clear exists, because every successful copy and every manual clear cancels
 * the previous job. Marker lists are built once in the companion, which registers their native
 * formats with the default SystemFlavorMap before any copy uses them.
 */
package com.syrenex.desktop

import java.awt.Image
import java.awt.datatransfer.Clipboard as AwtClipboard
import java.awt.datatransfer.ClipboardOwner
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.SystemFlavorMap
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Desktop clipboard helper. "Sensitive" copies carry native markers asking
 * clipboard managers not to keep the content, copies can clear themselves after
 * a configured number of seconds, and the delayed clear leaves content alone
 * once we no longer own the clipboard.
 */
class DesktopClipboard(
    private val clipboard: () -> AwtClipboard?,
    private val scope: CoroutineScope,
) {
    /**
     * Cancelled by each successful copy and by clear, so only the newest timer can fire.
     */
    private var pendingClear: Job? = null

    fun copy(value: String, sensitive: Boolean, autoClearSeconds: Int): Boolean {
        // A supplier that throws or returns null makes the copy return false before anything is
        // written.
        val target = runCatching { clipboard() }.getOrNull() ?: return false
        val claim = Owner()
        return try {
            try {
                target.setContents(
                    ClipText(value, if (sensitive) SENSITIVE_MARKERS else emptyList()),
                    claim,
                )
            } catch (e: IllegalStateException) {
                // AWT raises IllegalStateException when the clipboard is unavailable. Rethrowing
                // it skips the plain-text retry and reaches the outer catch, so copy returns
                // false.
                throw e

            } catch (_: Exception) {
                // Any other failure is retried as plain text with the same owner, so the copy
                // still succeeds but carries no markers.
                target.setContents(ClipText(value, emptyList()), claim)
            }
            pendingClear?.cancel()
            // Zero or negative seconds schedules nothing, though the earlier timer was still
            // cancelled. For example, 30 gives a delay of 30000 ms.
            if (autoClearSeconds > 0) {
                pendingClear = scope.launch {
                    delay(autoClearSeconds * 1000L)
                    // The same Owner is passed so the check reflects whether this particular copy
                    // still holds the clipboard.
                    clearIfStillOurs(target, claim)
                }
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    fun image(): BufferedImage? {
        val target = runCatching { clipboard() }.getOrNull() ?: return null
        return try {
            // Returns null when no image is offered. Errors from getData are caught below and also
            // give null.
            if (!target.isDataFlavorAvailable(DataFlavor.imageFlavor)) return null
            val image = target.getData(DataFlavor.imageFlavor) as? Image ?: return null
            // Any other Image is redrawn into a new ARGB buffer of the same width and height.
            image as? BufferedImage ?: BufferedImage(
                image.getWidth(null),
                image.getHeight(null),
                BufferedImage.TYPE_INT_ARGB,
            ).also {
                val graphics = it.createGraphics()
                graphics.drawImage(image, 0, 0, null)
                graphics.dispose()
            }
        } catch (_: Exception) {
            null
        }
    }

    fun clear() {
        try {
            // Unlike the delayed clear, this wipes the clipboard even when another program owns
            // it.
            clipboard()?.setContents(Empty, null)
        } catch (_: Exception) {
            // ignore - clear is best-effort
        }
        // Cancelled after the wipe so a pending timer cannot fire later.
        pendingClear?.cancel()
    }

    /**
     * Clears the clipboard only while we still own its contents.
     */
    private fun clearIfStillOurs(target: AwtClipboard, ours: Owner) {
        try {
            target.isDataFlavorAvailable(DataFlavor.stringFlavor)
            // Stays true until lostOwnership has been called for this copy's owner.
            if (ours.owns) {
                target.setContents(Empty, null)
            }
        } catch (_: Exception) {
            // Best effort only.
        }
    }

    /**
     * Created once per copy. The flag starts true, turns false once, and is never reset.
     */
    private class Owner : ClipboardOwner {
        /**
         * The ownership callback and the coroutine reading the flag may run on different threads.
         */
        @Volatile
        var owns: Boolean = true

        override fun lostOwnership(clipboard: AwtClipboard?, contents: Transferable?) {
            owns = false
        }
    }

    /**
     * Plain text plus, for sensitive copies, the native marker flavors.
     */
    class ClipText(
        private val text: String,
        private val markers: List<Marker>,
    ) : Transferable {

        /**
         * The string flavor comes first, followed by one flavor per marker in list order.
         */
        private val flavors =
            listOf(DataFlavor.stringFlavor) + markers.map { it.flavor }

        override fun getTransferDataFlavors(): Array<DataFlavor> = flavors.toTypedArray()

        override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavors.any { it == flavor }

        override fun getTransferData(flavor: DataFlavor): Any = when (flavor) {
            DataFlavor.stringFlavor -> text
            else -> {
                val marker = markers.find { it.flavor == flavor }
                    ?: throw UnsupportedFlavorException(flavor)
                // Each request gets a new stream over the marker bytes, matching the InputStream
                // class declared by nativeFlavor.
                ByteArrayInputStream(marker.bytes)
            }
        }
    }

    class Marker(val flavor: DataFlavor, val bytes: ByteArray)

    /**
     * Offers no flavors, so setting it as contents leaves nothing readable on the clipboard.
     */
    private object Empty : Transferable {
        override fun getTransferDataFlavors(): Array<DataFlavor> = emptyArray()

        override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = false

        override fun getTransferData(flavor: DataFlavor): Any =
            throw UnsupportedFlavorException(flavor)
    }

    companion object {
        /**
         * Evaluated once when the companion initialises. On an unrecognised OS, sensitive copies
         * carry no markers and behave as plain text.
         */
        val SENSITIVE_MARKERS: List<Marker> = when {
            isMac() -> macMarkers()
            isWindows() -> windowsMarkers()
            isLinux() -> linuxMarkers()
            else -> emptyList()
        }

        /** macOS concealed-type pasteboard marker. */
        fun macMarkers(): List<Marker> = runCatching {
            // If building or registering the flavor throws, runCatching yields an empty list
            // instead of failing initialisation.
            listOf(
                Marker(
                    nativeFlavor(
                        mimeType = "application/x-nspasteboard-concealed",
                        nativeToken = "org.nspasteboard.ConcealedType",
                    ),
                    ByteArray(0),
                ),
            )
        }.getOrDefault(emptyList())

        /** Windows markers for clipboard monitors, clipboard history and cloud clipboard. */
        fun windowsMarkers(): List<Marker> = runCatching {
            val dword = ByteArray(4) // equals to DWORD 0
            // All three markers share one array, and each request wraps it in its own stream.
            listOf(
                Marker(
                    nativeFlavor(
                        mimeType = "application/x-windows-exclude-from-monitor",
                        nativeToken = "ExcludeClipboardContentFromMonitorProcessing",
                    ),
                    dword,
                ),
                Marker(
                    nativeFlavor(
                        mimeType = "application/x-windows-history",
                        nativeToken = "CanIncludeInClipboardHistory",
                    ),
                    dword,
                ),
                Marker(
                    nativeFlavor(
                        mimeType = "application/x-windows-cloud",
                        nativeToken = "CanUploadToCloudClipboard",
                    ),
                    dword,
                ),
            )
        }.getOrDefault(emptyList())

        /** KDE password manager hint. */
        fun linuxMarkers(): List<Marker> = runCatching {
            listOf(
                Marker(
                    nativeFlavor(
                        mimeType = "application/x-kde-password-manager-hint",
                        nativeToken = "x-kde-passwordManagerHint",
                    ),
                    "secret".encodeToByteArray(),
                ),
            )
        }.getOrDefault(emptyList())

        /** Creates a java.io.InputStream flavor and maps it to the native
         * format [nativeToken].
         */
        private fun nativeFlavor(mimeType: String, nativeToken: String): DataFlavor {
            // The class parameter sets the flavor's representation class to InputStream. The
            // flavor is then mapped to the native format name with no encoding.
            val flavor = DataFlavor("$mimeType;class=java.io.InputStream")
            (SystemFlavorMap.getDefaultFlavorMap() as SystemFlavorMap)
                .addUnencodedNativeForFlavor(flavor, nativeToken)
            return flavor
        }
    }
}
