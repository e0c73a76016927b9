/*
 * Declares one compile-time int constant used as the identifier for map_padding.
 */
package kit.mapp;

public final class R$dimen {
    public static final int map_padding = 2131165760;
}
