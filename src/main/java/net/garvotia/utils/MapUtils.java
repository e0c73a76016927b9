/*
 * Builds Google Maps marker icons by drawing circles, tinted drawables or text onto ARGB_4444
 * bitmaps, and fades markers in or out. Circle sizes are given in dp and turned into pixels with
 * the display density, so icons keep the same physical size across screens. The circle markers
 * take their border and fill shades from the base color through ColorUtils. The text marker reads
 * its padding, colors and text appearance from a style resource, and both fade helpers share one
 * decelerating interpolator.
 */
package net.garvotia.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.view.animation.DecelerateInterpolator;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import net.garvotia.R;

public abstract class MapUtils {

    /**
     * Shared by both fade methods. It holds no per-animation state, so one instance can drive
     * several animators.
     */
    private static final TimeInterpolator sFadeInInterpolator = new DecelerateInterpolator();

    private MapUtils() {

    }

    public static void fadeInMarker(final Marker marker) {
        // ObjectAnimator drives the marker through its setAlpha setter, found from the "alpha"
        // property name, going from fully transparent to opaque over 200 ms.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(marker, "alpha", 0F, 1F);
        animator.setInterpolator(sFadeInInterpolator);
        animator.setDuration(200L);
        animator.start();
    }

    public static void fadeMarker(final Marker marker, final float from, final float to, final Runnable callback) {
        final ObjectAnimator animator = ObjectAnimator.ofFloat(marker, "alpha", from, to);
        animator.setInterpolator(sFadeInInterpolator);
        animator.setDuration(500L);
        // onAnimationEnd is also delivered after a cancel, so the callback runs whether the fade
        // completes or is cancelled. A null callback is allowed.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                super.onAnimationEnd(animation);
                if (callback != null) {
                    callback.run();
                }
            }
        });
        animator.start();
    }

    public static BitmapDescriptor createEquipmentMarker(final Context context, final int color) {
        Drawable pictogrammeDrawable;
        Drawable pictogrammeBorder;

        pictogrammeDrawable = ContextCompat.getDrawable(context, R.drawable.ic_marker_equipment);
        pictogrammeDrawable.setBounds(0, 0, pictogrammeDrawable.getIntrinsicWidth(), pictogrammeDrawable.getIntrinsicHeight());
        // MULTIPLY tints the pictogram with the given color. The border drawable is drawn
        // afterwards, untinted and on top.
        pictogrammeDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

        pictogrammeBorder = ContextCompat.getDrawable(context, R.drawable.ic_marker_equipment_border);
        pictogrammeBorder.setBounds(0, 0, pictogrammeBorder.getIntrinsicWidth(), pictogrammeBorder.getIntrinsicHeight());

        // The bitmap takes the pictogram's intrinsic size, so any part of the border drawable
        // larger than that is cut off.
        final Bitmap bitmap = Bitmap
                .createBitmap(pictogrammeDrawable.getIntrinsicWidth(), pictogrammeDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_4444);
        final Canvas canvas = new Canvas(bitmap);
        pictogrammeDrawable.draw(canvas);
        pictogrammeBorder.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public static BitmapDescriptor createMarker(final Context context, final int color) {
        return createMarker(context, 5, color);
    }

    public static BitmapDescriptor createHeadsignMarker(final Context context, final int color) {
        return createMarker(context, 7, color);
    }

    public static BitmapDescriptor createMarker(final Context context, final int dpSize, final int color) {
        final Resources resources = context.getResources();

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        int markerBorderRadius;
        int markerRadius;

        final float density = resources.getDisplayMetrics().density;

        // The ring is 1 dp wide because the fill circle is one dp smaller than the border circle.
        // Example: dpSize 5 at density 2 gives a 10 px border radius, an 8 px fill radius and a 20
        // by 20 bitmap.
        markerBorderRadius = Math.round(dpSize * density);
        markerRadius = Math.round((dpSize - 1) * density);

        final Bitmap bitmap = Bitmap
                .createBitmap((markerBorderRadius * 2), (markerBorderRadius * 2), Bitmap.Config.ARGB_4444);
        final Canvas canvas = new Canvas(bitmap);

        // Marker border
        paint.setColor(ColorUtils.getDarkerColor(color));
        canvas.drawCircle(markerBorderRadius, markerBorderRadius, markerBorderRadius, paint);

        // Marker
        paint.setColor(ColorUtils.getLighterColor(color));
        canvas.drawCircle(markerBorderRadius, markerBorderRadius, markerRadius, paint);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public static Bitmap createBitmap(final Context context, final String libelle, int styleRes) {

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        Rect bounds = new Rect();

        final TypedArray style = context.obtainStyledAttributes(styleRes, R.styleable.StopClusterMarker);
        // Style values are read by position within the StopClusterMarker styleable. Missing
        // dimensions default to 0 and missing colors to magenta.
        final int padding = style.getDimensionPixelOffset(1, 0);
        final int lineThickness = style.getDimensionPixelOffset(4, 0);
        final int lineColor = style.getColor(3, Color.MAGENTA);
        final int fillColor = style.getColor(2, Color.MAGENTA);

        int textAppearanceRes = style.getResourceId(0, 0);
        final TypedArray textAppearanceA = context.obtainStyledAttributes(textAppearanceRes, new int[] {
                android.R.attr.textSize,
                android.R.attr.textColor });
        textPaint.setTextSize(textAppearanceA.getDimension(0, -1));
        ColorStateList textColor = textAppearanceA.getColorStateList(1);
        if (textColor != null) {
            textPaint.setColor(textColor.getDefaultColor());
        }
        // Both TypedArrays are recycled only after every value has been copied out, since a
        // recycled array must not be read.
        textAppearanceA.recycle();
        style.recycle();

        textPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));

        textPaint.getTextBounds(libelle, 0, libelle.length(), bounds);
        final int textHeight = bounds.height();
        final int textWidth = (int) textPaint.measureText(libelle);

        // The icon is a square whose side is the larger text dimension plus padding and line
        // thickness. Example: text 30 px wide and 20 px high, with padding 8 and thickness 2,
        // gives a 40 px square, an outer radius of 20 and an inner radius of 18.
        final int size = Math.max(textHeight, textWidth) + padding + lineThickness;
        bounds.set(0, 0, size, size);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        final Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_4444);
        final Canvas canvas = new Canvas(bitmap);

        // Marker border
        paint.setColor(lineColor);
        // The outer circle's radius is half the side, so it touches all four edges, and the fill
        // circle inside leaves a ring as wide as the line thickness. The text is centered
        // horizontally by its measured width, and its baseline sits half the text height below
        // center, which centers glyphs lying above the baseline.
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.centerX(), paint);

        // Marker
        paint.setColor(fillColor);
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.centerX() - lineThickness, paint);

        // Marker text
        canvas.drawText(libelle, bounds.centerX() - textWidth / 2f, bounds.centerY() + textHeight / 2f, textPaint);

        return bitmap;
    }

    public static BitmapDescriptor createMarker(final Context context, final String libelle) {
        return BitmapDescriptorFactory.fromBitmap(createBitmap(context, libelle, R.style.StopClusterMapMarker));
    }

    public static BitmapDescriptor createDirectionDot(final Context context, final int color) {
        final Resources resources = context.getResources();

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        int markerRadius;

        final float density = resources.getDisplayMetrics().density;

        // Draws a single 5 dp filled circle in the darker shade, with no border. For example,
        // density 3 gives a 15 px radius and a 30 px bitmap.
        markerRadius = Math.round(5 * density);

        final Bitmap bitmap = Bitmap.createBitmap((markerRadius * 2), (markerRadius * 2), Bitmap.Config.ARGB_4444);
        final Canvas canvas = new Canvas(bitmap);

        // Dot
        paint.setColor(ColorUtils.getDarkerColor(color));
        canvas.drawCircle(markerRadius, markerRadius, markerRadius, paint);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public static BitmapDescriptor createMainMarker(final Context context, final int color) {
        return createMainMarker(context, color, false);
    }

    public static BitmapDescriptor createMainMarker(final Context context, final int color, final boolean highlightFirst) {
        final Resources resources = context.getResources();

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        int markerBorderRadius;
        int markerRadius;
        int markerCenterRadius = 0;

        final float density = resources.getDisplayMetrics().density;

        // An 8 dp white circle is overdrawn by a 6 dp circle of the raw color, leaving a 2 dp
        // white ring. When highlightFirst is set, a 2 dp darker dot marks the center. Example at
        // density 3: a 48 px bitmap with radii 24, 18 and 6.
        markerBorderRadius = Math.round(8 * density);
        markerRadius = Math.round(6 * density);
        if (highlightFirst) {
            markerCenterRadius = Math.round(2 * density);
        }

        final Bitmap bitmap = Bitmap
                .createBitmap((markerBorderRadius * 2), (markerBorderRadius * 2), Bitmap.Config.ARGB_4444);
        final Canvas canvas = new Canvas(bitmap);

        // Marker border
        paint.setColor(Color.WHITE);
        canvas.drawCircle(markerBorderRadius, markerBorderRadius, markerBorderRadius, paint);

        // Marker
        paint.setColor(color);
        canvas.drawCircle(markerBorderRadius, markerBorderRadius, markerRadius, paint);

        if (highlightFirst) {
            paint.setColor(ColorUtils.getDarkerColor(color));
            canvas.drawCircle(markerBorderRadius, markerBorderRadius, markerCenterRadius, paint);
        }

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}
