/*
 * Maps BlueZ's GattCharacteristic1 D-Bus interface. LinuxBle calls it on the phone's
 * characteristics as a client, and its own GATT application exports objects implementing it,
 * whose methods BlueZ calls when a client reads, writes or subscribes.
 */
package com.syrenex.desktop

import kotlin.jvm.JvmSuppressWildcards
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.DBusMemberName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.Variant

/** A GATT characteristic: its value read, written, or sent as notifications. */
@DBusInterfaceName("org.bluez.GattCharacteristic1")
@JvmSuppressWildcards
interface GattCharacteristic : DBusInterface {
    @DBusMemberName("ReadValue")
    fun readValue(options: Map<String, Variant<*>>): ByteArray

    /** Options carry, for example, "type" ("request" for a write with response) and "offset". */
    @DBusMemberName("WriteValue")
    fun writeValue(value: ByteArray, options: Map<String, Variant<*>>)

    /** After this, changes of the Value property arrive as PropertiesChanged signals. */
    @DBusMemberName("StartNotify")
    fun startNotify()

    @DBusMemberName("StopNotify")
    fun stopNotify()
}
