/*
 * Supplies the desktop JVM side of the shared Platform contract, mostly by handing work to
 * injected collaborators (settings, clipboard wrapper, locale picker, file chooser, optional
 * helper pickers) or to AWT's Desktop and ImageIO. Images from bytes or from the clipboard are
 * decoded and shrunk into a flat ARGB pixel array. Inside SecureCopy, Compose text copies are
 * routed through copyToClipboard, so the sensitive and auto-clear handling applies to them. File
 * save and open hand back remembered lambdas that call pick, which allows one dialog at a time
 * through the shared picking flag and reports every result on the AWT event thread.
 */
package com.syrenex.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.asAwtTransferable

import com.syrenex.Device
import com.syrenex.PickedFile
import com.syrenex.Platform
import com.syrenex.QuickUnlock
import com.syrenex.Reminders
import com.syrenex.VaultRepository
import com.syrenex.sync.SyncPlatform
import com.syrenex.totp.ArgbImage

import java.awt.Desktop
import java.awt.EventQueue
import java.awt.RenderingHints
import java.awt.datatransfer.DataFlavor
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.net.URI
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import javax.imageio.ImageIO

import kotlin.concurrent.thread

/**
 * Desktop (JVM) implementation of [Platform]: clipboard, file dialogs, messages and settings.
 */
class DesktopPlatform(
    override val settings: FileSettings,
    private val clipboard: DesktopClipboard,
    /**
     * The in-app language picker.
     */
    val appLocale: AppLocale,
    private val files: FileChooser,
    /**
     * In-app quick unlock; [NoQuickUnlock] unless one is supplied.
     */
    override val quickUnlock: QuickUnlock = NoQuickUnlock,
    /**
     * Cloud sync; null when none is supplied.
     */
    override val sync: SyncPlatform? = null,
    /**
     * The operating system the app runs on.
     */
    val device: Device =
        when { isWindows() -> Device.Windows; isLinux() -> Device.Linux; else -> Device.Mac },
    private val pickers: HelperPickers? = null,
) : Platform {

    /**
     * A demo-vault seeder; null unless one is set.
     */
    var demoData: ((VaultRepository) -> Unit)? = null
        // Readable from anywhere but assignable only from inside this class.
        private set

    /** Desktop schedules no OS reminders. */
    override val reminders: Reminders = NoReminders

    /** A single lightweight software toast; Compose Desktop has no Android-style `Toast`. */
    internal val messages = Messages()

    /**
     * Set while a file dialog is open, so a second pick is ignored.
     */
    private val picking = AtomicBoolean(false)

    // Both version values are literals returned on every read.
    override val versionName: String
        get() = "1.1.9"
    override val versionCode: Long
        get() = 119L

    /** The screenshot setting is not offered on desktop. */
    override val hasScreenshotSetting: Boolean
        get() = false

    /** Network access is treated as blocked by the system on macOS. */
    override val systemBlocksNetwork: Boolean
        get() = device == Device.Mac

    // Pasting is served by clipboardImage below, which reads whatever image the DesktopClipboard
    // holds.
    override val canPasteImage: Boolean
        get() = true

    override fun showsSystemCopyConfirmation(): Boolean = false

    // Both the text and the long or short choice go straight to the single Messages toast.
    override fun showMessage(text: String, isLong: Boolean) = messages.show(text, isLong)

    override fun openUri(url: String): Boolean {
        // A string that does not parse as a URI gives false instead of throwing, and schemes
        // without a host are still handed to the browser.
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        return browse(uri)
    }

    override fun openWebLink(url: String): Boolean {
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        if (uri.host.isNullOrBlank()) return false
        return browse(uri)
    }

    // Gives false when the MAIL action is unsupported or when anything throws, including a
    // headless JVM where Desktop.getDesktop itself fails.
    override fun composeEmail(address: String, subject: String?): Boolean = try {
        val query = subject?.let { "?subject=$it" }.orEmpty()
        val desktop = Desktop.getDesktop()
        if (desktop.isSupported(Desktop.Action.MAIL)) {
            desktop.mail(URI("mailto", address + query, null))
            true
        } else {
            false
        }
    } catch (e: Exception) {
        false
    }

    // The label is dropped, and DesktopClipboard receives only the value, the sensitive flag and
    // the auto-clear delay.
    override fun copyToClipboard(
        label: String,
        value: String,
        sensitive: Boolean,
        autoClearSeconds: Int,
    ) = clipboard.copy(value, sensitive, autoClearSeconds)

    /**
     * Decodes with ImageIO and shrinks the result to at most [maxSide]; null if it cannot be read.
     */
    override fun imagePixels(bytes: ByteArray, maxSide: Int): ArgbImage? = runCatching {
        // ImageIO.read returns null for formats it cannot read, and runCatching turns decode
        // exceptions into null as well.
        ImageIO.read(ByteArrayInputStream(bytes))?.let { argb(it, maxSide) }
    }.getOrNull()

    // Clipboard images are capped at 2048 pixels on their longest side, and the result is null
    // when the clipboard holds no image.
    override fun clipboardImage(): ArgbImage? =
        clipboard.image()?.let { argb(it, 2048) }

    override fun clearClipboard() = clipboard.clear()

    private fun argb(image: BufferedImage, maxSide: Int): ArgbImage {
        // Only ever shrink.
        val scale = minOf(1.0, maxSide.toDouble() / maxOf(image.width, image.height))
        // For a 4000×1000 image with maxSide 2048, scale is 0.512 and the copy is 2048×512, while
        // a 1000×500 image gives scale 1 and is used as it is.
        val source =
            if (scale >= 1) {
                image
            } else {
                // Clamping to 1 keeps very thin images valid: 10000×3 at 2048 gives a height of
                // 0.61, which would otherwise become 0.
                val w = maxOf(1, (image.width * scale).toInt())
                val h = maxOf(1, (image.height * scale).toInt())
                // TYPE_INT_ARGB keeps transparency in the shrunk copy, and drawImage with a target
                // size does the bilinear scaling.
                BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
                    .also { out ->
                        val g = out.createGraphics()
                        g.setRenderingHint(
                            RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BILINEAR,
                        )
                        g.drawImage(image, 0, 0, w, h, null)
                        g.dispose()
                    }
            }
        // getRGB converts any source type to default sRGB ARGB ints, row by row with a stride of
        // the width, so the array always holds width × height entries.
        val pixels = source.getRGB(0, 0, source.width, source.height, null, 0, source.width)
        return ArgbImage(source.width, source.height, pixels)
    }

    override fun appLanguage(): Locale? = appLocale.picked()

    override fun setAppLanguage(tag: String?) = appLocale.pick(tag)

    // Follows the system's formatting locale.
    override val is24HourClock: Boolean get() = DateTimePatterns.is24Hour(Locale.getDefault(Locale.Category.FORMAT))

    override fun bestDateTimePattern(locale: Locale, skeleton: String): String = DateTimePatterns.best(locale, skeleton)

    /**
     * Delegates to Compose's multiplatform back handler.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    override fun BackHandler(enabled: Boolean, onBack: () -> Unit) {
        // Fully qualified because an unqualified BackHandler call would resolve to this member and
        // recurse.
        androidx.compose.ui.backhandler.BackHandler(enabled, onBack)
    }

    /** Desktop has no system bars to recolour. */
    @Composable
    override fun SystemBarsAppearance(darkTheme: Boolean) = Unit

    /**
     * Desktop has no keyboard-learning flag to set; the content is shown as is.
     */
    @Composable
    override fun NoPersonalizedLearning(content: @Composable () -> Unit) = content()

    /**
     * Replaces `LocalClipboard` inside [content] so copied text goes through [copyToClipboard];
     * non-text entries are passed on to the system clipboard.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    override fun SecureCopy(label: String, content: @Composable () -> Unit) {
        val system = LocalClipboard.current
        val secure =
            remember(system, label) {
                object : Clipboard {
                    override suspend fun getClipEntry(): ClipEntry? = system.getClipEntry()

                    override suspend fun setClipEntry(clipEntry: ClipEntry?) {
                        val text =
                            runCatching {
                                val transferable = clipEntry?.asAwtTransferable
                                transferable?.getTransferData(DataFlavor.stringFlavor) as? String
                            }.getOrNull()
                        if (text != null) {
                            // Only label and text are passed, so the remaining copyToClipboard
                            // arguments take their Platform defaults.
                            copyToClipboard(label, text)
                        } else {
                            system.setClipEntry(clipEntry) // non-text content passes through untouched
                        }
                    }

                    /**
                     * Reads through the native clipboard bypass this wrapper entirely.
                     */
                    override val nativeClipboard get() = system.nativeClipboard
                }
            }
        // Only composables inside content see the wrapper, and everything outside still uses the
        // system clipboard.
        CompositionLocalProvider(LocalClipboard provides secure, content = content)
    }

    @Composable
    override fun rememberSaveFile(mimeType: String, onPicked: (PickedFile?) -> Unit): (String) -> Unit {
        // The lambda below is remembered only per files and pickers, so it reads onPicked through
        // this state to call the newest callback.
        val callback by rememberUpdatedState(onPicked)
        return remember(files, pickers) {
            { suggestedName: String ->
                pick(
                    windows = { helper, owner -> helper.save(owner, suggestedName) },
                    awt = { files.save(suggestedName)?.let { LocalFile(it) } },
                    done = { callback(it) },
                )
            }
        }
    }

    @Composable
    override fun rememberOpenFile(onPicked: (PickedFile?) -> Unit): (Array<String>) -> Unit {
        // Same pattern as the save picker: the remembered lambda always reaches the latest
        // onPicked.
        val callback by rememberUpdatedState(onPicked)
        return remember(files, pickers) {
            { _ ->
                pick(
                    windows = { helper, owner -> helper.open(owner) },
                    awt = { files.open()?.let { LocalFile(it) } },
                    done = { callback(it) },
                )
            }
        }
    }

    /**
     * Shows one picker at a time and settles it on the Swing event thread. The helper picker is
     * tried first when there is an owner window; if it fails, the AWT dialog is used instead.
     */
    private fun pick(
        windows: (HelperPickers, Long) -> PickedFile?,
        awt: () -> PickedFile?,
        done: (PickedFile?) -> Unit,
    ) {
        // While a dialog is open, a second call returns here and its done callback never runs.
        if (!picking.compareAndSet(false, true)) return
        // Releases the flag and settles the pick.
        val finish = { file: PickedFile? ->
            picking.set(false)
            done(file)
        }

        val helper = pickers
        // An owner handle of 0 counts as no window, which sends the pick to the AWT dialog.
        val owner = helper?.owner?.invoke()?.takeIf { it != 0L } // null when there is no owner window
        // The helper is called off the event thread; its answer is settled back on it.
        if (helper != null && owner != null) {
            // A daemon thread cannot keep the JVM alive at exit while the helper dialog is open.
            thread(isDaemon = true, name = "file picker") {
                val picked = runCatching { windows(helper, owner) }
                EventQueue.invokeLater {
                    // If the helper threw, the AWT dialog is shown instead, on the event thread.
                    finish(picked.getOrElse { awt() })
                }
            }
        } else {
            // Even without a helper, the dialog runs later on the event thread, so pick returns
            // before anything is shown.
            EventQueue.invokeLater { finish(awt()) }
        }
    }

    // Same pattern as composeEmail: false when BROWSE is unsupported or when any step throws.
    private fun browse(uri: URI): Boolean = try {
        val desktop = Desktop.getDesktop()
        if (desktop.isSupported(Desktop.Action.BROWSE)) {
            desktop.browse(uri)
            true
        } else {
            false
        }
    } catch (e: Exception) {
        false
    }
}
