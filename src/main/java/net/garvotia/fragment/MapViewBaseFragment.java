/*
 * Builds map panels that have a header. Once the header has a height, its measured height becomes
 * the bottom sheet peek height of a MapViewBaseActivity host. On API 23 and up, the header's
 * elevation follows scrolling of a NestedScrollView or a RecyclerView list: half the scroll
 * offset, capped at the header_elevation dimension, and zero at the top.
 */
package net.garvotia.fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import net.garvotia.R;
import net.garvotia.activity.MapViewBaseActivity;

public class MapViewBaseFragment extends Fragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final View header = view.findViewById(R.id.header);
        // Without a header view none of the peek-height or elevation handling is set up.
        if (header != null) {
            header.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The height is 0 until layout, so the listener keeps running until the first
                    // positive height and then removes itself, setting the peek height once.
                    if (header.getHeight() > 0) {
                        header.getViewTreeObserver().removeOnPreDrawListener(this);
                        final int peekHeight = header.getMeasuredHeight();
                        setBottomSheetPeekHeight(peekHeight);
                    }
                    // Returning true lets this frame draw, including every frame before the
                    // header has a height.
                    return true;
                }
            });

            final float maxElevation = getResources().getDimension(R.dimen.header_elevation);
            final NestedScrollView scrollView = (NestedScrollView) view.findViewById(R.id.scrollView);

            // View.setOnScrollChangeListener and setElevation need API 23 here, so older devices
            // get a flat header.
            if (scrollView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                scrollView.setOnScrollChangeListener((View.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                    if (scrollY == 0) {
                        header.setElevation(0);
                    } else {
                        // For example, scrollY 10 gives elevation 5; with a maximum of 8, scrollY
                        // 100 is capped at 8.
                        header.setElevation(Math.min(scrollY / 2f, maxElevation));
                    }
                });
            }

            final View listView = view.findViewById(android.R.id.list);
            if (listView instanceof RecyclerView && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((RecyclerView)listView).addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    @SuppressLint("NewApi")
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        // canScrollVertically(-1) is false at the top of the list, which resets
                        // the elevation to zero.
                        if (recyclerView.canScrollVertically(-1)) {
                            header.setElevation(Math.min(recyclerView.computeVerticalScrollOffset() / 2f, maxElevation));
                        } else {
                            header.setElevation(0);
                        }
                    }
                });
            }
        }
    }

    private void setBottomSheetPeekHeight(int peekHeight) {
        final FragmentActivity activity = requireActivity();
        // Only a MapViewBaseActivity host gets the peek height; other hosts ignore it.
        if (activity instanceof MapViewBaseActivity) {
            ((MapViewBaseActivity)activity).setPeekHeight(peekHeight);
        }
    }
}
