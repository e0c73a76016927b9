/*
 * A checkbox preference that keeps checkbox behaviour but shows a switch, by swapping in a custom
 * widget layout resource. Each constructor forwards to the matching superclass constructor and
 * then calls init, so the layout is set however the preference is created, from XML or from code.
 */
package net.garvotia.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import androidx.preference.CheckBoxPreference;
import android.util.AttributeSet;

import net.garvotia.R;

/**
 * CheckBoxPreference displayed with a switch widget.
 */
public class SwitchPreferenceCompat extends CheckBoxPreference {

    public SwitchPreferenceCompat(final Context context, final AttributeSet attrs,
                                  final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The four-argument superclass constructor with a default style resource exists only from
     * Lollipop.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SwitchPreferenceCompat(final Context context, final AttributeSet attrs,
                                  final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    public SwitchPreferenceCompat(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwitchPreferenceCompat(final Context context) {
        super(context);
        init();
    }

    private void init() {
        setWidgetLayoutResource(R.layout.custom_preference_widget_switch);
    }
}
