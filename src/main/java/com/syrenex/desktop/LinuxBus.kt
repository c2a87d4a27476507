/*
 * Opens D-Bus connections with the dbus-java builder. It keeps one lazily cached session
 * connection for shared use. It also opens fresh, unshared session or system connections, which
 * callers own and must close. A name check runs before talking to a service. Every failure comes
 * back as null or false instead of an exception.
 */
package com.syrenex.desktop

import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.DBus

/**
 * D-Bus connections for the Linux desktop: one shared session-bus connection, opened lazily,
 * and fresh connections on request.
 */
object LinuxBus {
    /**
     * Read and written only inside the synchronized session(), which keeps the check-then-open
     * sequence atomic.
     */
    private var connection: DBusConnection? = null
    private var tried = false

    /**
     * The shared session-bus connection, opened on first use. A lost connection is reopened;
     * a first open that failed is not retried.
     */
    @Synchronized
    fun session(): DBusConnection? {
        // A cached connection that has dropped falls through here and is replaced.
        connection?.takeIf { it.isConnected }?.let { return it }
        // tried with a null connection means an open has failed, and later calls return null
        // without retrying. This also applies when reopening a dropped connection fails, because
        // connection is then null.
        if (tried && connection == null) return null
        tried = true
        connection = open(null)
        return connection
    }

    /** A new unshared connection to the session bus, or to `address` if given; null on failure. */
    fun open(address: String?): DBusConnection? = runCatching {
        val builder = if (address == null) DBusConnectionBuilder.forSessionBus() else DBusConnectionBuilder.forAddress(address)
        // Unshared, so the caller owns this connection and is responsible for closing it.
        builder.withShared(false).build()
    }.getOrNull()

    /**
     * A new unshared connection to the system bus, or to `address` if given, with one thread each
     * for signals and method calls; null on failure.
     */
    fun openForBluetooth(address: String?): DBusConnection? = runCatching {
        val builder = if (address == null) DBusConnectionBuilder.forSystemBus() else DBusConnectionBuilder.forAddress(address)
        builder.withShared(false)
            .receivingThreadConfig().withSignalThreadCount(1).withMethodCallThreadCount(1)
            .connectionConfig()
            .build()
    }.getOrNull()

    /** Whether `name` has an owner on the bus or can be activated; false on any error. */
    fun available(bus: DBusConnection, name: String): Boolean = runCatching {
        val dbus = bus.getRemoteObject("org.freedesktop.DBus", "/org/freedesktop/DBus", DBus::class.java)
        // NameHasOwner covers a service that is running now. ListActivatableNames covers one the
        // bus can start on demand. Any bus error, including a dead connection, becomes false.
        dbus.NameHasOwner(name) || name in dbus.ListActivatableNames()
    }.getOrDefault(false)
}
