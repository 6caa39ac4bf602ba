/*
 * Shows the recorded route and the delivery stops on a map, with a side menu of groups, a menu for
 * map type and traffic, and footer links to the list and stats screens. onCreate builds the views
 * and requests the map. onMapReady stores the map, turns each delivery into a history event and
 * draws once the tiles have loaded. The location history held by the application object drives all
 * drawing: while the activity is resumed it is the history's listener, so new points and route
 * updates call redrawRoute, and onPause detaches it. redrawRoute fills the markers list, and
 * moveCamera reads it to fit the camera around every stop.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.fenvinix.LocationPilot.adapter.AppUtils;
import com.fenvinix.LocationPilot.model.ActionEvent;
import com.fenvinix.LocationPilot.model.Delivery;
import com.fenvinix.LocationPilot.model.Group;
import com.fenvinix.LocationPilot.model.LocationHistory;
import com.fenvinix.virtuern.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class RouteMapActivity extends BaseActivity implements OnMapReadyCallback, LocationHistory.Listener {
    /**
     * Null until onMapReady runs; the history callbacks and onResume skip drawing while it is
     * null, and setupMenuControls attaches its listeners only once it is set.
     */
    GoogleMap map;
    /**
     * Created in onCreate and rebuilt by each redrawRoute with one entry per history event, so
     * moveCamera fits only the markers from the latest draw.
     */
    List<Marker> markers;

    /**
     * Picks a target point, then either fits the camera around that point plus every marker, or
     * centers on it at a fixed or the current zoom. The target is the last point of the last path.
     * Expects getPaths() to hold at least one path.
     */
    private void moveCamera(GoogleMap googleMap, LocationHistory locationHistory, boolean defaultZoom, boolean fitMarkers) {
        LatLng latLng;
        // Without points on the current path, fall back to the last known device location.
        if (locationHistory.getPaths().get(locationHistory.getPaths().size() - 1).size() == 0) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            // With no location service the camera is left where it is.
            if (locationManager == null) {
                return;
            }
            try {
                // Passing false lets getBestProvider choose a provider even if it is currently
                // disabled.
                Location lastKnownLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
                if (lastKnownLocation == null) {
                    // With no cached fix the target becomes latitude 0, longitude 0.
                    latLng = new LatLng(0.0, 0.0);
                } else {
                    latLng = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
                }
            } catch (SecurityException e) {
                e.printStackTrace();
                // A null target skips every camera move below, so a missing location permission
                // leaves the view unchanged.
                latLng = null;
            }
        } else {
            List<LatLng> list = locationHistory.getPaths().get(locationHistory.getPaths().size() - 1);
            latLng = list.get(list.size() - 1);
        }
        if (latLng != null) {
            // The bounds always include the target, so build() has at least one point even when
            // there are no markers. The 30 dp padding keeps edge markers off the screen border.
            if (fitMarkers) {
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                for (Marker marker : this.markers) {
                    boundsBuilder.include(marker.getPosition());
                }
                boundsBuilder.include(latLng);
                // A bounds update with padding needs a map view that has been laid out;
                // redrawRoute asks for fitting only from the map-loaded callback and from
                // onResume.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), AppUtils.dpToPx(this, 30)));
                return;
            }
            CameraPosition.Builder positionBuilder = new CameraPosition.Builder();
            positionBuilder.target(latLng);
            // The default zoom of 12.8 is used when a route is first shown; the my-location button
            // passes false, so it recenters without changing the user's zoom.
            if (defaultZoom) {
                positionBuilder.zoom(12.8f);
            } else {
                positionBuilder.zoom(googleMap.getCameraPosition().zoom);
            }
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(positionBuilder.build()));
        }
    }

    @Override
    public void onBroadcast(Context context, Intent intent) {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onRouteUpdated(LocationHistory.HistoryEvent historyEvent) {
        // Route updates redraw without moving the camera, so the user's pan and zoom are kept.
        if (this.map != null) {
            redrawRoute(this.map, false);
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        Log.d("RouteMap", "MapReady");
        // Stored before setupMenuControls runs below, which returns early while the field is null.
        this.map = googleMap;
        // Only the history events are rebuilt here; drawing waits for the map-loaded callback.
        addRouteMarkers();
        try {
            // Throws SecurityException without location permission; the map then works without the
            // location dot.
            googleMap.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // The first draw waits for the map to finish loading so that the bounds-fitting camera
        // move has a laid-out map.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                RouteMapActivity.this.redrawRoute(googleMap, true);
            }
        });
        // The built-in location button is hidden; rm_myloc_btn below recenters on the latest route
        // point at the current zoom.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        findViewById(R.id.rm_myloc_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveCamera(googleMap, getDeliveryMapApplication().getLocationHistory(), false, false);
            }
        });
        setupMenuControls();
    }

    @Override
    public void onPointAdded(LatLng latLng) {
        if (this.map != null) {
            redrawRoute(this.map, false);
        }
    }

    /**
     * Redraws from scratch: one blue polyline, 10 px wide, for each non-empty history path and one
     * marker for each history event. The event tag picks the icon: "typeStart" gets the flag,
     * "typeCompleted" gray, and any other tag red. With moveToRoute the camera then fits the route
     * end and all markers.
     */
    public void redrawRoute(GoogleMap googleMap, boolean moveToRoute) {
        // clear() also removes every marker from the map, so the list is emptied too, keeping it
        // in step with what is shown.
        googleMap.clear();
        this.markers.clear();
        LocationHistory history = getDeliveryMapApplication().getLocationHistory();
        List<PolylineOptions> polylines = new ArrayList<>();
        for (List<LatLng> path : history.getPaths()) {
            PolylineOptions polyline = new PolylineOptions();
            polyline.width(10.0f);
            polyline.color(Color.BLUE);
            // Empty paths are skipped, so only paths with points become polylines.
            if (path.size() != 0) {
                polyline.addAll(path);
                polylines.add(polyline);
            }
        }
        for (LocationHistory.HistoryEvent historyEvent : history.getEvents()) {
            BitmapDescriptor icon = null;
            if (historyEvent.getTag().equals("typeStart")) {
                icon = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_start_flag_centered);
            } else if (historyEvent.getTag().equals("typeCompleted")) {
                icon = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_gray_centered);
            } else {
                icon = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_red_centered);
            }
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(historyEvent.getPoint());
            markerOptions.title(historyEvent.getLabel());
            // Places the icon's center on the event point instead of the default bottom-center
            // anchor.
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.icon(icon);
            // The Marker returned by addMarker is kept so that moveCamera can read its position.
            this.markers.add(googleMap.addMarker(markerOptions));
        }
        for (PolylineOptions polyline : polylines) {
            googleMap.addPolyline(polyline);
        }
        if (moveToRoute) {
            moveCamera(googleMap, history, true, true);
        }
    }

    /**
     * Each footer button switches screens through the BaseActivity helpers.
     */
    public void setupFooterButtons() {
        findViewById(R.id.rmFooterList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RouteMapActivity.this.showListScreen();
            }
        });
        findViewById(R.id.rmFooterStats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RouteMapActivity.this.showStatsScreen();
            }
        });
    }

    /**
     * Adds one row per user group to the side menu. Groups whose type starts with "DMR" are left
     * out.
     */
    public void populateSideMenu() {
        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout linearLayout = findViewById(R.id.sgLayout);
        for (final Group group : getDeliveryMapApplication().getUserSession().getGroups()) {
            if (!group.getType().equals("DMRECIPIENT") && !group.getType().startsWith("DMR")) {
                // Inflating without a parent drops the row root's layout parameters; addView then
                // gives the row the layout's default parameters.
                View inflate = layoutInflater.inflate(R.layout.side_group_item, null);
                ((TextView) inflate.findViewById(R.id.gsiTxt)).setText(group.getName());
                // Rows with an image URL show the network image and hide the short name; the
                // others show the short name in upper case instead.
                if (AppUtils.isNotEmpty(group.getImageUrl())) {
                    String serverUrl = getDeliveryMapApplication().getBaseUrl();
                    // The server URL's last character is dropped before the image path is
                    // appended. An empty server URL makes substring throw.
                    String imageUrl = serverUrl.substring(0, serverUrl.length() - 1) + group.getImageUrl();
                    inflate.findViewById(R.id.gsiShortName).setVisibility(View.GONE);
                    inflate.findViewById(R.id.gsiImage).setVisibility(View.VISIBLE);
                    ((NetworkImageView) inflate.findViewById(R.id.gsiImage)).setImageUrl(imageUrl, getDeliveryMapApplication().getImageLoader());
                } else {
                    inflate.findViewById(R.id.gsiShortName).setVisibility(View.VISIBLE);
                    inflate.findViewById(R.id.gsiImage).setVisibility(View.GONE);
                    ((TextView) inflate.findViewById(R.id.gsiShortName)).setText(group.getShortName().toUpperCase());
                }
                // Only the group whose guid matches the selected group's guid is highlighted.
                if (getDeliveryMapApplication().getCurrentGroup().getGuid().equals(group.getGuid())) {
                    inflate.setBackgroundColor(Color.parseColor("#fdea5d"));
                } else {
                    inflate.setBackgroundColor(Color.WHITE);
                }
                // The tapped group goes into the event with type 2, and the list screen
                // opens afterwards.
                inflate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActionEvent actionEvent = new ActionEvent();
                        actionEvent.setType(2);
                        actionEvent.setGroup(group);
                        RouteMapActivity.this.getDeliveryMapApplication().setActionEvent(actionEvent);
                        RouteMapActivity.this.showListScreen();
                    }
                });
                // Nothing is removed from sgLayout first, so each call appends a full set of rows;
                // onCreate calls this once.
                linearLayout.addView(inflate);
            }
        }
    }

    /**
     * Wires the options overlay: the open and back buttons show and hide rmMenuParent, the radio
     * group sets the map type and the checkbox toggles traffic. It returns early without a map
     * because those listeners dereference map directly. It runs from onMapReady and again on each
     * later resume, and each call replaces the earlier listeners.
     */
    public void setupMenuControls() {
        if (this.map == null) {
            return;
        }
        findViewById(R.id.rm_options_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RouteMapActivity.this.findViewById(R.id.rmMenuParent).setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.rmMenuBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RouteMapActivity.this.findViewById(R.id.rmMenuParent).setVisibility(View.GONE);
            }
        });
        // Consumes clicks so they do not fall through to the menu background.
        findViewById(R.id.rmMenuLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        ((RadioGroup) findViewById(R.id.rmMenuTypeGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // An unknown id leaves the map type unchanged.
                switch (checkedId) {
                    case R.id.rmMenuTypeMap:
                        RouteMapActivity.this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        return;
                    case R.id.rmMenuTypeSat:
                        RouteMapActivity.this.map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        return;
                    case R.id.rmMenuTypeTerrain:
                        RouteMapActivity.this.map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                        return;
                    default:
                        return;
                }
            }
        });
        ((CheckBox) findViewById(R.id.rm_traffic_check)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                RouteMapActivity.this.map.setTrafficEnabled(isChecked);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // 0 is View.VISIBLE: an open options menu is closed first, and the back press goes no
        // further.
        if (findViewById(R.id.rmMenuParent).getVisibility() == 0) {
            findViewById(R.id.rmMenuParent).setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
        // Zero animation resources switch screens without a visible transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.route_map_meta);
        // Created before the map is requested, so redrawRoute always has a list to clear.
        this.markers = new ArrayList<>();
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.rmMapFragment)).getMapAsync(this);
        setupFooterButtons();
        setupHeader();
        populateSideMenu();
        overridePendingTransition(0, 0);
        findViewById(R.id.logOutRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each row sends its own type to handleAction: 0 here, 1 for clock out, 2
                // for the side-menu groups.
                ActionEvent actionEvent = new ActionEvent();
                actionEvent.setType(0);
                RouteMapActivity.this.getDeliveryMapApplication().setActionEvent(actionEvent);
                RouteMapActivity.this.showListScreen();
            }
        });
        findViewById(R.id.clockOutRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActionEvent actionEvent = new ActionEvent();
                actionEvent.setType(1);
                RouteMapActivity.this.getDeliveryMapApplication().setActionEvent(actionEvent);
                RouteMapActivity.this.showListScreen();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Screens that pass the "noTransition" extra get the redelivered activity shown without an
        // animation.
        if (intent.hasExtra("noTransition")) {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching on pause stops history events from redrawing a screen that is not visible;
        // onResume registers again.
        getDeliveryMapApplication().getLocationHistory().resetListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getDeliveryMapApplication().getLocationHistory().setListener(this);
        // On the first resume the map is usually not ready, and onMapReady does the first draw.
        // Later resumes redraw, fit the camera and rewire the menu.
        if (this.map != null) {
            redrawRoute(this.map, true);
            setupMenuControls();
        }
    }

    /**
     * Rebuilds the history's events from the delivery list after clearing them. Each delivery adds
     * one event at its destination's coordinates, labeled with the destination name.
     */
    public void addRouteMarkers() {
        getDeliveryMapApplication().getLocationHistory().clearEvents(true, this);
        for (Delivery delivery : getDeliveryMapApplication().getDeliveries()) {
            // DELIVERED or CANCELLED gives "typeCompleted" (gray icon). Any other status, such as
            // NEW, gives "typeOutstanding", which redrawRoute draws red.
            boolean completed = delivery.getStatus().equals("CANCELLED");
            if (delivery.getStatus().equals("DELIVERED")) {
                completed = true;
            }
            String eventType = completed ? "typeCompleted" : "typeOutstanding";
            getDeliveryMapApplication().getLocationHistory().addEvent(delivery.getId(), new LatLng(delivery.getDestination().getLocation().getLatitude(), delivery.getDestination().getLocation().getLongitude()), eventType, delivery.getDestination().getName(), this);
        }
    }

    /**
     * Loads the session photo into the header button, or a default image under the base URL when
     * the photo URL is empty; side_menu_ic shows while loading and on error. Three header views
     * open the side menu.
     */
    public void setupHeader() {
        String str = getDeliveryMapApplication().getBaseUrl() + "/dssb/assets/images/person_bb.png";
        if (AppUtils.isNotEmpty(getDeliveryMapApplication().getUserSession().getPhotoUrl())) {
            str = getDeliveryMapApplication().getUserSession().getPhotoUrl();
        }
        ImageView imageView = findViewById(R.id.headerMenuBtn);
        getDeliveryMapApplication().getImageLoader().get(str, ImageLoader.getImageListener(imageView, R.drawable.side_menu_ic, R.drawable.side_menu_ic));
        findViewById(R.id.headerMenuBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RouteMapActivity.this.openSideMenu();
            }
        });
        findViewById(R.id.rmLeftMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RouteMapActivity.this.openSideMenu();
            }
        });
        findViewById(R.id.rmLeftTxt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RouteMapActivity.this.openSideMenu();
            }
        });
        // INVISIBLE keeps the text's layout space, unlike GONE, while the logo image takes its
        // place.
        findViewById(R.id.rmLeftTxt).setVisibility(View.INVISIBLE);
        findViewById(R.id.rmLeftMenu).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.rmLeftMenu)).setImageResource(R.drawable.header_logo);
    }
}
