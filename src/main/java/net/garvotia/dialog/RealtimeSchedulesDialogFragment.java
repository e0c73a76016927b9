/*
 * Shows a dialog titled by a string resource, with an OK button and a custom layout whose time
 * field holds the current time. The theme set in onCreate is used both to inflate the layout and,
 * through getTheme, to style the inflater context. The time is formatted once, when the dialog is
 * built, so it does not advance while the dialog stays open.
 */
package net.garvotia.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Date;

import net.garvotia.R;

public class RealtimeSchedulesDialogFragment extends AppCompatDialogFragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set before onCreateDialog runs so that getTheme already returns the
        // dialog theme when createView uses it.
        setStyle(AppCompatDialogFragment.STYLE_NORMAL,
                R.style.Theme_Garvotia_TrafficDialog);
    }

    public View createView() {
        // Wrapping the activity in the dialog theme makes the layout's attributes resolve against
        // that theme rather than the activity's own.
        final LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(getActivity(), getTheme()));
        final View view = inflater.inflate(R.layout.dialog_schedule_realtime_settings, null);
        return view;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final View view = createView();

        final TextView timeView = (TextView) view.findViewById(R.id.itemTime);
        setTime(timeView);
        final MaterialDialog materialDialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.ui_scheduleRealtime_dialog_title)
                .positiveText(android.R.string.ok)
                .customView(view, true)
                .build();
        return materialDialog;
    }

    private void setTime(final TextView timeView) {
        final Context context = timeView.getContext();
        // The system time format follows the device's 12 or 24 hour setting.
        final java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
        final String time = timeFormat.format(new Date());
        timeView.setText(time);
    }

}
