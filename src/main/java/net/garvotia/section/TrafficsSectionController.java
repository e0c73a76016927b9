/*
 * Shows traffic information as two pages, live and forecast, built by the pager adapter from
 * matching lists of titles and fragment classes. The floating button, with a chat icon, is shown
 * only on the first page and opens the traffic posting screen. On each resume, a stored snooze
 * date is checked. While that date lies in the future, an indefinite snackbar shows the relative
 * time and offers an action to clear it. Otherwise the snackbar is dismissed and dropped.
 */
package net.garvotia.section;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.List;

import net.garvotia.R;
import net.garvotia.activity.TrafficPostActivity;
import net.garvotia.adapter.SectionPagerAdapter;
import net.garvotia.fragment.impl.ForecastTrafficFragment;
import net.garvotia.fragment.impl.InstantTrafficFragment;
import net.garvotia.helper.StateHelper;

public class TrafficsSectionController extends AbstractFragmentsSectionController {

    /**
     * Titles are matched to mClasses by index, so page 0 is the live page and page 1 the forecast
     * page. Both lists must keep the same order and length.
     */
    private final int[] mTitles = new int[] {R.string.ui_trafficInformation_live, R.string.ui_trafficInformation_forecast};
    private final List<Class<? extends Fragment>> mClasses = new ArrayList<>();
    /**
     * Null whenever no snooze is active, or after the user has reactivated notifications.
     */
    private Snackbar mSnoozeSnackBar;

    public TrafficsSectionController(AppCompatActivity activity) {
        super(activity, R.string.ui_nav_traffic_information, R.layout.section_standard);
        mClasses.add(InstantTrafficFragment.class);
        mClasses.add(ForecastTrafficFragment.class);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        // Checked on every resume so the relative time text stays current and an expired snooze
        // clears its snackbar.
        checkSnooze();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // An indefinite snackbar would otherwise outlive the activity's view.
        if (mSnoozeSnackBar != null) {
            mSnoozeSnackBar.dismiss();
        }

        super.onActivityDestroyed(activity);
    }

    @Override
    protected SectionPagerAdapter getSectionPagerAdapter() {
        final SectionPagerAdapter sectionPagerAdapter = new SectionPagerAdapter(getActivity(), getFragmentManager());
        sectionPagerAdapter.setTitles(mTitles);
        sectionPagerAdapter.setFragmentClasses(mClasses);

        return sectionPagerAdapter;
    }

    @Override
    public void setFab(FloatingActionButton fab) {
        super.setFab(fab);

        if (fab != null) {
            fab.setImageResource(R.drawable.ic_action_chat);
        }

        showFab();
    }

    @Override
    protected void onFabClick() {
        super.onFabClick();

        final Activity activity = getActivity();
        if (activity != null) {
            activity.startActivity(new Intent(activity, TrafficPostActivity.class));
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);

        // Only the live page offers posting and the snooze notice. Switching back re-shows a
        // snackbar that was dismissed when leaving.
        if (position == 0) {
            showFab();

            if (mSnoozeSnackBar != null) {
                mSnoozeSnackBar.show();
            }
        } else {
            hideFab();

            if (mSnoozeSnackBar != null) {
                mSnoozeSnackBar.dismiss();
            }
        }
    }

    private void checkSnooze() {
        final StateHelper stateHelper = new StateHelper(getActivity());
        long snoozeDate = stateHelper.getTrafficSnoozeDate();

        // Example: a date one hour ahead shows the snackbar with a relative "in 1 hour" style
        // text. A zero or past date takes the else branch.
        if (snoozeDate > System.currentTimeMillis()) {
            final CharSequence snoozeOnText = DateUtils.getRelativeTimeSpanString(getActivity(), snoozeDate,
                    true);
            String text = getContext().getString(R.string.ui_traffic_notification_snooze_until, snoozeOnText);
            if (mSnoozeSnackBar == null) {
                // Repeated resumes update the text of the existing snackbar instead of stacking
                // new ones.
                mSnoozeSnackBar = Snackbar.make(getView(), text, Snackbar.LENGTH_INDEFINITE);
            } else {
                mSnoozeSnackBar.setText(text);
            }
            // Reactivating deletes the stored date and drops the reference, so later resumes and
            // page changes no longer show the snackbar.
            mSnoozeSnackBar.setAction(R.string.ui_traffic_notification_reactivate, view -> {
                stateHelper.removeTrafficSnoozeDate();
                mSnoozeSnackBar.dismiss();
                mSnoozeSnackBar = null;
            });

            mSnoozeSnackBar.show();
        } else {
            if (mSnoozeSnackBar != null) {
                mSnoozeSnackBar.dismiss();
                mSnoozeSnackBar = null;
            }
        }
    }

}
