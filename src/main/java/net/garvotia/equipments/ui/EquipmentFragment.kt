/*
 * Shows the details of one Equipment taken from the fragment arguments. In onCreate it reads the
 * equipment, picks a card that matches its type and builds an actions card that reports clicks
 * back here. When the view is created it tints both cards with the type's color, fills the header
 * and adds both card views to the content frame. Lifecycle calls are passed on to both cards, and
 * the go-there and start-here actions open GoToActivity for this equipment.
 */
package net.garvotia.equipments.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf

import net.garvotia.R
import net.garvotia.bikes.ui.BikeCard
import net.garvotia.core.ui.ActionsCard
import net.garvotia.core.ui.MapViewBaseFragment
import net.garvotia.equipments.data.model.Equipment
import net.garvotia.itineraries.ui.GoToActivity
import net.garvotia.parks.ui.ParkCard

class EquipmentFragment : MapViewBaseFragment(), ActionsCard.OnActionClickListener {

    private lateinit var actionCard: ActionsCard
    private lateinit var card: EquipmentCard
    private lateinit var equipment: Equipment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With the instance retained, onCreate and onDestroy are skipped on configuration changes,
        // so the cards built below outlive the view and the activity; this is why onStart gives
        // them the current context again.
        retainInstance = true

        // The arguments must hold the equipment under EXTRA_EQUIPMENT, as create sets up; if it is
        // missing, the !! throws NullPointerException.
        equipment = requireArguments().getParcelable<Equipment>(EXTRA_EQUIPMENT)!!
        card = getEquipmentCard(equipment)

        actionCard = ActionsCard(requireContext()).apply {
            onActionClickListener = this@EquipmentFragment
        }
    }

    /**
     * Bikes and parks get their own card classes, and every other type falls back to
     * DefaultEquipmentCard; the equipment is set before returning, so the card is filled before
     * its view is requested.
     */
    private fun getEquipmentCard(equipment: Equipment): EquipmentCard {
        val card: EquipmentCard = when (equipment.type) {
            Equipment.Type.TYPE_BIKE -> BikeCard(requireContext())
            Equipment.Type.TYPE_PARK -> ParkCard(requireContext())
            else -> DefaultEquipmentCard(requireContext())
        }

        card.setEquipment(equipment)
        return card
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_equipment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val equipmentType = equipment.type
        // One color, taken from the equipment type, tints both cards so they match the header
        // icon.
        val tintColor = ContextCompat.getColor(requireContext(), equipmentType.colorRes)
        card.setTintColor(tintColor)
        actionCard.setTintColor(tintColor)

        val header = view.findViewById<TextView>(R.id.header)
        header.text = equipment.name
        // Passing 0 for the top, end and bottom positions leaves those drawables empty, so only
        // the start-side type icon is shown.
        header.setCompoundDrawablesRelativeWithIntrinsicBounds(equipmentType.iconContainedRes, 0, 0, 0)

        // Cards
        val container = view.findViewById<ViewGroup>(R.id.fragmentContentFrame)
        // The views are added in this order, so the equipment card comes before the actions card
        // in the frame.
        container.addView(card.getView(container))
        container.addView(actionCard.getView(container))

        // Actions
        actionCard.isActionCommentVisible = false
    }

    override fun onStart() {
        super.onStart()
        // A retained fragment can be attached to a new activity, so the cards are given the
        // current context on every start.
        card.context = requireContext()
        actionCard.context = requireContext()
    }

    override fun onResume() {
        super.onResume()
        card.onResume()
        actionCard.onResume()
    }

    override fun onPause() {
        // The cards pause before super.onPause, the reverse of onResume, where they resume after
        // super.
        card.onPause()
        actionCard.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Runs only when the fragment is really destroyed, because retained instances skip this on
        // configuration changes.
        card.onDestroy()
        actionCard.onDestroy()
        super.onDestroy()
    }

    override fun onGoThere() {
        val goTo = GoToActivity.create(requireContext(), equipment)
        startActivity(goTo)
    }

    override fun onStartHere() {
        // Same as onGoThere, but passes true as the extra argument to GoToActivity.create.
        val goTo = GoToActivity.create(requireContext(), equipment, true)
        startActivity(goTo)
    }

    override fun onComment() {}

    override fun startTripTrack(checked: Boolean) {}

    companion object {
        /**
         * Use this factory and not the bare constructor, so the arguments carry the equipment that
         * onCreate requires.
         */
        fun create(equipment: Equipment): EquipmentFragment {
            return EquipmentFragment().apply {
                arguments = bundleOf(
                    EXTRA_EQUIPMENT to equipment
                )
            }
        }

        private const val EXTRA_EQUIPMENT = "EquipmentDetailsFragment.EXTRA_EQUIPMENT"
    }
}
