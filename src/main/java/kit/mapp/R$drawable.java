/*
 * Two int constants identifying the closed and opened bottom-sheet backgrounds.
 */
package kit.mapp;

public final class R$drawable {
    public static final int mapp_bottomsheet_closed_background = 2131231452;
    public static final int mapp_bottomsheet_opened_background = 2131231453;
}
