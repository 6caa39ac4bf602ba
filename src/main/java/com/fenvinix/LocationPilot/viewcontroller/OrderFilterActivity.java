/*
 * Shows a filter screen for the delivery list, with three sections of choices: collections, status
 * and type. Each choice shows a count worked out from the application's current deliveries. Every
 * time the screen starts, rebuildOptions recounts, clears the layout and inflates one row per
 * choice, marking the row whose sub-type matches the stored filter. Tapping any other row stores a
 * new OrderFilter in the application and closes the screen.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvinix.LocationPilot.adapter.AppUtils;
import com.fenvinix.LocationPilot.adapter.FontManager;
import com.fenvinix.LocationPilot.model.Delivery;
import com.fenvinix.LocationPilot.model.OrderFilter;
import com.fenvinix.virtuern.R;

import java.util.ArrayList;
import java.util.List;

public class OrderFilterActivity extends BaseActivity {

    /**
     * Counters are fields so countOrders can fill them and the add*Filters methods can read them;
     * they are reset on every rebuild.
     */
    private int totalCount = 0;
    private int activeCount = 0;
    private int inactiveCount = 0;

    private int newCount = 0;
    private int acceptedCount = 0;
    private int pickingUpCount = 0;
    private int enrouteCount = 0;
    private int approachingCount = 0;
    private int atLocationCount = 0;
    private int completeCount = 0;
    private int cancelledCount = 0;
    private int rejectedCount = 0;
    private int undeliverableCount = 0;

    private int regularCount = 0;
    private int pickupCount = 0;
    private int returnCount = 0;

    @Override
    public void onCreate(Bundle bundleActivity) {
        super.onCreate(bundleActivity);
        setContentView(R.layout.order_filter);
        initBaseViews();
    }

    /**
     * Setup runs in onStart rather than onCreate, so the counts are recomputed each time the
     * screen becomes visible again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FontManager fm = FontManager.getInstance(OrderFilterActivity.this);
        ((TextView)findViewById(R.id.ofHeaderCancel)).setTypeface(fm.getBoldTypeface());
        ((TextView)findViewById(R.id.ofHeaderTitle)).setTypeface(fm.getBoldTypeface());

        findViewById(R.id.ofHeaderCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rebuildOptions();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.new_activity_out, R.anim.new_activity_up);
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onBroadcast(Context context, Intent receivedBroadcastIntent) {
    }

    @Override
    public void onConnected() {
    }


    /**
     * Counts first so the rows get current numbers. The layout is emptied before rows are added;
     * otherwise a second rebuild would repeat every section. If no inflater is returned, the
     * screen is left empty.
     */
    private void rebuildOptions() {
        countOrders();
        LinearLayout mainLayout = findViewById(R.id.ofOptionsLayout);
        mainLayout.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) OrderFilterActivity.this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        OrderFilter filter = getDeliveryMapApplication().getOrderFilter();
        if(inflater != null) {
            addCollectionFilters(filter, mainLayout, inflater);
            addStatusFilters(filter, mainLayout, inflater);
            addTypeFilters(filter, mainLayout, inflater);
        }
    }

    private void countOrders() {
        // Copies the application's list so the loop runs over a snapshot of the deliveries as they
        // were at this moment.
        List<Delivery> jobs = new ArrayList<>(getDeliveryMapApplication().getDeliveries());
        // Reset is needed because the fields keep their values between rebuilds; without it the
        // counts would add up on each onStart.
        totalCount = 0;
        activeCount = 0;
        inactiveCount = 0;
        newCount = 0;
        acceptedCount = 0;
        pickingUpCount = 0;
        enrouteCount = 0;
        approachingCount = 0;
        atLocationCount = 0;
        completeCount = 0;
        cancelledCount = 0;
        rejectedCount = 0;
        undeliverableCount = 0;
        regularCount = 0;
        pickupCount = 0;
        returnCount = 0;
        for (Delivery j :
                jobs) {
            totalCount++;

            // Type codes 3000, 3001 and 3002 map to the Regular, Pickup and Return rows. Any other
            // type adds to the total only.
            switch (j.getType()) {
                case 3000:
                    regularCount++;
                    break;
                case 3001:
                    pickupCount++;
                    break;
                case 3002:
                    returnCount++;
                    break;
            }

            // Each known status adds to exactly one status counter and to either active or
            // inactive. For example, deliveries NEW, ENROUTE and DELIVERED give total 3, active 1,
            // inactive 2. A status not listed adds to the total only, so active plus inactive can
            // be less than total.
            switch (j.getStatus()) {

                case "NEW":
                    inactiveCount++;
                    newCount++;
                    break;
                case "ACCEPTED":
                    activeCount++;
                    acceptedCount++;
                    break;
                // WAITING is what the "Picking Up" row counts.
                case "WAITING":
                    activeCount++;
                    pickingUpCount++;
                    break;
                case "ENROUTE":
                    activeCount++;
                    enrouteCount++;
                    break;
                case "APPROACHING":
                    activeCount++;
                    approachingCount++;
                    break;
                case "AT_LOCATION":
                    activeCount++;
                    atLocationCount++;
                    break;
                case "DELIVERED":
                    inactiveCount++;
                    completeCount++;
                    break;
                case "CANCELLED":
                    inactiveCount++;
                    cancelledCount++;
                    break;
                case "REJECTED":
                    inactiveCount++;
                    rejectedCount++;
                    break;
                case "UNDELIVERABLE":
                    inactiveCount++;
                    undeliverableCount++;
                    break;

            }
        }
    }

    /**
     * Collection rows use main type 100 with sub-types 200 to 202; the All row shows the full
     * total.
     */
    private void addCollectionFilters(OrderFilter filter, LinearLayout mainLayout, LayoutInflater inflater) {
        mainLayout.addView(createSectionHeader("Collections"));
        // The selected row is found by comparing only the stored sub-type, which is unique across
        // all three sections.
        mainLayout.addView(createFilterItem("All", totalCount, inflater, mainLayout,
                filter.getSubType() == 200, 100, 200));
        mainLayout.addView(createFilterItem("Active", activeCount, inflater, mainLayout,
                filter.getSubType() == 201, 100, 201));
        mainLayout.addView(createFilterItem("Inactive", inactiveCount, inflater, mainLayout,
                filter.getSubType() == 202, 100, 202));
    }

    /**
     * Status rows use main type 101 with sub-types 300 to 309, in the same order as the status
     * cases in countOrders.
     */
    private void addStatusFilters(OrderFilter filter, LinearLayout mainLayout, LayoutInflater inflater) {
        mainLayout.addView(createSectionHeader("Status"));
        mainLayout.addView(createFilterItem("New", newCount, inflater, mainLayout,
                filter.getSubType() == 300, 101, 300));
        mainLayout.addView(createFilterItem("Accepted", acceptedCount, inflater, mainLayout,
                filter.getSubType() == 301, 101, 301));
        mainLayout.addView(createFilterItem("Picking Up", pickingUpCount, inflater, mainLayout,
                filter.getSubType() == 302, 101, 302));
        mainLayout.addView(createFilterItem("Enroute", enrouteCount, inflater, mainLayout,
                filter.getSubType() == 303, 101, 303));
        mainLayout.addView(createFilterItem("Approaching", approachingCount, inflater, mainLayout,
                filter.getSubType() == 304, 101, 304));
        mainLayout.addView(createFilterItem("At Location", atLocationCount, inflater, mainLayout,
                filter.getSubType() == 305, 101, 305));
        mainLayout.addView(createFilterItem("Complete", completeCount, inflater, mainLayout,
                filter.getSubType() == 306, 101, 306));
        mainLayout.addView(createFilterItem("Cancelled", cancelledCount, inflater, mainLayout,
                filter.getSubType() == 307, 101, 307));
        mainLayout.addView(createFilterItem("Rejected", rejectedCount, inflater, mainLayout,
                filter.getSubType() == 308, 101, 308));
        mainLayout.addView(createFilterItem("Undeliverable", undeliverableCount, inflater, mainLayout,
                filter.getSubType() == 309, 101, 309));
    }

    /**
     * Type rows use main type 102 with sub-types 401 to 403.
     */
    private void addTypeFilters(OrderFilter filter, LinearLayout mainLayout, LayoutInflater inflater) {
        mainLayout.addView(createSectionHeader("Type"));
        mainLayout.addView(createFilterItem("Regular", regularCount, inflater, mainLayout,
                filter.getSubType() == 401, 102, 401));
        mainLayout.addView(createFilterItem("Pickup", pickupCount, inflater, mainLayout,
                filter.getSubType() == 402, 102, 402));
        mainLayout.addView(createFilterItem("Return", returnCount, inflater, mainLayout,
                filter.getSubType() == 403, 102, 403));
    }

    /**
     * Inflates one row with its name and count. A selected row gets the highlighted background and
     * white text and no click listener, so tapping the current filter does nothing. An unselected
     * row replaces the application's filter with a fresh one that holds both main and sub-type,
     * redraws, and closes the screen.
     */
    private View createFilterItem(String name, int count, LayoutInflater inflater, LinearLayout mainLayout, boolean selected, final int mainType, final int subType) {
        // attachToRoot is false so the row gets layout params from the parent while the caller
        // adds it with addView.
        View itemView = inflater.inflate(R.layout.order_filter_item, mainLayout, false);
        TextView nameView = itemView.findViewById(R.id.ofi_name);
        TextView countView = itemView.findViewById(R.id.ofi_count);
        nameView.setText(name);
        countView.setText(String.valueOf(count));
        if (selected) {
            itemView.setBackgroundResource(R.drawable.of_filter_back_selected);
            nameView.setTextColor(Color.WHITE);
            countView.setTextColor(Color.WHITE);
        } else {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderFilter filter = new OrderFilter();
                    filter.setMainType(mainType);
                    filter.setSubType(subType);
                    getDeliveryMapApplication().setOrderFilter(filter);
                    rebuildOptions();
                    finish();
                }
            });
        }
        return itemView;
    }

    /**
     * Builds a section title in code: 20sp text, with margins of 30dp left, 20dp above and 5dp
     * below, converted to pixels for the device.
     */
    private TextView createSectionHeader(String title) {
        TextView header = new TextView(OrderFilterActivity.this);
        header.setText(title);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerParams.setMargins(AppUtils.dpToPx(OrderFilterActivity.this, 30), AppUtils.dpToPx(OrderFilterActivity.this, 20),
                0, AppUtils.dpToPx(OrderFilterActivity.this, 5));
        header.setLayoutParams(headerParams);
        return header;
    }
}
