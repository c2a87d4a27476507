/*
 * Sets the app's WM_CLASS name by reflection on AWT's XToolkit. settable probes the field through
 * the system class loader without initializing the class, while set writes it on the live toolkit.
 */
package com.syrenex.desktop

import java.awt.Toolkit

/**
 * Sets the X11 WM_CLASS name that AWT's XToolkit reports for the app's windows.
 */
object LinuxWindowClass {
    const val NAME = "adytum-vault"

    /** Whether XToolkit's awtAppClassName field can be made accessible. */
    fun settable(): Boolean = runCatching {
        Class.forName("sun.awt.X11.XToolkit", false, ClassLoader.getSystemClassLoader())
            .getDeclaredField("awtAppClassName")
            .trySetAccessible()
    }.getOrDefault(false)

    fun set(): String? {
        val toolkit = runCatching { Toolkit.getDefaultToolkit() }.getOrNull() ?: return null
        // Any other toolkit yields null, which lets callers tell a non-XToolkit toolkit from a
        // failed write.
        if (toolkit.javaClass.name != "sun.awt.X11.XToolkit") return null
        return runCatching {
            val field = toolkit.javaClass.getDeclaredField("awtAppClassName")
            field.isAccessible = true
            field.set(null, NAME)
            // Reads the static field back so the caller sees the value in effect; on failure a
            // message is returned instead.
            field.get(null) as String
        }.getOrElse {
            "Java's own: sun.awt.X11 isn't open to the app"
        }
    }
}
