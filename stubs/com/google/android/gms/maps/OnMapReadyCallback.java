// Stand-in for the Google Maps SDK (play-services-maps): the real map needs Google Play services
// to render, which Robolectric lacks, so the real SupportMapFragment never calls onMapReady.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
