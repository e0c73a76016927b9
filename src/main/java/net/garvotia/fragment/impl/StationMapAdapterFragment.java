/*
 * Map fragment that shows stop equipments through a StationMapWrapper. The first tap on a marker
 * selects and expands it, and a tap on a marker that is already detailed opens StationActivity for
 * that equipment. Both cases are logged through AnswerUtils.
 */
package net.garvotia.fragment.impl;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import net.garvotia.activity.StationActivity;
import net.garvotia.data.model.Equipment;
import net.garvotia.fragment.EquipmentMapAdapterFragment;
import net.garvotia.map.wrapper.MapWrapper;
import net.garvotia.map.wrapper.StationMapWrapper;
import net.garvotia.utils.AnswerUtils;
import net.garvotia.utils.LogUtil;

/**
 * Fragment de carte affichant les stations.
 */
public class StationMapAdapterFragment extends EquipmentMapAdapterFragment {

    private static final String TAG = LogUtil.makeLogTag(StationMapAdapterFragment.class);

    public StationMapAdapterFragment() {
        // Tells the base fragment to show equipment of the stop type.
        super(Equipment.Type.TYPE_STOP);
    }

    @Override
    protected MapWrapper<Equipment> createMapWrapper(@NonNull Activity host, @NonNull GoogleMap map) {
        return new StationMapWrapper(host, map);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        final MapWrapper<Equipment> mapWrapper = getMapWrapper();
        // Returning false when there is no wrapper yet or the marker is unknown leaves the tap to
        // the map's default handling.
        if (mapWrapper == null) return false;

        final Equipment item = mapWrapper.getItemByMarker(marker);
        if (item == null) return false;

        // Returning true below marks the tap as handled in either case.
        if (mapWrapper.isDetailed(item.getId())) {
            final Intent intent = StationActivity.create(getActivity(), item);
            requireContext().startActivity(intent);
            AnswerUtils.logMapEquipmentOpen(item);
        } else {
            mapWrapper.select(item);
            AnswerUtils.logMapEquipmentExpand(item);
        }

        return true;
    }
}
