/*
 * Lists reminder lead times in minutes before a start time. Each row shows the number in bold
 * above a smaller "MIN" label. A row is enabled only while its reminder moment, the start time
 * minus that many minutes, is still in the future.
 */
package net.garvotia.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import net.garvotia.R;

public class ReminderAdapter extends ArrayAdapter<Integer> {

    private final long mStartTimeMillis;

    public ReminderAdapter(final Context context, final long startTimeMillis, final int[] reminders) {
        // The row layout's root must be a TextView, because getView casts the view returned by the
        // superclass to TextView.
        super(context, R.layout.list_item_reminder);
        mStartTimeMillis = startTimeMillis;

        for (final int minutes : reminders) {
            add(minutes);
        }
    }

    /**
     * Returns the main text in bold, then a line break, then the small text at 0.6 times the
     * normal size. Each span covers its whole string.
     */
    public static CharSequence format(CharSequence mainText, CharSequence smallText) {
        // Calcul la taille du texte secondaire.
        RelativeSizeSpan smallTextSize = new RelativeSizeSpan(0.6f);

        // Applique les effets sur le texte secondaire.
        SpannableString fSmallText = new SpannableString(smallText);
        fSmallText.setSpan(smallTextSize, 0, smallText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Met le texte principal en gras.
        SpannableString fText = new SpannableString(mainText);
        fText.setSpan(new StyleSpan(Typeface.BOLD), 0, mainText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Assemble le texte principal et le texte secondaire.
        return TextUtils.concat(fText, "\n", fSmallText);
    }

    @Override
    public boolean isEnabled(final int position) {
        final Integer minutes = getItem(position);
        return isFutureTime(mStartTimeMillis, minutes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TextView view = (TextView) super.getView(position, convertView, parent);

        final Integer minutes = getItem(position);
        view.setText(format(String.valueOf(minutes), "MIN"));
        view.setEnabled(isFutureTime(mStartTimeMillis, minutes));
        return view;
    }

    private boolean isFutureTime(final long startTime, final int diff) {
        // For example, a start at 10:30 with a 15 minute reminder gives an alarm at 10:15. That
        // row is enabled only while the current time is before 10:15.
        final long alarmTime = startTime - TimeUnit.MINUTES.toMillis(diff);
        return alarmTime > System.currentTimeMillis();
    }
}
