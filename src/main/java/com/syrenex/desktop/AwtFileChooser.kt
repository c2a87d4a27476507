/*
 * Shows AWT's native save or open dialog over the frame supplied by parent and returns the chosen
 * file, or null on cancel.
 */
package com.syrenex.desktop

import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/** Picks files with AWT's native [FileDialog]. */
class AwtFileChooser(private val parent: () -> Frame?) : FileChooser {
    override fun save(suggestedName: String): File? {
        val dialog = FileDialog(parent(), "", FileDialog.SAVE)
        dialog.file = suggestedName
        // The dialog is modal, so this call blocks until the user closes it.
        dialog.isVisible = true
        return dialog.picked()
    }

    override fun open(): File? {
        val dialog = FileDialog(parent(), "", FileDialog.LOAD)
        dialog.isVisible = true
        return dialog.picked()
    }

    /** Null when the dialog was cancelled. */
    private fun FileDialog.picked(): File? {
        // The dialog leaves the directory or the file name null when cancelled, and either one
        // being null means nothing was picked.
        val dir = directory ?: return null
        val name = file ?: return null
        return File(dir, name)
    }
}
