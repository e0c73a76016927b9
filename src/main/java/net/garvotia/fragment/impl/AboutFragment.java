/*
 * Builds the about screen: it inflates the layout, gives every ContactView found anywhere in the
 * view tree a listener that opens its URL, and fills in the version line, a shuffled thanks list
 * and links to the licenses and icons screens. Tapping the version text flips it between the
 * version name and a build number, and the view's tag is the only record of which one is shown.
 * Tapping the code name runs buildMetaData on the io scheduler, which collects database meta rows,
 * preferences, tokens and widget ids into one text block, then shows it in the meta view on the
 * main thread.
 */
package net.garvotia.fragment.impl;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.internal.bind.util.ISO8601Utils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Random;

import net.garvotia.R;
import net.garvotia.activity.IconsActivity;
import net.garvotia.activity.LicensesActivity;
import net.garvotia.appwidget.WidgetProvider;
import net.garvotia.data.gateway.database.MetaDatabaseGateway;
import net.garvotia.data.model.Meta;
import net.garvotia.helper.UpdateHelper;
import net.garvotia.manager.UserTokenManager;
import net.garvotia.utils.AnswerUtils;
import net.garvotia.utils.LogUtil;
import net.garvotia.utils.PrefUtils;
import net.garvotia.view.ContactView;

/**
 * Fragment À propos.
 */
public class AboutFragment extends Fragment {

    /**
     * Log tag used by the metadata error handler.
     */
    static final String TAG = LogUtil.makeLogTag(AboutFragment.class);

    /**
     * One listener instance is shared by every ContactView that setClickListeners finds; the
     * instanceof check makes it do nothing if it is ever attached to another kind of view.
     */
    private final View.OnClickListener mOnContactViewClickListener = view -> {
        if (view instanceof ContactView) {
            String url = ((ContactView) view).getUrl();
            openUrl(url);
        }
    };

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is not recreated on rotation, so onCreate, and with it the
        // content-view log, runs once per fragment rather than once per configuration change.
        setRetainInstance(true);
        AnswerUtils.logContentView("AboutView");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_about, container, false);
        // Walks the whole inflated tree once, so every ContactView gets the shared listener
        // whatever its nesting depth.
        setClickListeners(view);

        final TextView versionTv = view.findViewById(R.id.aboutVersion);
        // The same literal is restored in toggleVersionName, so the two must be changed together.
        String versionName = "4.7.0";
        versionTv.setText(getString(R.string.format_version, versionName));
        versionTv.setOnClickListener(v -> toggleVersionName(versionTv));

        final TextView codeName = view.findViewById(R.id.aboutCodeName);
        // Each tap rebuilds the metadata from scratch: the reads run on the io scheduler, and only
        // the finished text is applied on the main thread, where the meta view is looked up,
        // filled and made visible.
        codeName.setOnClickListener(v ->
                buildMetaData()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSingleObserver<String>() {
                            @Override
                            public void onSuccess(String metaData) {
                                TextView metaView = view.findViewById(R.id.aboutMeta);
                                metaView.setText(metaData);
                                metaView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Errors are only logged, and the meta view keeps whatever it
                                // showed before, or stays hidden.
                                Log.e(TAG, e.getMessage(), e);
                            }
                        })

        );

        final TextView thanksTv = view.findViewById(R.id.aboutThanks);
        thanksTv.setText(buildThanks());

        view.findViewById(R.id.aboutLicenses)
                .setOnClickListener(v -> startActivity(new Intent(getActivity(), LicensesActivity.class)));

        view.findViewById(R.id.aboutIcons)
                .setOnClickListener(v -> startActivity(new Intent(getActivity(), IconsActivity.class)));

        return view;
    }

    /**
     * The tag records the current state. The first tap finds a null tag, shows "Build 638" and
     * sets the tag to "BUILD". The next tap matches the tag, puts the formatted version back and
     * clears the tag.
     */
    private void toggleVersionName(final TextView versionName) {
        final String tag = "BUILD";

        if (tag.equals(versionName.getTag())) {
            versionName.setText(getString(R.string.format_version, "4.7.0"));
            versionName.setTag(null);
        } else {
            // String.format uses the default locale, which can affect how the number is written.
            versionName.setText(String.format("Build %d", 638));
            versionName.setTag(tag);
        }

    }

    /**
     * Maps the database meta rows to one "key : value" line each, then appends fixed keys in a set
     * order. The whole map runs on whichever scheduler the caller subscribes on, so the preference
     * reads, token lookup and Firebase calls happen off the main thread when the caller uses the
     * io scheduler.
     */
    private Single<String> buildMetaData() {
        return new MetaDatabaseGateway().getMeta()
                .map(metas -> {
                    final StringBuilder builder = new StringBuilder();
                    for (final Meta meta : metas) {
                        builder.append(meta.getKey());
                        builder.append(" : ");
                        builder.append(meta.getValue());
                        builder.append("\n");
                    }

                    // Reads the database version that the update helper reports for this context,
                    // shown beside the fixed build value below.
                    int currentVersion = new UpdateHelper().getCurrentVersion(getActivity());
                    builder.append("settings.database.version");
                    builder.append(" : ");
                    builder.append(currentVersion);
                    builder.append("\n");

                    builder.append("buildconfig");
                    builder.append(".");
                    builder.append("database.version");
                    builder.append(" : ");
                    builder.append(408);
                    builder.append("\n");

                    builder.append("buildconfig");
                    builder.append(".");
                    builder.append("database.file");
                    builder.append(" : ");
                    builder.append("data-4.8.db");
                    builder.append("\n");

                    builder.append("dailyTraffic.lastActivation");
                    builder.append(" : ");
                    builder.append(PrefUtils.getDailyTrafficLastActivation(getActivity()));
                    builder.append("\n");
                    builder.append("dailyTraffic.lastExecution");
                    builder.append(" : ");
                    builder.append(PrefUtils.getDailyTrafficLastExecution(getActivity()));
                    builder.append("\n");

                    final String userToken = new UserTokenManager().getUserToken(getActivity());
                    builder.append("userToken");
                    builder.append(" : ");
                    builder.append(userToken);
                    builder.append("\n");

                    // A single FirebaseInstanceId is fetched once and used for the id, token and
                    // creation-time lines.
                    final FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
                    builder.append("firebaseId");
                    builder.append(".");
                    builder.append("id");
                    builder.append(" : ");
                    builder.append(instanceId.getId());
                    builder.append("\n");

                    builder.append("firebaseId");
                    builder.append(".");
                    builder.append("token");
                    builder.append(" : ");
                    builder.append(instanceId.getToken());
                    builder.append("\n");

                    builder.append("firebaseId");
                    builder.append(".");
                    builder.append("creationTime");
                    builder.append(" : ");
                    // The creation time is in milliseconds; it is wrapped in a Date and written as
                    // an ISO 8601 string by Gson's utility.
                    builder.append(ISO8601Utils.format(new Date(instanceId.getCreationTime())));
                    builder.append("\n");

                    builder.append("widget.ids");
                    builder.append(" : ");
                    // Arrays.toString writes the ids as, for example, "[3, 7]", or "[]" when no
                    // widget of this provider is placed.
                    builder.append(Arrays.toString(getWidgetIds()));
                    builder.append("\n");

                    builder.append("widget.lastExecution");
                    builder.append(" : ");
                    builder.append(PrefUtils.getWidgetLastExecution(getActivity()));
                    builder.append("\n");

                    builder.append("widget.nextExecution");
                    builder.append(" : ");
                    builder.append(PrefUtils.getWidgetNextExecution(getActivity()));
                    builder.append("\n");

                    return builder.toString();
                });
    }

    /**
     * Asks the widget manager for the ids of every widget instance bound to WidgetProvider in this
     * app.
     */
    private int[] getWidgetIds() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
        ComponentName componentName = new ComponentName(getContext(), WidgetProvider.class);
        return appWidgetManager.getAppWidgetIds(componentName);
    }

    /**
     * Construit la liste des remerciements.
     *
     * @return Les remerciements.
     */
    private String buildThanks() {
        // Sorted with a comparator keyed on each name's hash mixed with a seed drawn on each call,
        // so the order of names depends on that random draw.
        final String[] thanks = getActivity().getResources().getStringArray(R.array.thanks_names);
        // The seed is drawn once per comparator instance, so all comparisons in one sort use the
        // same key and the ordering stays consistent. Names with equal hashes compare as equal and
        // keep their array order, because Arrays.sort on objects is stable.
        Arrays.sort(thanks, new Comparator<String>() {

            final int seed = new Random().nextInt();

            @Override
            public int compare(String lhs, String rhs) {
                final int l = lhs.hashCode() ^ seed;
                final int r = rhs.hashCode() ^ seed;
                // Compares explicitly instead of returning l - r, which could overflow, for
                // example when l is Integer.MAX_VALUE and r is -1.
                return l < r ? -1 : (l == r ? 0 : 1);
            }
        });

        final StringBuilder sbText = new StringBuilder();
        for (int i = 0; i < thanks.length; i++) {
            final String thank = thanks[i];
            sbText.append(thank);
            if (i < thanks.length - 1) {
                // Non breaking space, bullet, space
                sbText.append('\u00a0')
                        .append('\u2022')
                        .append(' ');
            }
        }
        sbText.append('.');
        return sbText.toString();
    }

    /**
     * Recurses depth-first. The ViewGroup test comes first, so a view that is both a group and a
     * ContactView is descended into and does not receive the listener itself.
     */
    private void setClickListeners(View view) {
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setClickListeners(group.getChildAt(i));
            }
        } else if (view instanceof ContactView) {
            final ContactView contactView = (ContactView) view;
            contactView.setOnClickListener(mOnContactViewClickListener);
        }
    }

    /**
     * Sends a generic VIEW intent for the parsed URI, so the system chooses which app handles it.
     */
    private void openUrl(final String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

}
