/*
 * Formats notification titles so the title part is drawn in the platform's notification title text
 * colour, with an optional uncoloured subtitle after it. The colour is resolved once in the
 * constructor from the device-default theme and reused by every formatTitle call.
 */
package net.garvotia.formatter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;

/**
 * Utiliser pour formatter les textes des notifications.
 * Notamment les titres (titre + sous-titre avec couleur primaire).
 */
public class NotificationTextFormatter {

    /**
     * Falls back to black when the chosen text appearance has no text colour.
     */
    private int mPrimaryColor;

    public NotificationTextFormatter(Context context) {
        mPrimaryColor = getPrimaryColor(context);
    }

    /**
     * Returns null when both parts are empty. Otherwise the title, if any, is coloured over its
     * full length, one space separates the parts only when both exist, and the subtitle is
     * appended plain: ("Bus 5", "late") gives "Bus 5 late" with only the first five characters
     * coloured.
     */
    public CharSequence formatTitle(CharSequence title, CharSequence subtitle) {
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(subtitle)) {
            return null;
        }
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(title)) {
            builder.append(title);
            // The span can start at 0 because the title is the first text appended to an empty
            // builder.
            builder.setSpan(new ForegroundColorSpan(mPrimaryColor), 0, title.length(), 0);
        }
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(subtitle)) {
            builder.append(" ");
        }
        if (!TextUtils.isEmpty(subtitle)) {
            builder.append(subtitle);
        }
        return builder;
    }

    public CharSequence formatTitle(CharSequence title) {
        return formatTitle(title, null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static int getPrimaryColor(Context context) {
        Resources.Theme theme = new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault).getTheme();
        int result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                android.R.style.TextAppearance_Material_Notification_Title : android.R.style.TextAppearance_StatusBar_EventContent_Title;
        TypedArray obtainStyledAttributes = theme.obtainStyledAttributes(null,
                new int[]{android.R.attr.textColor},
                0,
                result);
        int primaryColor = obtainStyledAttributes.getColor(0, Color.BLACK);
        obtainStyledAttributes.recycle();

        return primaryColor;
    }
}
