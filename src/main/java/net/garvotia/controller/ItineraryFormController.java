/*
 * Wires up the itinerary form: the start, end and time fields forward clicks to a Callback, and a
 * switch button swaps the start and end fields. Each field's left icon shows a place marker or a
 * current-location icon, depending on the chosen point. The swap animates the two views into each
 * other's recorded positions, then swaps the field references, ids and hints, so later updateStart
 * and updateEnd calls target whichever view is now on top.
 */
package net.garvotia.controller;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import net.garvotia.R;
import net.garvotia.data.model.LatLngExt;
import net.garvotia.view.RotateImageView;

public class ItineraryFormController {

    private final TimeInterpolator mSwitchInterpolator = new AccelerateDecelerateInterpolator();
    private final Callback mCallback;

    private TextView mStartTextView;
    private TextView mEndTextView;
    private TextView mTimeTextView;

    /**
     * Y positions are captured once, on the first measured draw; they stay tied to the top and
     * bottom slots, not to a particular view.
     */
    private float mStartTextViewY;
    private float mEndTextViewY;

    private Drawable mPlaceDrawable;
    private Drawable mMyLocationDrawable;
    private Drawable mStartLeftDrawable;
    private Drawable mEndLeftDrawable;

    public interface Callback {
        void onDateTimeClick(View v);
        void onSettingsClick(View v);
        void onRequestAddress(View v);
        void onSwitchAddresses();
    }

    public ItineraryFormController(Context context,
                                   View view,
                                   Callback callback) {
        mCallback = callback;
        mPlaceDrawable = ContextCompat.getDrawable(context, R.drawable.ic_place_16dp);
        // Bounds must be set because setCompoundDrawables draws with the drawable's existing
        // bounds, unlike the intrinsic-size variant.
        mPlaceDrawable.setBounds(0, 0, mPlaceDrawable.getIntrinsicWidth(), mPlaceDrawable.getIntrinsicHeight());
        mMyLocationDrawable = ContextCompat.getDrawable(context, R.drawable.ic_my_location_16dp);
        mMyLocationDrawable.setBounds(0, 0, mMyLocationDrawable.getIntrinsicWidth(), mMyLocationDrawable.getIntrinsicHeight());

        // Settings
        view.findViewById(R.id.itinerarySettings).setOnClickListener(mCallback::onSettingsClick);

        // Start
        mStartTextView = view.findViewById(R.id.itineraryStart);
        mStartTextView.setOnClickListener(mCallback::onRequestAddress);
        mStartTextView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Waits until the view has a measured height, then records its Y once and
                // unregisters; returning false skips drawing this frame.
                if (mStartTextView.getMeasuredHeight() > 0) {
                    mStartTextView.getViewTreeObserver().removeOnPreDrawListener(this);
                    mStartTextViewY = mStartTextView.getY();
                }
                return false;
            }
        });
        // Both fields start with the place icon until a point is supplied.
        mStartLeftDrawable = mPlaceDrawable;

        // End
        mEndLeftDrawable = mPlaceDrawable;
        mEndTextView = view.findViewById(R.id.itineraryEnd);
        mEndTextView.setOnClickListener(mCallback::onRequestAddress);
        mEndTextView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (mEndTextView.getMeasuredHeight() > 0) {
                    mEndTextView.getViewTreeObserver().removeOnPreDrawListener(this);
                    mEndTextViewY = mEndTextView.getY();
                }
                return false;
            }
        });

        // Time
        mTimeTextView = view.findViewById(R.id.itineraryTime);
        mTimeTextView.setOnClickListener(mCallback::onDateTimeClick);

        // Switch Button
        final RotateImageView switchButton = view.findViewById(R.id.itineraryReverse);
        // Each tap triggers the callback, the movement and the button's rotation together.
        switchButton.setOnClickListener(v -> {
            switchAddresses();
            switchButton.rotate();
        });

        updateStartIcons();
        updateEndIcons();
    }

    public void updateStart(final LatLngExt latLng) {
        mStartTextView.setText(latLng.getLabel());
        // A current-location point gets the my-location icon; any other point gets the place icon.
        mStartLeftDrawable = latLng.isCurrentLocation() ? mMyLocationDrawable : mPlaceDrawable;
        updateStartIcons();
    }

    public void updateEnd(final LatLngExt latLng) {
        mEndTextView.setText(latLng.getLabel());
        mEndLeftDrawable = latLng.isCurrentLocation() ? mMyLocationDrawable : mPlaceDrawable;
        updateEndIcons();
    }

    private void updateStartIcons() {
        mStartTextView.setCompoundDrawables(mStartLeftDrawable, null, null, null);
    }

    private void updateEndIcons() {
        mEndTextView.setCompoundDrawables(mEndLeftDrawable, null, null, null);
    }

    public void setDateTimeLabel(final String label) {
        mTimeTextView.setText(label);
    }
    
    private void switchAddresses() {
        mCallback.onSwitchAddresses();

        // The Y values are read before animating so each view moves to the other's slot; e.g.
        // start at 0 and end at 120 animate to 120 and 0.
        final float oldStartY = mStartTextViewY;
        final float oldEndY = mEndTextViewY;

        mStartTextView.animate()
                .y(oldEndY)
                .setInterpolator(mSwitchInterpolator)
                .setDuration(300)
                .start();

        mEndTextView.animate()
                .y(oldStartY)
                .setInterpolator(mSwitchInterpolator)
                .setDuration(300)
                .start();

        // After the swap, mStartTextView is the view heading to the top slot, so mStartTextViewY
        // still describes it and the next switch works the same way.
        final TextView temp = mStartTextView;
        mStartTextView = mEndTextView;
        mEndTextView = temp;

        mStartTextView.setHint(R.string.ui_itineraries_chooseStartingPoint);
        mEndTextView.setHint(R.string.ui_itineraries_chooseDestination);

        // Ids follow the slot rather than the view, so a lookup by itineraryStart finds the top
        // field.
        mStartTextView.setId(R.id.itineraryStart);
        mEndTextView.setId(R.id.itineraryEnd);

    }
    

}
