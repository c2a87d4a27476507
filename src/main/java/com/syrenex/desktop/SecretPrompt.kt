/*
 * Proxy for a Secret Service prompt: Prompt shows it for the given window id, Dismiss cancels it,
 * and Completed reports how it ended.
 */
package com.syrenex.desktop

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.DBusMemberName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.Variant

@DBusInterfaceName("org.freedesktop.Secret.Prompt")
interface SecretPrompt : DBusInterface {
    @DBusMemberName("Prompt")
    fun prompt(windowId: String)

    @DBusMemberName("Dismiss")
    fun dismiss()

    /**
     * dismissed is true when the prompt was cancelled; otherwise result holds the outcome.
     */
    class Completed(
        path: String,
        @JvmField val dismissed: Boolean,
        @JvmField val result: Variant<*>,
    ) : DBusSignal(path, dismissed, result)
}
