// Stand-in for the Google Maps SDK (play-services-maps): the real map needs Google Play services
// to render, which Robolectric lacks. A camera move, resolved by GoogleMap.moveCamera (bounds need
// the map's view size, as in the real SDK).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final CameraPosition position;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }
}
