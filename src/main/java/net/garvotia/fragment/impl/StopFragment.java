/*
 * Shows one stop as a header and a column of cards: schedules, traffic and actions, in that order.
 * The cards are created once in onCreate from the Stop and date arguments, then each one supplies
 * its view to the content frame in onViewCreated. The fragment passes its lifecycle calls and the
 * activity context on to every card, and the action card's buttons open the route, start point and
 * comment screens for this stop.
 */
package net.garvotia.fragment.impl;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.garvotia.R;
import net.garvotia.activity.GoToActivity;
import net.garvotia.activity.TrafficPostActivity;
import net.garvotia.card.Card;
import net.garvotia.card.impl.ActionsCard;
import net.garvotia.card.impl.SchedulesCard;
import net.garvotia.card.impl.TrafficsCard;
import net.garvotia.data.model.Stop;
import net.garvotia.fragment.MapViewBaseFragment;
import net.garvotia.utils.FormatUtils;
import net.garvotia.utils.LogUtil;
import net.garvotia.view.RouteView;

/**
 * Fragment affichant les horaires et les perturbations d'un arrêt.
 */
public class StopFragment extends MapViewBaseFragment implements ActionsCard.OnActionClickListener {

	private static final String TAG = LogUtil.makeLogTag(StopFragment.class);

	private static final String ARGS_STOP = "StopFragment.STOP";
	private static final String ARGS_DATE = "StopFragment.DATE";

	private Stop mStop;
	/**
	 * Built in onCreate; the order of this list sets the order of the cards on screen.
	 */
	private final List<Card> mCards = new ArrayList<>();

	/**
	 * Permet de créer une nouvelle instance du fragment.
	 *
	 * @param stop L'arrêt.
	 * @param date La date à afficher.
	 * @return Une instance du fragment.
	 */
	public static StopFragment create(final Stop stop, final Date date) {
		final Bundle args = new Bundle();
		args.putParcelable(ARGS_STOP, stop);
		args.putLong(ARGS_DATE, date.getTime());

		final StopFragment stopFragment = new StopFragment();
		stopFragment.setArguments(args);
		return stopFragment;
	}

	@Override
	@SuppressWarnings("ConstantConditions")
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		mStop = args.getParcelable(ARGS_STOP);
		// With no date argument, the current time is used.
		final Date date = new Date(args.getLong(ARGS_DATE, System.currentTimeMillis()));

		final SchedulesCard schedulesCard = new SchedulesCard(getActivity(), getFragmentManager());
		schedulesCard.setDate(date);
		schedulesCard.setStop(mStop);

		final ActionsCard actionsCard = new ActionsCard(getActivity());
		actionsCard.setOnActionClickListener(this);
		// Comments can only be posted when the date shown is today.
		actionsCard.setCommentEnabled(DateUtils.isToday(date.getTime()));

		final TrafficsCard trafficsCard = new TrafficsCard(getActivity());
		trafficsCard.setStop(mStop);
		// When the traffic card calls back, the comment action of the action card is hidden.
		trafficsCard.setCallback(() -> {
			actionsCard.setActionCommentVisible(false);
		});

		mCards.add(schedulesCard);
		mCards.add(trafficsCard);
		mCards.add(actionsCard);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_stop, container, false);
	}

	@Override
	@SuppressLint("NewApi")
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The root view must be a ViewGroup; when it has a LayoutTransition, CHANGING is enabled
		// so cards animate as their size changes.
		final LayoutTransition layoutTransition = ((ViewGroup) view).getLayoutTransition();
		if (layoutTransition != null) {
			layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
		}

		final ViewGroup fragmentContentFrame = (ViewGroup) view.findViewById(R.id.fragmentContentFrame);
		// Each card is tinted with the stop's back color and its view is added to the frame in
		// list order.
		for (final Card card : mCards) {
			card.setTintColor(mStop.getBackColor());
			final View cardView = card.getView(fragmentContentFrame);
			fragmentContentFrame.addView(cardView);
		}

		view.findViewById(R.id.header).setBackgroundColor(mStop.getBackColor());
		((TextView) view.findViewById(R.id.headerTitle)).setText(mStop.getName());
		((TextView) view.findViewById(R.id.headerSubtitle)).setText(FormatUtils.formatDirection(mStop.getDirectionName()));
		((RouteView) view.findViewById(R.id.headerIcon)).setRoute(mStop.getDarkColor(), mStop.getRouteLetter(), mStop.getRouteDecoration());
	}

	@Override
	public void onStart() {
		super.onStart();
		for (final Card card : mCards) {
			// Cards get the activity context again on each start, because they are kept while the
			// fragment is stopped and started.
			card.setContext(getActivity());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		for (final Card card : mCards) {
			card.onResume();
		}
	}

	@Override
	public void onPause() {
		// Cards are paused before the fragment pauses and resumed after it resumes.
		for (final Card card : mCards) {
			card.onPause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		for (final Card card : mCards) {
			card.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onGoThere() {
		startActivity(GoToActivity.create(getActivity(), mStop));
	}

	@Override
	public void onStartHere() {
		startActivity(GoToActivity.createForStartPoint(getActivity(), mStop));
	}

	@Override
	public void onComment() {
		startActivity(TrafficPostActivity.create(getActivity(), mStop));
	}
}
