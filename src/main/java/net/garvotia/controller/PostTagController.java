/*
 * Drives a row of tags for the selected route, direction and stop, plus a hint shown when no route
 * is set. The selections form a chain: setting a route clears the direction, and setting a
 * direction clears the stop, so the setters must run in route, direction, stop order, as the
 * restore step and setNearby do. Taps on tags and on their close buttons are only forwarded to
 * OnTagClickListener, and the listener decides whether to call the setters. The selection is saved
 * to the Bundle as parcelables and restored in the constructor. Showing and hiding are animated,
 * and the tag container is asked to lay out its children again.
 */
package net.garvotia.controller;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import net.garvotia.R;
import net.garvotia.data.model.Direction;
import net.garvotia.data.model.Nearby;
import net.garvotia.data.model.Route;
import net.garvotia.data.model.Stop;
import net.garvotia.utils.ColorUtils;
import net.garvotia.utils.FormatUtils;
import net.garvotia.utils.LogUtil;
import net.garvotia.view.TagLinearLayout;
import net.garvotia.view.TagTextView;

public class PostTagController {

    private static final String TAG = LogUtil.makeLogTag(PostTagController.class);

    /**
     * These hold the current selection, and null means nothing is chosen at that level.
     */
    private Route mRoute;
    private Direction mDirection;
    private Stop mStop;

    private final Context mContext;
    private final OnTagClickListener mOnTagClickListener;
    private final View mHintView;
    private final TagTextView mRouteView;
    private final TagTextView mDirectionView;
    private final TagTextView mStopView;
    private final TagLinearLayout mTagContainer;

    public interface OnTagClickListener {
        void onAcceptClick();

        void onHintClick();

        void onRouteClick();

        void onDirectionClick();

        void onStopClick();

        void onClearRoute();

        void onClearDirection();

        void onClearStop();
    }

    public PostTagController(final Context context, final OnTagClickListener onTagClickListener, final View container, final Bundle savedInstanceState) {
        mOnTagClickListener = onTagClickListener;
        mContext = context;

        mHintView = container.findViewById(R.id.tagHint);
        // One listener serves several views and dispatches on the clicked view's id.
        final View.OnClickListener onTagInfoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.menuCancel:
                        mOnTagClickListener.onAcceptClick();
                        break;
                    case R.id.tagRoute:
                        mOnTagClickListener.onRouteClick();
                        break;
                    case R.id.tagDirection:
                        mOnTagClickListener.onDirectionClick();
                        break;
                    case R.id.tagHint:
                        mOnTagClickListener.onHintClick();
                        break;
                    case R.id.tagStop:
                        mOnTagClickListener.onStopClick();
                        break;
                }
            }
        };
        mHintView.setOnClickListener(onTagInfoClickListener);

        mRouteView = (TagTextView) container.findViewById(R.id.tagRoute);
        mDirectionView = (TagTextView) container.findViewById(R.id.tagDirection);
        mStopView = (TagTextView) container.findViewById(R.id.tagStop);
        mRouteView.setOnClickListener(onTagInfoClickListener);
        mDirectionView.setOnClickListener(onTagInfoClickListener);
        mStopView.setOnClickListener(onTagInfoClickListener);

        // Close buttons exist only on the three selection tags, so the hint has no clear callback.
        final TagTextView.OnCloseClickListener onTagCloseClickListener = new TagTextView.OnCloseClickListener() {
            @Override
            public void onCloseClick(View v) {
                switch (v.getId()) {
                    case R.id.tagRoute:
                        mOnTagClickListener.onClearRoute();
                        break;
                    case R.id.tagDirection:
                        mOnTagClickListener.onClearDirection();
                        break;
                    case R.id.tagStop:
                        mOnTagClickListener.onClearStop();
                        break;
                }
            }
        };
        mRouteView.setOnCloseClickListener(onTagCloseClickListener);
        mDirectionView.setOnCloseClickListener(onTagCloseClickListener);
        mStopView.setOnCloseClickListener(onTagCloseClickListener);

        // The tags start hidden so that the first showTag call sees them as not visible and plays
        // the slide-in.
        mRouteView.setVisibility(View.GONE);
        mDirectionView.setVisibility(View.GONE);
        mStopView.setVisibility(View.GONE);

        mTagContainer = (TagLinearLayout) container.findViewById(R.id.tagContainer);

        // Any key that onSaveInstanceState skipped reads back as null, which hides that tag.
        // Without saved state no setter runs here, so the hint keeps its visibility from the
        // layout.
        if (savedInstanceState != null) {
            final Route route = savedInstanceState.getParcelable(EXTRA_ROUTE);
            final Direction direction = savedInstanceState.getParcelable(EXTRA_DIRECTION);
            final Stop stop = savedInstanceState.getParcelable(EXTRA_STOP);

            setRoute(route);
            setDirection(direction);
            setStop(stop);
        }
    }

    /**
     * The keys are prefixed with the class name so they cannot clash with other entries in the
     * same Bundle.
     */
    private static final String EXTRA_ROUTE     = PostTagController.class.getName() + ".EXTRA_ROUTE";
    private static final String EXTRA_DIRECTION = PostTagController.class.getName() + ".EXTRA_DIRECTION";
    private static final String EXTRA_STOP      = PostTagController.class.getName() + ".EXTRA_STOP";

    public void onSaveInstanceState(Bundle outState) {
        if (mRoute != null) {
            outState.putParcelable(EXTRA_ROUTE, mRoute);
        }
        if (mDirection != null) {
            outState.putParcelable(EXTRA_DIRECTION, mDirection);
        }
        if (mStop != null) {
            outState.putParcelable(EXTRA_STOP, mStop);
        }
    }

    /**
     * GONE is set only when the slide-out animation ends, so the animation stays visible while it
     * plays. A view that is already hidden is left as it is.
     */
    private void hideTag(final View v) {
        if (v.getVisibility() == View.VISIBLE) {
            final Animation anim = AnimationUtils.loadAnimation(v.getContext(), R.anim.fragment_slide_out);
            v.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    v.setVisibility(View.GONE);
                    mTagContainer.postRequestChildLayout();
                }
            });
        }
    }

    private void showTag(final View v) {
        final Animation pending = v.getAnimation();
        if (pending != null) {
            // The listener is detached before clearAnimation so that a pending slide-out cannot
            // set the view GONE after it has been shown again.
            pending.setAnimationListener(null);
            v.clearAnimation();
        }
        if (v.getVisibility() != View.VISIBLE) {
            v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.fragment_slide_in));
            v.setVisibility(View.VISIBLE);
        }
        // Layout is requested even when the tag was already visible, because the caller may have
        // changed its text.
        mTagContainer.postRequestChildLayout();
    }

    public void setRoute(final Route route) {
        mRoute = route;

        // This clears the direction and, through setDirection, the stop as well. So picking a
        // route while a stop is shown hides both lower tags.
        setDirection(null);

        if (mRoute == null) {
            showTag(mHintView);
            hideTag(mRouteView);
        } else {
            hideTag(mHintView);

            mRouteView.setText(mRoute.getLetter());
            mRouteView.setTextColor(mRoute.getFrontColor());
            // Bold is applied on top of the view's current typeface rather than replacing it.
            mRouteView.setTypeface(mRouteView.getTypeface(), Typeface.BOLD);

            // A rounded background is tinted with the route's back color to pair with its front
            // text color.
            final Drawable backgroud = ColorUtils.getRoundBackground(mContext, mRoute.getBackColor());
            mRouteView.setBackground(backgroud);

            showTag(mRouteView);
        }
    }

    public void setDirection(final Direction direction) {
        mDirection = direction;

        // This keeps a stop from remaining shown under a direction it may not belong to.
        setStop(null);

        if (mDirection == null) {
            hideTag(mDirectionView);
        } else {
            mDirectionView.setText(FormatUtils.formatDirection(mDirection.getName()));
            showTag(mDirectionView);
        }
    }

    public void setStop(final Stop stop) {
        mStop = stop;

        if (mStop == null) {
            hideTag(mStopView);
        } else {
            mStopView.setText(mStop.getName());
            showTag(mStopView);
        }
    }

    /**
     * The call order matters: each call clears the later levels, so the direction and stop are set
     * only after setRoute has reset them. A null field in nearby simply hides that tag.
     */
    public void setNearby(final Nearby nearby) {
        setRoute(nearby.getRoute());
        setDirection(nearby.getDirection());
        setStop(nearby.getStop());
    }
}
