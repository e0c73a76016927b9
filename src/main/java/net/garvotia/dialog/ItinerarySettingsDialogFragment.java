/*
 * Edits an ItineraryRequest's transit options: the public transit and rented bike modes, the
 * wheelchair flag and the optimization type. create puts the request in the arguments, onCreate
 * reads it back, and createView copies its values into the check boxes and radio group. OK writes
 * the widget states back into that same request object and hands it to the target fragment's
 * onActivityResult with RESULT_OK, where getItineraryRequest reads it from the intent. Cancel just
 * closes the dialog.
 */
package net.garvotia.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.MaterialDialog;

import net.garvotia.R;
import net.garvotia.data.model.ItineraryRequest;
import net.garvotia.data.model.OptimizeType;
import net.garvotia.data.model.TransitMode;
import net.garvotia.data.model.TransitModes;

public class ItinerarySettingsDialogFragment extends DialogFragment {

	/**
	 * One key serves both the arguments bundle and the result intent extra.
	 */
	private static final String KEY_ITINERARY_REQUESTS = "ItinerarySettingsDialogFragment.ITINERARY_REQUESTS";

	private ItineraryRequest mItineraryRequest;

	private CheckBox mTransportModeCommon;
	private CheckBox mTransportModeBike;
	private CheckBox mTransportModeWheelchair;
	private RadioGroup mOptimizeMode;

	/**
	 * Reads the edited request from the intent passed to the target's onActivityResult.
	 */
	public static ItineraryRequest getItineraryRequest(final Intent data) {
		return data.getParcelableExtra(KEY_ITINERARY_REQUESTS);
	}

	public static ItinerarySettingsDialogFragment create(final ItineraryRequest itineraryRequest) {
		ItinerarySettingsDialogFragment fragment = new ItinerarySettingsDialogFragment();

		Bundle args = new Bundle();
		args.putParcelable(KEY_ITINERARY_REQUESTS, itineraryRequest);
		fragment.setArguments(args);

		return fragment;
	}

	public ItinerarySettingsDialogFragment() {
		setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Acapulco_AlertDialog);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// Without arguments the request stays null, and createView dereferences it, so build the
		// fragment through create.
		if(args != null) {
			mItineraryRequest = args.getParcelable(KEY_ITINERARY_REQUESTS);
		}
	}

	public View createView() {
		// Wrapping the activity in the dialog theme makes the inflated widgets use that theme.
		final LayoutInflater inflater = LayoutInflater.from(
				new ContextThemeWrapper(getActivity(), getTheme()));
		View view = inflater.inflate(R.layout.dialog_itinerary_settings, null);

		mTransportModeCommon = (CheckBox) view.findViewById(R.id.settingTransportCommon);
        mTransportModeCommon.setChecked(mItineraryRequest.getTransitModes().contains(TransitMode.TRANSIT));

        mTransportModeBike = (CheckBox) view.findViewById(R.id.settingTransportBike);
        mTransportModeBike.setChecked(mItineraryRequest.getTransitModes().contains(TransitMode.BICYCLE_RENT));

        mTransportModeWheelchair = (CheckBox) view.findViewById(R.id.settingTransportWheelchair);
		mTransportModeWheelchair.setChecked(mItineraryRequest.isWheelchair());

		mOptimizeMode = (RadioGroup) view.findViewById(R.id.settingOptimize);
		final OptimizeType optimizeType = mItineraryRequest.getOptimizeType();
		// TRANSFERS and WALK select their own buttons; QUICK and any other type select the quick
		// button.
		switch (optimizeType) {
		case TRANSFERS:
			mOptimizeMode.check(R.id.settingOptimizeTransfers);
			break;
		case WALK:
			mOptimizeMode.check(R.id.settingOptimizeWalk);
			break;
		case QUICK:
		default:
			mOptimizeMode.check(R.id.settingOptimizeQuick);
			break;
		}

		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new MaterialDialog.Builder(requireContext())
	            .title(R.string.ui_itineraries_settings)
	            .customView(createView(), true)
	            .positiveText(android.R.string.ok)
	            .negativeText(android.R.string.cancel)
	            .onPositive((dialog, which) -> {
                    // With no target, OK closes the dialog without touching the request.
                    final Fragment targetFragment = getTargetFragment();
                    if (targetFragment == null) {
                        return;
                    }

                    // These setters change the request object taken from the arguments; this class
                    // makes no copy of it.
                    mItineraryRequest.setTransitModeEnabled(TransitMode.TRANSIT, mTransportModeCommon.isChecked());
                    mItineraryRequest.setTransitModeEnabled(TransitMode.BICYCLE_RENT, mTransportModeBike.isChecked());

                    // If no radio button is checked, the id matches no case and the optimization
                    // type keeps its previous value.
                    switch (mOptimizeMode.getCheckedRadioButtonId()) {
                        case R.id.settingOptimizeQuick:
                            mItineraryRequest.setOptimizeType(OptimizeType.QUICK);
                            break;
                        case R.id.settingOptimizeWalk:
                            mItineraryRequest.setOptimizeType(OptimizeType.WALK);
                            break;
                        case R.id.settingOptimizeTransfers:
                            mItineraryRequest.setOptimizeType(OptimizeType.TRANSFERS);
                            break;
                    }

                    mItineraryRequest.setWheelchair(mTransportModeWheelchair.isChecked());

                    final Intent intent = new Intent();
                    intent.putExtra(KEY_ITINERARY_REQUESTS, mItineraryRequest);
                    // Calls the target directly with the request code given through
                    // setTargetFragment, without going through an activity.
                    targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                })
	            .onNegative((dialog, which) -> dialog.dismiss())
	            .build();
	}

	/**
	 * Reports the transit modes, optimization type and wheelchair flag as separate values.
	 */
	@Deprecated
	public interface Callback {
		void onSettingsSet(TransitModes transitModes, OptimizeType optimizeType, boolean wheelchair);
	}

}
