/*
 * Shows the day's delivery and driving figures, with the same header, footer and side-menu wiring
 * as the map screen. onCreate builds the views and shows figures from data already held. Each
 * onResume fetches user stats on a background thread, then recomputes on the UI thread. Order
 * counts come from the delivery list. Distance and top speed take the larger of the stored "today"
 * value and the value worked out from the shared location history.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.fenvinix.LocationPilot.adapter.AppUtils;
import com.fenvinix.LocationPilot.adapter.DeliveryUtils;
import com.fenvinix.LocationPilot.model.ActionEvent;
import com.fenvinix.LocationPilot.model.Delivery;
import com.fenvinix.LocationPilot.model.Group;
import com.fenvinix.LocationPilot.model.ItemStore;
import com.fenvinix.virtuern.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

public class StatsActivity extends BaseActivity {

    /**
     * The footer switches to the list or the map screen through the BaseActivity helpers.
     */
    public void setupFooterButtons() {
        findViewById(R.id.statsFooterList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showListScreen();
            }
        });
        findViewById(R.id.statsFooterMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMapScreen();
            }
        });
    }

    /**
     * Side-menu groups whose type starts with "DMR" are skipped.
     */
    public void populateSideMenu() {
        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout linearLayout = findViewById(R.id.sgLayout);
        for (final Group group : getDeliveryMapApplication().getUserSession().getGroups()) {
            if (!group.getType().equals("DMRECIPIENT") && !group.getType().startsWith("DMR")) {
                View inflate = layoutInflater.inflate(R.layout.side_group_item, null);
                ((TextView) inflate.findViewById(R.id.gsiTxt)).setText(group.getName());
                if (AppUtils.isNotEmpty(group.getImageUrl())) {
                    String serverUrl = getDeliveryMapApplication().getBaseUrl();
                    // Built as on the map screen: the base URL without its last character,
                    // followed by the group's image path.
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
                // A tap stores the group in a type 2 action event and opens the list screen.
                inflate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActionEvent actionEvent = new ActionEvent();
                        actionEvent.setType(2);
                        actionEvent.setGroup(group);
                        getDeliveryMapApplication().setActionEvent(actionEvent);
                        StatsActivity.this.showListScreen();
                    }
                });
                linearLayout.addView(inflate);
            }
        }
    }

    /**
     * Counts deliveries by status: NEW counts as new, DELIVERED or CANCELLED as completed, and
     * every other status as en route, so the three counts always add up to the total. It then
     * works out distance, top speed, average speed and clock-in time, and writes each into its
     * view.
     */
    public void showStatistics() {
        ItemStore.Item item = getDeliveryMapApplication().getUserSession().getStats().getItem("today");
        List<Delivery> deliveries = getDeliveryMapApplication().getDeliveries();
        int newCount = 0;
        int enrouteCount = 0;
        int completedCount = 0;
        for (Delivery delivery : deliveries) {
            if (delivery.getStatus().equals("NEW")) {
                newCount++;
            } else if (delivery.getStatus().equals("DELIVERED") || delivery.getStatus().equals("CANCELLED")) {
                completedCount++;
            } else {
                enrouteCount++;
            }
        }
        float kilometers = item.getKilometersDriven();
        float maxSpeed = item.getTopSpeed();
        // The speed values are read through the iterator; each one can raise the top speed, but
        // only values above 5 count toward the average.
        Iterator<Float> speedIterator = getDeliveryMapApplication().getLocationHistory().getSpeeds().iterator();
        float averageSpeed = 0.0f;
        float speedSamples = 0.0f;
        float speedSum = 0.0f;
        while (speedIterator.hasNext()) {
            float speed = speedIterator.next().floatValue();
            // maxSpeed ends up as the largest of the stored value and every history value.
            if (speed > maxSpeed) {
                maxSpeed = speed;
            }
            // Values of 5 or less are left out of the average. For example, speeds 3, 8 and 12
            // average (8 + 12) / 2 = 10, shown as 22 mph.
            if (speed > 5.0f) {
                speedSamples += 1.0f;
                speedSum += speed;
            }
        }
        double distance = 0.0d;
        Iterator<List<LatLng>> pathIterator = getDeliveryMapApplication().getLocationHistory().getPaths().iterator();
        while (pathIterator.hasNext()) {
            // computeLength gives the length of a path along the sphere in meters; a path with
            // fewer than two points adds 0.
            distance += SphericalUtil.computeLength(pathIterator.next());
        }
        double distanceKm = distance / 1000.0d;
        // For example, a stored 4.5 km and a history distance of 6.2 km show 6.2 km, or 3.84
        // miles.
        if (distanceKm > kilometers) {
            kilometers = (float) distanceKm;
        }
        // Converts kilometres to miles and the recorded speeds to mph.
        float miles = 0.62f * kilometers;
        // For example, a maxSpeed of 10 gives 22, and 10 kilometers give 6.2 miles.
        float topSpeed = maxSpeed * 2.2f;
        // With no sample above 5 the average stays 0; dividing 0 by 0 would give NaN.
        if (speedSamples != 0.0f) {
            averageSpeed = speedSum / speedSamples * 2.2f;
        }
        // The clock-in time is split as minutes: 135 gives "2h 15m", and 45 gives "45m" because
        // the hour part is left out when it is zero.
        int minutes = item.getClockInTime() % 60;
        int hours = item.getClockInTime() / 60;
        String timeElapsed = (hours > 0 ? hours + "h " : "") + minutes + "m";
        ((TextView) findViewById(R.id.statsTotalOrdersVal)).setText(String.valueOf(deliveries.size()));
        ((TextView) findViewById(R.id.statsNewOrdersVal)).setText(String.valueOf(newCount));
        ((TextView) findViewById(R.id.statsEnrouteOrdersVal)).setText(String.valueOf(enrouteCount));
        ((TextView) findViewById(R.id.statsCompleteOrdersVal)).setText(String.valueOf(completedCount));
        // The pattern "#.##" keeps at most two decimals and drops trailing zeros: 6.2 shows as
        // "6.2", and 22.0 as "22".
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        ((TextView) findViewById(R.id.statsTimeElapsedVal)).setText(timeElapsed);
        ((TextView) findViewById(R.id.statsMilesTraveledVal)).setText(decimalFormat.format(miles) + " miles");
        ((TextView) findViewById(R.id.statsAverageSpeedVal)).setText(decimalFormat.format(averageSpeed) + " mph");
        ((TextView) findViewById(R.id.statsTopSpeedVal)).setText(decimalFormat.format(topSpeed) + " mph");
    }

    /**
     * Sets up the header as the map screen does: the session photo or a default image under the
     * base URL, with side_menu_ic while loading and on error. The header button and both left
     * views open the side menu.
     */
    public void setupHeader() {
        String str = getDeliveryMapApplication().getBaseUrl() + "/dssb/assets/images/person_bb.png";
        if (AppUtils.isNotEmpty(getDeliveryMapApplication().getUserSession().getPhotoUrl())) {
            str = getDeliveryMapApplication().getUserSession().getPhotoUrl();
        }
        ImageView imageView = findViewById(R.id.headerMenuBtn);
        getDeliveryMapApplication().getImageLoader().get(str, ImageLoader.getImageListener(imageView, R.drawable.side_menu_ic, R.drawable.side_menu_ic));
        getDeliveryMapApplication().getImageLoader().get(str, ImageLoader.getImageListener(imageView, R.drawable.side_menu_ic, R.drawable.side_menu_ic));
        findViewById(R.id.headerMenuBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatsActivity.this.openSideMenu();
            }
        });
        findViewById(R.id.statsLeftMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatsActivity.this.openSideMenu();
            }
        });
        findViewById(R.id.statsLeftTxt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatsActivity.this.openSideMenu();
            }
        });
        // INVISIBLE keeps the text's layout space while the logo image is shown in its place.
        findViewById(R.id.statsLeftTxt).setVisibility(View.INVISIBLE);
        findViewById(R.id.statsLeftMenu).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.statsLeftMenu)).setImageResource(R.drawable.header_logo);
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

    /**
     * Called from loadData's UI-thread step once the fetch has returned.
     */
    public void refreshStatistics() {
        showStatistics();
    }

    /**
     * fetchUserStats runs off the UI thread; the recompute is posted back with runOnUiThread
     * because showStatistics writes to views.
     */
    public void loadData() {
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                DeliveryUtils.fetchUserStats(StatsActivity.this.getDeliveryMapApplication());
                StatsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        StatsActivity.this.refreshStatistics();
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Zero animations give the back press no visible transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.stats_layout_meta);
        setupFooterButtons();
        setupHeader();
        populateSideMenu();
        // The first display uses the data already held, before the fetch started by onResume has
        // finished.
        showStatistics();
        overridePendingTransition(0, 0);
        findViewById(R.id.logOutRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActionEvent actionEvent = new ActionEvent();
                // Log out sends type 0 and clock out sends 1, matching the map screen.
                actionEvent.setType(0);
                getDeliveryMapApplication().setActionEvent(actionEvent);
                StatsActivity.this.showListScreen();
            }
        });
        findViewById(R.id.clockOutRow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActionEvent actionEvent = new ActionEvent();
                actionEvent.setType(1);
                getDeliveryMapApplication().setActionEvent(actionEvent);
                StatsActivity.this.showListScreen();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Callers that add "noTransition" get the redelivered activity shown without an animation.
        if (intent.hasExtra("noTransition")) {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume, including the first after onCreate, starts a new fetch followed by a
        // refresh.
        loadData();
    }
}
