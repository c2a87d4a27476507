/*
 * The desktop's ways of saying "back": the mouse's back button, Alt+Left and, on macOS, the
 * trackpad's swipe back. Each one is pressed into the window as Escape, which is what Compose's
 * BackHandler answers on the desktop. The swipe comes through com.apple.eawt.event, reached by
 * reflection because it exists only in macOS's JDK and only when the app is given access to it.
 */
package com.syrenex.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import java.awt.AWTEvent
import java.awt.KeyboardFocusManager
import java.awt.KeyEventDispatcher
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.AWTEventListener
import java.awt.event.MouseEvent
import java.lang.reflect.Proxy
import javax.swing.JFrame
import javax.swing.SwingUtilities
import java.awt.event.KeyEvent as AwtKeyEvent

/** Back keys, buttons and gestures, turned into Escape presses on a window. */
object BackKeys {
    private const val SWIPES = "com.apple.eawt.event"

    /**
     * The mouse's back button, as AWT numbers it: 4 on Windows and macOS. On X11, AWT numbers
     * the side buttons after the four wheel buttons, so back (X's 8) comes as 6 and 4 is a
     * sideways scroll.
     */
    private val BACK_BUTTON = if (isLinux()) 6 else 4

    /**
     * Hooks [frame] so that its back button, Alt+Left and swipe back each press Escape in it.
     * Returns the function that removes the hooks again.
     */
    fun listen(frame: JFrame): () -> Unit {
        val toolkit = Toolkit.getDefaultToolkit()
        // Compose takes no notice of extra mouse buttons, so the button is watched for the whole
        // app and kept to this window.
        val mouse = AWTEventListener { event ->
            if (event is MouseEvent && event.id == MouseEvent.MOUSE_PRESSED && event.button == BACK_BUTTON &&
                windowOf(event) === frame
            ) {
                pressEsc(frame)
            }
        }
        toolkit.addAWTEventListener(mouse, AWTEvent.MOUSE_EVENT_MASK)
        // A dispatcher sees the key before the focused component does, so Alt+Left is taken
        // away from text fields (where it would move the caret) and becomes Escape instead.
        val keys = KeyEventDispatcher { event ->
            val back = isBack(event) && windowOf(event) === frame
            if (back && event.id == AwtKeyEvent.KEY_PRESSED) pressEsc(frame)
            back
        }
        val focus = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        focus.addKeyEventDispatcher(keys)
        val releaseSwipes = if (hearsSwipes()) swipes(frame) else ({})
        return {
            toolkit.removeAWTEventListener(mouse)
            focus.removeKeyEventDispatcher(keys)
            releaseSwipes()
        }
    }

    /** Whether [event] is a back key: Alt+Left pressed, with no other modifier. */
    fun isBack(event: KeyEvent): Boolean =
        event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft && event.isAltPressed &&
            !event.isCtrlPressed && !event.isMetaPressed && !event.isShiftPressed

    /** Presses and releases Escape in [window], through the event queue like a typed key. */
    fun pressEsc(window: Window) {
        val target = window.mostRecentFocusOwner ?: window
        val queue = Toolkit.getDefaultToolkit().systemEventQueue
        for (id in listOf(AwtKeyEvent.KEY_PRESSED, AwtKeyEvent.KEY_RELEASED)) {
            queue.postEvent(
                AwtKeyEvent(target, id, System.currentTimeMillis(), 0, AwtKeyEvent.VK_ESCAPE, AwtKeyEvent.CHAR_UNDEFINED),
            )
        }
    }

    /** Whether com.apple.eawt.event is there and open to the app (macOS, with --add-exports). */
    fun hearsSwipes(): Boolean = runCatching {
        val desktop = ModuleLayer.boot().findModule("java.desktop").orElse(null) ?: return false
        SWIPES in desktop.packages && desktop.isExported(SWIPES, BackKeys::class.java.module)
    }.getOrDefault(false)

    private fun isBack(event: AwtKeyEvent): Boolean =
        event.keyCode == AwtKeyEvent.VK_LEFT && event.isAltDown &&
            !event.isControlDown && !event.isMetaDown && !event.isShiftDown

    private fun windowOf(event: AWTEvent): Window? =
        (event.source as? java.awt.Component)?.let { it as? Window ?: SwingUtilities.getWindowAncestor(it) }

    /** Listens for swipes on [frame]'s root pane; a swipe to the left is back. */
    private fun swipes(frame: JFrame): () -> Unit = runCatching {
        val utilities = Class.forName("$SWIPES.GestureUtilities")
        val listenerType = Class.forName("$SWIPES.SwipeListener")
        val gestureType = Class.forName("$SWIPES.GestureListener")
        val listener = Proxy.newProxyInstance(listenerType.classLoader, arrayOf(listenerType)) { proxy, method, args ->
            when (method.name) {
                "swipedLeft" -> pressEsc(frame).let { null }
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args?.firstOrNull()
                "toString" -> "back swipe"
                else -> null
            }
        }
        val pane = frame.rootPane
        utilities.getMethod("addGestureListenerTo", javax.swing.JComponent::class.java, gestureType)
            .invoke(null, pane, listener)
        val release: () -> Unit = {
            runCatching {
                utilities.getMethod("removeGestureListenerFrom", javax.swing.JComponent::class.java, gestureType)
                    .invoke(null, pane, listener)
            }
        }
        release
    }.getOrDefault {}
}
