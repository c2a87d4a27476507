/*
 * Proxy for the Secret Service entry point used to find and read stored secrets. A session is
 * opened first. Items are then found by attributes, locked ones are unlocked, and their secrets
 * are fetched through the session path.
 */
package com.syrenex.desktop

import kotlin.jvm.JvmSuppressWildcards
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.DBusMemberName
import org.freedesktop.dbus.interfaces.DBusInterface
import org.freedesktop.dbus.types.Variant

/** The Secret Service D-Bus interface, with the members this client uses. */
@DBusInterfaceName("org.freedesktop.Secret.Service")
@JvmSuppressWildcards
interface SecretService : DBusInterface {
    @DBusMemberName("OpenSession")
    fun openSession(algorithm: String, input: Variant<*>): Two<Variant<*>, DBusPath>

    @DBusMemberName("SearchItems")
    fun searchItems(attributes: Map<String, String>): Two<List<DBusPath>, List<DBusPath>>

    /**
     * The list holds objects unlocked at once; the path is a prompt for the rest, or / if none.
     */
    @DBusMemberName("Unlock")
    fun unlock(objects: List<DBusPath>): Two<List<DBusPath>, DBusPath>

    @DBusMemberName("GetSecrets")
    fun getSecrets(items: List<DBusPath>, session: DBusPath): Map<DBusPath, Secret>

    @DBusMemberName("ReadAlias")
    fun readAlias(name: String): DBusPath
}
