/*
 * Draws a route badge: the superclass paints the background circle and an optional decoration
 * icon, and this class adds a white route letter centred on top when no decoration is given. The
 * constructor reads font family and style from the route text appearance, builds the text paint,
 * then calls setRoute, which chooses letter or icon and sizes the text to the inherited inner
 * bounds. onBoundsChange repeats that sizing, and draw paints the letter after the superclass has
 * drawn. A null mRouteLetter is the shared signal that an icon, not text, is shown.
 */
package net.garvotia.drawable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextPaint;

import net.garvotia.R;
import net.garvotia.data.model.Route;
import net.garvotia.utils.RouteDecorationUtils;

public class RouteDrawable extends IconDrawable {

    /**
     * Reused by draw on every call instead of being allocated there; mTextBounds receives the
     * letter's measured glyph box.
     */
    private final Rect mTextBounds;
    private final Rect mTempRect;

    private final TextPaint mTextPaint;

    /**
     * Letter to draw, or null while a decoration icon is shown; calibrateTextSize and draw both
     * skip text when it is null.
     */
    private String mRouteLetter;

    public RouteDrawable(Context context, Route route) {
        this(context, route.getBackColor(), route.getLetter(), RouteDecorationUtils.getDecorationResId(route.getDecoration()));
    }

    public RouteDrawable(Context context, @ColorInt int backColor, String routeLetter, @DrawableRes int decorationResId) {
        super();
        // Indexes 0 and 1 read below follow the order of this attribute array.
        final TypedArray ta = context.obtainStyledAttributes(R.style.TextAppearance_Acapulco_Route,
                new int[]{android.R.attr.fontFamily, android.R.attr.textStyle});
        // A resource id of 0 means no font, which getTypeface answers with the default typeface; a
        // missing style falls back to NORMAL.
        final int fontId = ta.getResourceId(0, 0);
        final int fontStyle = ta.getInt(1, Typeface.NORMAL);
        ta.recycle();

        final Typeface typeface = getTypeface(context, fontId, fontStyle);

        mTextBounds = new Rect();
        mTempRect = new Rect();

        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTypeface(typeface);

        setRoute(context, backColor, routeLetter, decorationResId);
    }

    /**
     * Any exception from ResourcesCompat.getFont, or a null result, falls through to
     * Typeface.defaultFromStyle, so a missing or unloadable font still yields a styled default.
     */
    private Typeface getTypeface(Context context, int fontId, int fontStyle) {
        Typeface typeface = null;
        if (fontId != 0) {
            try {
                final Typeface font = ResourcesCompat.getFont(context, fontId);
                typeface = Typeface.create(font, fontStyle);
            } catch (Exception e) {
                // Fall back to the default typeface below.
            }
        }
        if (typeface == null) {
            typeface = Typeface.defaultFromStyle(fontStyle);
        }
        return typeface;
    }

    public void setFakeBoldText(boolean fakeBoldText) {
        mTextPaint.setFakeBoldText(fakeBoldText);
    }

    public void setRoute(Context context, Route route) {
        setRoute(context, route.getBackColor(), route.getLetter(), RouteDecorationUtils.getDecorationResId(route.getDecoration()));
    }

    /**
     * Only one of letter or icon is active: a decoration id of 0 shows the letter and clears the
     * icon, and any other id shows the tinted decoration and drops the letter. The background
     * colour is applied in both cases.
     */
    public void setRoute(Context context, @ColorInt int backColor, String routeLetter, @DrawableRes int decorationResId) {
        if (decorationResId == 0) {
            mRouteLetter = routeLetter;
            // Bounds may still be empty here, as when called from the constructor, which gives
            // text size 0 until onBoundsChange sizes it again.
            calibrateTextSize(mTextPaint, mRouteLetter, getInnerBounds());
            setIconDrawable(null);
        } else {
            mRouteLetter = null;
            setIconResId(context, decorationResId);
            // Set after the icon is loaded so the tint reaches the new drawable.
            setIconColorTint(Color.WHITE);
        }
        setBackgroundColor(backColor);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Does nothing while an icon is shown, because mRouteLetter is then null.
        calibrateTextSize(mTextPaint, mRouteLetter, getInnerBounds());
    }


    /**
     * Scales size linearly: measure at size 10, then multiply by target width over measured width.
     * Texts under 3 characters are sized as "00" against the inner bounds, so one- and
     * two-character letters share one size; for example an inner width of 48 with "00" measuring
     * 12 gives size 40. Longer text fills the inscribed square of the outer circle instead.
     */
    private void calibrateTextSize(TextPaint textPaint, String text, Rect bounds) {
        if (text == null) {
            return;
        }

        final int dummyTextSize = 10;
        final String textToMeasure;
        final float measuredWidth;

        if (text.length() < 3) {
            textToMeasure = "00";
            measuredWidth = bounds.width();
        } else {
            textToMeasure = text;
            measuredWidth = getMaxInnerBoundSize(getBounds());
        }

        textPaint.setTextSize(dummyTextSize);
        final float textWidth = textPaint.measureText(textToMeasure);
        final float resultTextSize = measuredWidth / textWidth * dummyTextSize;

        textPaint.setTextSize(resultTextSize);
    }

    /**
     * Side of the square inscribed in a circle whose diameter is the width, width divided by √2: a
     * width of 100 gives round(70.71) = 71.
     */
    private int getMaxInnerBoundSize(Rect outerBounds) {
        return (int) Math.round(Math.sqrt(2) * outerBounds.width() / 2);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        mTempRect.set(this.getBounds());

        if (mRouteLetter != null) {
            // Height comes from the glyph bounds and width from measureText; the baseline sits
            // half the glyph height below centre, which centres glyphs resting on the baseline.
            mTextPaint.getTextBounds(mRouteLetter, 0, mRouteLetter.length(), mTextBounds);
            final float textWidth = mTextPaint.measureText(mRouteLetter);
            final float textHeight = mTextBounds.height();

            final float xPos = (mTempRect.centerX() - textWidth / 2);
            final float yPos = (mTempRect.centerY() + textHeight / 2);
            canvas.drawText(mRouteLetter, xPos, yPos, mTextPaint);
        }
    }
}
