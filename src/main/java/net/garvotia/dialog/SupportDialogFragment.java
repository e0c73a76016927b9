/*
 * Shows a support dialog with two actions, rating the app and donating, each of which logs an
 * event through AnswerUtils before acting. onCreateDialog inflates the themed layout into an
 * AppCompatDialog and wires both buttons to one listener that dispatches by view id and then
 * dismisses the dialog. Rating opens the store page only in release builds; any other build type
 * shows an informational alert instead. Donating opens DonateActivity.
 */
package net.garvotia.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.garvotia.BuildConfig;
import net.garvotia.R;
import net.garvotia.activity.DonateActivity;
import net.garvotia.utils.AnswerUtils;

public class SupportDialogFragment extends AppCompatDialogFragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before onCreateDialog so that getTheme returns this style for both the inflater
        // context and the AppCompatDialog.
        setStyle(AppCompatDialogFragment.STYLE_NORMAL,
                R.style.Theme_Garvotia_TrafficDialog);
    }

    public View createView() {
        final LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(getActivity(), getTheme()));
        final View view = inflater.inflate(R.layout.dialog_support, null);
        return view;
    }

    private void onRateClick() {
        AnswerUtils.logSupportEvent("RATE");

        // Only the build type string "release" reaches the store; any other value falls through to
        // the alert.
        switch (BuildConfig.BUILD_TYPE) {
            case "release":
                startPlayStore();
                break;
            default:
                new AlertDialog.Builder(getActivity())
                        .setMessage("Cette version n'étant pas officiellement disponible, la page Google Play n'est pas encore accessible.")
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                break;
        }
    }

    private void startPlayStore() {
        // The store app's market scheme is tried first, built from this app's package name.
        final Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the launched store activity out of the history once the user leaves it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (final ActivityNotFoundException e) {
            // When no app handles the market scheme, the same details page is opened as a web
            // address instead.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + getActivity().getPackageName())));
        }
    }

    private void onDonateClick() {
        AnswerUtils.logSupportEvent("DONATE");

        final Intent intent = new Intent(getActivity(), DonateActivity.class);
        startActivity(intent);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final View view = createView();

        // The dialog uses the same theme as the inflater, and the content fills it in both
        // directions.
        final Dialog alertDialog = new AppCompatDialog(getActivity(), getTheme());
        alertDialog.addContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // One listener serves both buttons; the dialog is dismissed after every click, including
        // ids that match neither case.
        final View.OnClickListener listener = v -> {
                switch (v.getId()) {
                    case R.id.action_rate:
                        SupportDialogFragment.this.onRateClick();
                        break;
                    case R.id.action_donate:
                        SupportDialogFragment.this.onDonateClick();
                        break;
                    default:
                        break;
                }
                alertDialog.dismiss();
        };

        view.findViewById(R.id.action_rate).setOnClickListener(listener);
        view.findViewById(R.id.action_donate).setOnClickListener(listener);
        return alertDialog;
    }

}
