/*
 * One int constant identifying the raw mapp_map_style resource for lookup.
 */
package kit.mapp;

public final class R$raw {
    public static final int mapp_map_style = 2131886088;
}
