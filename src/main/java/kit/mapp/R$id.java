/*
 * Four int id constants, used as lookup keys for the arrow, toolbar and search-view elements.
 */
package kit.mapp;

public final class R$id {
    public static final int arrow = 2131361906;
    public static final int mapp_search_view_edittext = 2131362272;
    public static final int mapp_search_view_user = 2131362274;
    public static final int mapp_toolbar = 2131362277;
}
