/*
 * Locates the executable helper beside the packaged app's launcher, or returns null outside a
 * package or when missing.
 */
@file:JvmName("ProcessBleHelperKt")

package com.syrenex.desktop

import java.io.File

fun helperFile(): File? {
    val app = System.getProperty("jpackage.app-path") ?: return null
    val here = File(app).parentFile
    return here?.resolve(if (isWindows()) "adytum-helper.exe" else "adytum-ble")
        ?.takeIf { it.canExecute() }
}
