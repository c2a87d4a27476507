/*
 * Base for exported D-Bus objects that answer the standard Properties calls from the map that
 * properties() builds again on each call, and that refuse every Set.
 */
package com.syrenex.desktop

import org.freedesktop.dbus.exceptions.DBusExecutionException
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.Variant

/** Exposes the properties of one interface over D-Bus; setting any of them fails. */
abstract class ReadOnlyProperties(
    private val path: String,
    private val iface: String,
) : Properties {
    abstract fun properties(): Map<String, Variant<*>>

    override fun getObjectPath(): String = path

    /**
     * The value is returned only when the interface matches; an unknown name or another interface
     * throws. The cast is unchecked, so a wrong A fails where the caller uses it.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <A> Get(interfaceName: String, propertyName: String): A =
        properties()[propertyName]
            ?.takeIf { interfaceName == iface }
            ?.let { it as A }
            ?: throw DBusExecutionException("no property $propertyName")

    override fun <A> Set(interfaceName: String, propertyName: String, value: A?): Nothing =
        throw DBusExecutionException("read only")

    /**
     * Another interface gets an empty map, not an error.
     */
    override fun GetAll(interfaceName: String): Map<String, Variant<*>> =
        if (interfaceName == iface) properties() else emptyMap()
}
