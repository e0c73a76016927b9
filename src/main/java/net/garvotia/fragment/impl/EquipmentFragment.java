/*
 * Shows the details of one Equipment received through its arguments: a header coloured for its
 * type, a card specific to that type, and an actions card. Build instances with create so that the
 * arguments are present. onCreate builds both cards, onViewCreated adds their views to the content
 * frame, and the lifecycle callbacks are passed on to both cards. The "go there" and "start here"
 * actions open GoToActivity for this equipment.
 */
package net.garvotia.fragment.impl;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.garvotia.R;
import net.garvotia.activity.GoToActivity;
import net.garvotia.card.EquipmentCard;
import net.garvotia.card.impl.ActionsCard;
import net.garvotia.card.impl.BiclooCard;
import net.garvotia.card.impl.ParkCard;
import net.garvotia.data.model.Equipment;
import net.garvotia.fragment.MapViewBaseFragment;

public class EquipmentFragment extends MapViewBaseFragment implements ActionsCard.OnActionClickListener {

    /**
     * Argument key under which create stores the equipment and onCreate reads it back.
     */
    private static final String EXTRA_EQUIPMENT = "EquipmentDetailsFragment.EXTRA_EQUIPMENT";

    private Equipment  mEquipment;
    private EquipmentCard mCard;
    private ActionsCard mActionCard;

    /**
     * Crée une instance de {@link EquipmentFragment}.
     */
    public static EquipmentFragment create(final Equipment equipment) {
        final EquipmentFragment fragment = new EquipmentFragment();
        final Bundle args = new Bundle();
        args.putParcelable(EXTRA_EQUIPMENT, equipment);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance and its cards survive configuration changes, which is why onStart gives
        // both cards the current context.
        setRetainInstance(true);
        // getArguments is non-null only when the fragment was built with create.
        mEquipment = getArguments().getParcelable(EXTRA_EQUIPMENT);

        mCard = getEquipmentCard(mEquipment);

        mActionCard = new ActionsCard(requireContext());
        mActionCard.setTintColor(ContextCompat.getColor(requireContext(), mEquipment.getType().getColorRes()));
        mActionCard.setOnActionClickListener(this);
    }

    public EquipmentCard getEquipmentCard(Equipment equipment) {
        final EquipmentCard card;

        // Only the bicloo and park types have a card; any other type throws IllegalStateException
        // from onCreate.
        switch (equipment.getType()) {
            case TYPE_BICLOO:
                card = new BiclooCard(getActivity());
                break;
            case TYPE_PARK:
                card = new ParkCard(getActivity());
                break;
            default:
                throw new IllegalStateException();
        }
        // The card is given its equipment before the views are built in onViewCreated.
        card.setEquipment(equipment);
        return card;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_equipment, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Equipment.Type type = mEquipment.getType();
        final int color = ContextCompat.getColor(requireContext(), type.getColorRes());

        final TextView headerView= (TextView) view.findViewById(R.id.header);
        headerView.setBackgroundColor(color);
        headerView.setText(mEquipment.getName());
        headerView.setCompoundDrawablesRelativeWithIntrinsicBounds(type.getIconMediumRes(), 0, 0, 0);


        final ViewGroup frame = (ViewGroup) view.findViewById(R.id.fragmentContentFrame);
        frame.addView(mCard.getView(frame));
        frame.addView(mActionCard.getView(frame));

        // The comment action is hidden, matching the empty onComment.
        mActionCard.setActionCommentVisible(false);
    }

    public void onStart() {
        super.onStart();
        // A kept instance outlives its activity, so each card's context is replaced with the
        // current one on every start.
        mCard.setContext(requireContext());
        mActionCard.setContext(requireContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        this.mCard.onResume();
        this.mActionCard.onResume();
    }

    @Override
    public void onPause() {
        // The cards are paused before the base class pauses, which reverses the order used in
        // onResume.
        this.mCard.onPause();
        this.mActionCard.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        this.mCard.onDestroy();
        this.mActionCard.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onGoThere() {
        startActivity(GoToActivity.create(requireContext(), mEquipment));
    }

    @Override
    public void onStartHere() {
        // Same as onGoThere, but passes true as the extra argument to GoToActivity.create.
        startActivity(GoToActivity.create(requireContext(), mEquipment, true));
    }

    @Override
    public void onComment() {

    }
}
