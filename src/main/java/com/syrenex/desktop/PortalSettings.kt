/*
 * Declares the desktop portal Settings interface so a D-Bus connection can build a proxy that
 * reads one setting by namespace and key as a variant, and a signal that reports changes.
 */
package com.syrenex.desktop

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.DBusMemberName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.messages.DBusSignal
import org.freedesktop.dbus.types.Variant

@DBusInterfaceName("org.freedesktop.portal.Settings")
interface PortalSettings : DBusInterface {
    @DBusMemberName("ReadOne")
    fun readOne(namespace: String, key: String): Variant<*>

    @DBusMemberName("Read")
    fun read(namespace: String, key: String): Variant<*>

    /**
     * Namespace, key and value go to DBusSignal in the signal's argument order, and the fields
     * expose them to handlers.
     */
    class SettingChanged(
        path: String,
        @JvmField val namespace: String,
        @JvmField val key: String,
        @JvmField val value: Variant<*>,
    ) : DBusSignal(path, namespace, key, value)
}
