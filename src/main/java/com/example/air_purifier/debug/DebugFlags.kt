package com.example.air_purifier.debug

/**
 * Compile-time constants are inlined, so a change needs a rebuild.
 */
object DebugFlags {
    // When true, command failures show the raw error in a dialog.
    const val SHOW_COMMAND_ERROR_DIALOG = true
}
