/*
 * D-Bus proxy for a Secret Service session whose Close ends a session opened through OpenSession.
 */
package com.syrenex.desktop

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.annotations.DBusMemberName
import org.freedesktop.dbus.interfaces.DBusInterface

/** org.freedesktop.Secret.Session. */
@DBusInterfaceName("org.freedesktop.Secret.Session")
interface SecretSession : DBusInterface {
    @DBusMemberName("Close")
    fun close()
}
