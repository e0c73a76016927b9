package net.garvotia.routes.data.model

import com.google.android.gms.maps.model.LatLng
import java.util.BitSet

data class PolylineDescriptor(
    val points: List<LatLng>,
    val stopsMask: BitSet,
)
