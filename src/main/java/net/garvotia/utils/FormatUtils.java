/*
 * String helpers for display: addresses, labels joined by a bullet or arrow, durations, distances
 * and departure countdowns, plus spans that shrink part of a time or terminus label. Most text
 * comes from string resources in the given Context, and both joining helpers share one private
 * formatter.
 */
package net.garvotia.utils;

import android.content.Context;
import android.location.Address;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.RelativeSizeSpan;

import net.garvotia.R;

public abstract class FormatUtils {
    public static final String DOT = "\u2022";
    public static final String ALL_NETWORK = "\u221e";
    public static final String DIRECTION_ARROW = "\u2192";

    private FormatUtils() {

    }

    /**
     * Clears and fills the caller's builder, or a new one when null, so repeated calls can reuse
     * one buffer. Example: sub-thoroughfare "12", thoroughfare "Main St" and locality "Lyon" give
     * "12 Main St, Lyon". The feature name is used only when none of the other parts produced
     * text.
     */
    public static String formatAddress(final Address address, StringBuilder reuseBuilder) {
        if (reuseBuilder == null) {
            reuseBuilder = new StringBuilder();
        }
        reuseBuilder.setLength(0);

        if (!TextUtils.isEmpty(address.getSubThoroughfare())) {
            reuseBuilder.append(address.getSubThoroughfare());
            reuseBuilder.append(" ");
        }
        if (!TextUtils.isEmpty(address.getThoroughfare())) {
            reuseBuilder.append(address.getThoroughfare());
        }

        if (!TextUtils.isEmpty(address.getThoroughfare()) && !TextUtils.isEmpty(address.getLocality())) {
            reuseBuilder.append(", ");
        }

        if (!TextUtils.isEmpty(address.getLocality())) {
            reuseBuilder.append(address.getLocality());
        }

        if (!TextUtils.isEmpty(address.getFeatureName())) {
            if (reuseBuilder.length() == 0) {
                reuseBuilder.append(address.getFeatureName());
            }
        }

        return reuseBuilder.toString();
    }

    public static String formatWithDot(final String metro, final String ligne) {
        return format(metro, ligne, DOT);
    }

    public static String formatWithArrow(final CharSequence direction, final CharSequence terminus) {
        return format(direction, terminus, DIRECTION_ARROW);
    }

    /**
     * Example: "A" and "B" with the bullet give "A • B"; with an empty first value only the second
     * is returned, e.g. "B".
     */
    private static String format(final CharSequence metro, final CharSequence ligne, final CharSequence separator) {
        return (TextUtils.isEmpty(metro) ? "" : metro + " ") + (TextUtils.isEmpty(metro) || TextUtils.isEmpty(ligne) ? "" : separator)
                + (TextUtils.isEmpty(metro) ? "" : " ") + (TextUtils.isEmpty(ligne) ? "" : ligne);
    }

    public static String formatMinutesFromSec(final Context context, final long sec) {
        String tempsTxt;
        // Seconds are floored to whole minutes, so 119 s shows as 1 minute. In the hour branch,
        // 3725 s is 62 min, which becomes 1 hour and "02", the minute part zero-padded below 10.
        int min = (int) Math.floor(sec / 60d);

        if (min < 60) {
            tempsTxt = context.getString(R.string.format_minutes, min);
        } else {
            int heureTemps = min / 60;
            min = min - (heureTemps * 60);
            tempsTxt = context.getString(R.string.format_hour_minutes, String.valueOf(heureTemps), ((min < 10) ? "0" + min : min));
        }

        return tempsTxt;
    }

    public static String formatMeters(final Context context, final double m) {
        if (m < 1000) {
            return context.getString(R.string.format_meters, Math.round(m));
        } else {
            // Values from 1000 up are passed as kilometres without rounding, e.g. 1500 m becomes
            // 1.5 for the km resource.
            return context.getString(R.string.format_km, m / 1000);
        }

    }

    /**
     * Formate la direction d'un arrêt seul.
     */
    public static String formatDirection(final String terminus) {
        return "→ " + terminus;
    }

    /**
     * Formate la direction d'un arret jumeau.
     */
    public static String formatDirection(final String arret, final String terminus) {
        return arret + " → " + terminus;
    }

    public static String formatDeparture(final Context context, final int minutes) {
        String departure = null;
        // Exactly 60 minutes still takes the minute branch. Above that the hour count is
        // truncated, so 119 gives 1. A negative value matches no branch and null is returned.
        if (minutes > 60) {
            departure = context.getString(R.string.format_departureHour_short, minutes / 60);
        } else if (minutes > 0) {
            departure = context.getString(R.string.format_departureMinute_short, minutes);
        } else if (minutes == 0) {
            departure = context.getString(R.string.ui_schedules_departure_imminent);
        }
        return departure;
    }

    public static CharSequence formatTimeAmPm(final Context context, final CharSequence time) {
        if (DateFormat.is24HourFormat(context)) {
            return time;
        }

        // Assumes a 12-hour time ending in a three-character suffix such as " PM", which is shrunk
        // to 70% size. The text must be at least three characters long or setSpan throws.
        final SpannableString formatedTime = new SpannableString(time);
        formatedTime.setSpan(new RelativeSizeSpan(0.7f), time.length() - 3, time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return formatedTime;
    }

    public static CharSequence formatTerminusLetter(final CharSequence terminus, final String separator, final CharSequence letter) {
        // Only the letter is shrunk to 70%; terminus and separator keep their size, and concat
        // carries the span into the result.
        final SpannableString formatedLetter = new SpannableString(letter);
        formatedLetter.setSpan(new RelativeSizeSpan(0.7f), 0, letter.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return TextUtils.concat(terminus, separator, formatedLetter);
    }

}
