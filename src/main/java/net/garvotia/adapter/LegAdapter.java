/*
 * Feeds a RecyclerView with itinerary legs, optionally preceded by one header row whose layout is
 * given as a resource id. A nonzero header id shifts every leg down one row, and getHeaderOffset,
 * getPositionWithHeader and getItemCount all derive from that id. Each leg row shows a LegView
 * plus a perturbation marker, which is visible only when the leg's route code is in the disturbed
 * set. Row, shortcut and marker clicks go to the optional listener.
 */
package net.garvotia.adapter;

import android.content.Context;
import android.support.v4.util.ArraySet;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.garvotia.R;
import net.garvotia.data.model.Itinerary;
import net.garvotia.view.LegView;

/**
 * Adapter pour l'affichage d'une liste d'étapes.
 * 
 */
public class LegAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callback
     */
    public interface OnLegClickListener {
        void onLegClick(final Itinerary.Leg leg);

        void onShortcutClick(final Itinerary.Leg leg);

        void onPerturbationClick(final Itinerary.Leg leg);
    }

    private final OnLegClickListener mOnLegClickListener;
    private final List<Itinerary.Leg> mLegs;
    /**
     * Holds its own copy of the codes passed to setDisturbedRoutes, so later changes to the
     * caller's set are not seen until it is called again.
     */
    private final ArraySet<String> mDisturbedRouteCodes = new ArraySet<>();

    private final LayoutInflater mLayoutInflater;

    /**
     * 0 means no header. setHeaderView does not notify the RecyclerView, so it should be called
     * before the list is shown.
     */
    private int mHeaderResId;

    public LegAdapter(final Context context, final List<Itinerary.Leg> legs, OnLegClickListener onLegClickListener) {
        mLayoutInflater = LayoutInflater.from(context);
        mOnLegClickListener = onLegClickListener;
        mLegs = legs;
    }

    /**
     * Spécifie le layout servant à afficher un header dans la liste.
     * 
     * @param headerResId
     *            identifiant de la resource.
     */
    public void setHeaderView(final int headerResId) {
        mHeaderResId = headerResId;
    }

    public void setDisturbedRoutes(ArraySet<String> disturbedRouteCodes) {
        mDisturbedRouteCodes.clear();
        mDisturbedRouteCodes.addAll(disturbedRouteCodes);
        // Any row's marker may change, so every row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The header row has view type 0 and every leg row has type 1.
        if (isHeaderPosition(position)) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This passes the view type, not a position, to isHeaderPosition. It works because the
        // header type is 0, so the check is true exactly when a header is set and the type is 0.
        if (isHeaderPosition(viewType)) {
            final View view = mLayoutInflater.inflate(mHeaderResId, parent, false);
            return new HeaderViewHolder(view);
        } else {
            final ViewGroup view = (ViewGroup) mLayoutInflater.inflate(R.layout.list_item_leg, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A header holder has nothing to bind.
        if (holder instanceof ViewHolder) {
            bindLegView((ViewHolder) holder, position);
        }
    }

    private void bindLegView(final ViewHolder holder, final int position) {
        // The adapter position is converted to a leg index. For example, with a header and 3 legs,
        // position 3 gives index 2, which equals size minus 1, so that row is marked last.
        final Itinerary.Leg leg = mLegs.get(getPositionWithHeader(position));
        final boolean isLast = getPositionWithHeader(position) == mLegs.size() - 1;

        holder.legView.setIsLast(isLast);
        holder.legView.setLeg(leg);

        final String routeCode = leg.getRouteCode();
        // A null or empty route code never shows the marker.
        final boolean hasPerturbation = !TextUtils.isEmpty(routeCode) && mDisturbedRouteCodes.contains(routeCode);

        holder.perturbation.setVisibility(hasPerturbation ? View.VISIBLE : View.GONE);

        // Without a listener, rows get no click handlers at all.
        if (mOnLegClickListener != null) {
            holder.view.setOnClickListener(v -> mOnLegClickListener.onLegClick(leg));
            holder.legView.setShortcutClickListener(mOnLegClickListener::onShortcutClick);
            holder.perturbation.setOnClickListener(v -> mOnLegClickListener.onPerturbationClick(leg));
        }
    }

    /**
     * Takes an index into the leg list, not an adapter position; with a header, adapter position p
     * maps to index p - 1.
     */
    public Itinerary.Leg getItem(final int position) {
        return mLegs.get(position);
    }

    @Override
    public int getItemCount() {
        // For example, 3 legs plus a header gives 4 rows.
        return mLegs.size() + getHeaderOffset();
    }

    /**
     * Indique si la position correspond au header.
     * 
     * @param position
     *            position à tester.
     */
    private boolean isHeaderPosition(final int position) {
        return mHeaderResId != 0 && position == 0;
    }

    /**
     * Renvoi la position d'un élément sans celle du header.
     * 
     * @param position
     *            position de l'élément en prenant en compte le header.
     * @return position de l'élément sans compter un éventuel header.
     */
    private int getPositionWithHeader(final int position) {
        return position - getHeaderOffset();
    }

    /**
     * @return décalage dû à la présence d'un header.
     */
    private int getHeaderOffset() {
        return mHeaderResId == 0 ? 0 : 1;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final View view;

        public final LegView legView;
        public final View perturbation;

        public ViewHolder(final ViewGroup view) {
            super(view);
            this.view = view;

            // Child views are looked up once per holder, not on every bind.
            this.legView = (LegView) view.findViewById(R.id.itemLeg);
            this.perturbation = view.findViewById(R.id.itemPerturbation);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View view) {
            super(view);
        }
    }

}
