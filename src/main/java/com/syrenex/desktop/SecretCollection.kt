/*
 * Proxy for a Secret Service collection, used to store a new item: properties and the Secret go
 * in, replace allows overwriting a matching item, and the reply pairs the item path with a prompt
 * path.
 */
package com.syrenex.desktop

import kotlin.jvm.JvmSuppressWildcards
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.DBusMemberName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.Variant

/** method `CreateItem` */
@DBusInterfaceName("org.freedesktop.Secret.Collection")
@JvmSuppressWildcards
interface SecretCollection : DBusInterface {
    @DBusMemberName("CreateItem")
    fun createItem(
        properties: Map<String, Variant<*>>,
        secret: Secret,
        replace: Boolean,
    ): Two<DBusPath, DBusPath>
}
