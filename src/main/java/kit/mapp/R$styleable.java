/*
 * Attribute id arrays for custom views, with index constants giving each attribute's position in
 * its array, so values read in array order are found by those indexes.
 */
package kit.mapp;

public final class R$styleable {
    public static final int[] BottomSheetButtonPanel = {2130968741, 2130968742};
    public static final int[] BottomSheetView = {2130968647, 2130969135, 2130969196, 2130969503};
    public static final int BottomSheetView_animationEnabled = 0;
    public static final int BottomSheetView_firstView = 1;
    public static final int BottomSheetView_gripDrawable = 2;
    public static final int BottomSheetView_minGripAreaHeight = 3;
    public static final int[] SearchBarView = {16843088, 16843115, 2130969738};
    public static final int SearchBarView_android_editable = 1;
    /**
     * Indexes follow array order, not declaration order: hint is position 0 and editable 1, so
     * reordering SearchBarView means changing both constants.
     */
    public static final int SearchBarView_android_hint = 0;
    public static final int SearchBarView_showUser = 2;
}
