package net.garvotia.core.ui

/**
 * Four overflow policies for toolbar menu items; this enum only names the cases described below.
 */
enum class OverflowMode {

    /**
     * The toolbar will never overflow.
     *
     * Any items that dont fit within the toolbar are shown as hidden.
     */
    NEVER_OVERFLOW,

    /**
     * Dynamically determine if the toolbar should show overflow based on the number of available menu items.
     */
    IF_NECESSARY,

    /**
     * The toolbar will always show an overflow item for items that cant be shown and will never display
     * MenuItems as action items.
     */
    ALWAYS_OVERFLOW,

    /**
     * All menu items will moved to the overflow. There will be no overflow view but items not set as action
     * items in the xml will not be shown.
     */
    NOT_SHOWN
}
