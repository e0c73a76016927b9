/*
 * One int constant identifying the mapp_config_mediumAnimTime integer for lookups.
 */
package kit.mapp;

public final class R$integer {
    public static final int mapp_config_mediumAnimTime = 2131427367;
}
