/*
 * Stacks three TextViews vertically (title, subtitle, headsign), built in code and styled from
 * text-appearance resources named in the attributes. When the headsign-with-time flag is set, the
 * headsign is merged into the title through FormatUtils and its own row stays hidden. Otherwise
 * the headsign gets its own row, shown only when it is non-null. setTitle and setHeadsign meet
 * through mTitle and mHeadsign, so either may be called first. The subtitle row hides whenever its
 * text is empty and can show a real-time icon to its right.
 */
package net.garvotia.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.garvotia.R;
import net.garvotia.data.model.Schedule;
import net.garvotia.utils.FormatUtils;

public class ScheduleView extends LinearLayout {

	private Schedule mSchedule;
	private TextView mHeadsignView;

	private TextView mTitleView;
	private CharSequence mTitle;
	private TextView mSubtitleView;
	/**
	 * Read from attribute index 7 and fixed at construction.
	 */
	private boolean mHeadsignWithTime;
	private CharSequence mHeadsign;

	public ScheduleView(final Context context) {
		this(context, null);
	}

	public ScheduleView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScheduleView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		setOrientation(VERTICAL);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScheduleView, defStyle, 0);
		// Indexes follow R.styleable.ScheduleView. A 0 means no appearance resource, so only the
		// attribute set and the defaults in applyStyle apply.
		final int titleAppearance = a.getResourceId(3, 0);
		final int subtitleAppearance = a.getResourceId(4, 0);
		final int headsignAppearance = a.getResourceId(6, 0);
		mHeadsignWithTime = a.getBoolean(7, false);
		
		// The order matters: applyStyle reads these values by position 0 to 4.
		final int[] appearanceAttrs = new int[]{
				android.R.attr.textSize,
				android.R.attr.textColor,
				android.R.attr.gravity,
				android.R.attr.textAllCaps,
				android.R.attr.fontFamily
		};

		mTitleView = new TextView(context);
		// The appearance is passed as the default style resource, so values written directly in
		// the attribute set take precedence over it.
		TypedArray ta = context.obtainStyledAttributes(attrs, appearanceAttrs, 0, titleAppearance);
		applyStyle(mTitleView, ta);
		ta.recycle();
		
		mSubtitleView = new TextView(context);
		mSubtitleView.setCompoundDrawablePadding(a.getDimensionPixelOffset(0, 0));
		mSubtitleView.setGravity(Gravity.CENTER_VERTICAL);
		ta = context.obtainStyledAttributes(attrs, appearanceAttrs, 0, subtitleAppearance);
		applyStyle(mSubtitleView, ta);
		ta.recycle();
		
		mHeadsignView = new TextView(context);
		ta = context.obtainStyledAttributes(attrs, appearanceAttrs, 0, headsignAppearance);
		applyStyle(mHeadsignView, ta);
		ta.recycle();
		
		// The title is set before the headsign; setHeadsign then calls setTitle again with the
		// stored title, so the merge sees both.
		setTitle(a.getString(1));
		setSubtitle(a.getString(2));
		setHeadsign(a.getString(5));

		// The order of addView sets the top-to-bottom order of the rows.
		addView(mTitleView);
		addView(mSubtitleView);
		addView(mHeadsignView);
		
		a.recycle();
	}

	private void applyStyle(TextView tv, TypedArray ta) {
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ta.getDimensionPixelSize(0, -1));
		// Missing values fall back to opaque white text, no all-caps and the default typeface.
		tv.setTextColor(ta.getColor(1, 0xFFFFFFFF));
		tv.setGravity(ta.getInt(2, -1));
		tv.setAllCaps(ta.getBoolean(3, false));
		final String fontFamily = ta.getString(4);
		if (fontFamily != null) {
			tv.setTypeface(Typeface.create(fontFamily, Typeface.NORMAL));
		}
	}

	/**
	 * Changes only the title and subtitle rows.
	 */
	public void setTypeface(final Typeface typeface) {
		mTitleView.setTypeface(typeface);
		mSubtitleView.setTypeface(typeface);
	}
	
	public void setTitle(final CharSequence title) {
		mTitle = title;
		// The text is merged only when a headsign has been set, with " " passed as the separator
		// to formatTerminusLetter.
		if (mHeadsignWithTime && mHeadsign != null) {
			mTitleView.setText(FormatUtils.formatTerminusLetter(mTitle, " ", mHeadsign));
		} else {
			mTitleView.setText(title);
		}
	}
	
	public void setSubtitle(final CharSequence subtitle) {
		mSubtitleView.setText(subtitle);
		mSubtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
	}

	/**
	 * Same as the one-argument version, but also sets or clears the real-time icon on every call.
	 */
	public void setSubtitle(final CharSequence subtitle, final boolean isRealTime) {
		mSubtitleView.setText(subtitle);
		mSubtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
		mSubtitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, isRealTime ? R.drawable.ic_realtime : 0, 0);
	}
	
	public void setHeadsign(final CharSequence headsign) {
		mHeadsign = headsign;
		if (mHeadsignWithTime) {
			setTitle(mTitle);
			// In merged mode the row is hidden even when the headsign is null.
			mHeadsignView.setVisibility(View.GONE);
		} else {
			// Only null hides the row; an empty string still shows it.
			if (headsign != null) {
				mHeadsignView.setText(headsign);
				mHeadsignView.setVisibility(View.VISIBLE);
			} else {
				mHeadsignView.setVisibility(View.GONE);
			}
		}
	}

	public Schedule getSchedule() {
		return mSchedule;
	}

	public void setSchedule(final Schedule schedule) {
		mSchedule = schedule;
		
		// The schedule must be non-null because it is dereferenced here. Only the icon changes;
		// the texts are set separately.
		final int iconId = mSchedule.isRealTime() ? R.drawable.ic_realtime : 0;
		mSubtitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconId, 0);
	}

}
