package net.garvotia.routes.ui.compose

/**
 * Identifies a named slot of a layout.
 */
internal enum class Slot {
    /** The top bar. */
    TopBar,

    /** Primary content. */
    Body,

    /** Bottom-sheet content. */
    Sheet,

    /** Collapsed peek for a bottom sheet. */
    Peek,

    /** Drag handle rendered above the bottom-sheet content. */
    Handle,

    /** Floating action button content. */
    FloatingActionButton
}
