package com.syrenex.desktop

import java.io.File

/** The system file dialogs the exchange file flows use. */
interface FileChooser {
    /** A path to save to, or null if the user cancelled. */
    fun save(suggestedName: String): File?

    /** A path to open, or null if the user cancelled. */
    fun open(): File?
}
