/*
 * Proxy for a Secret Service item whose only call deletes it and returns a prompt path, which is /
 * when no prompt is needed.
 */
package com.syrenex.desktop

import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.DBusMemberName
import org.freedesktop.dbus.interfaces.DBusInterface

/** method `Delete` */
@DBusInterfaceName("org.freedesktop.Secret.Item")
interface SecretItem : DBusInterface {
    @DBusMemberName("Delete")
    fun delete(): DBusPath
}
