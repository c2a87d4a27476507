/*
 * Reads os.name once when the file loads and matches its lowercase prefix. A missing property
 * becomes an empty string, so all three flags are then false.
 */
package com.syrenex.desktop

// The operating system the running JVM is on, queried once per process.
private val isMac = (System.getProperty("os.name") ?: "").lowercase().startsWith("mac")
private val isWindows = (System.getProperty("os.name") ?: "").lowercase().startsWith("windows")
private val isLinux = (System.getProperty("os.name") ?: "").lowercase().startsWith("linux")

/** True when running macOS. */
internal fun isMac(): Boolean = isMac

/** True when running Windows. */
internal fun isWindows(): Boolean = isWindows

/** True when running Linux. */
internal fun isLinux(): Boolean = isLinux
