/*
 * Maps BlueZ's GattManager1 D-Bus interface so the app can publish its GATT object tree to the
 * adapter and withdraw it again, with registration options passed as D-Bus variants.
 */
package com.syrenex.desktop

import kotlin.jvm.JvmSuppressWildcards
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.DBusMemberName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.Variant

/** BlueZ GATT manager, for registering and unregistering a GATT application. */
@DBusInterfaceName("org.bluez.GattManager1")
@JvmSuppressWildcards
interface GattManager : DBusInterface {
	@DBusMemberName("RegisterApplication")
	fun registerApplication(application: DBusPath, options: Map<String, Variant<*>>)

	@DBusMemberName("UnregisterApplication")
	fun unregisterApplication(application: DBusPath)
}
