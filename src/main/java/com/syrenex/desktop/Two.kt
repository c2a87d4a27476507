/*
 * Holds two values as a positional D-Bus tuple, and its component functions let it be destructured
 * like a pair.
 */
package com.syrenex.desktop

import kotlin.jvm.JvmField
import org.freedesktop.dbus.Tuple
import org.freedesktop.dbus.annotations.Position

/**
 * A D-Bus tuple of two members, in the order given.
 */
class Two<A, B>(
    @Position(0) @JvmField val first: A,
    @Position(1) @JvmField val second: B,
) : Tuple() {
    operator fun component1(): A = first

    operator fun component2(): B = second
}
