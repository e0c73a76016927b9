/*
 * Int constants identifying three layouts: the plain and editable search bars and the onboarding
 * tooltip.
 */
package kit.mapp;

public final class R$layout {
    public static final int mapp_view_editable_searchbar = 2131558605;
    public static final int mapp_view_onboarding_tooltip = 2131558606;
    public static final int mapp_view_searchbar = 2131558607;
}
