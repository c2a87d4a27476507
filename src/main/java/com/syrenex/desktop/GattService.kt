package com.syrenex.desktop

import org.freedesktop.dbus.annotations.DBusInterfaceName
import org.freedesktop.dbus.interfaces.DBusInterface

/** A GattService to be exported; GattService1 describes a service by its properties. */
@DBusInterfaceName("org.bluez.GattService1")
interface GattService : DBusInterface
