/*
 * Flattens a list of deliveries into list rows: each delivery becomes one header row showing its
 * running number, sent time and coloured status, followed by one row per drop off showing a
 * pickup's name, phone and address. The constructor builds all rows up front as Delivery copies
 * tagged with an item index, and getView picks the layout and content from that index. Tapping a
 * location row stores its item in DeliveryState.selectedDelivery and then opens RouteMapActivity.
 */
package com.fenvinix.LocationPilot.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvinix.LocationPilot.DeliveryState;
import com.fenvinix.LocationPilot.model.Delivery;
import com.fenvinix.LocationPilot.viewcontroller.RouteMapActivity;
import com.fenvinix.virtuern.R;

import java.util.ArrayList;

/**
 * Displays a header row and one row per drop off location for each delivery.
 */
public class DeliveryAdapter extends BaseAdapter {
    /**
     * Flattened rows in display order; an item index of 0 marks a header, and index k points at
     * pickup k-1 of that delivery.
     */
    private ArrayList<Delivery> items;
    private Context context;

    /**
     * Rows are built once here, so adding or removing deliveries in the passed list afterwards
     * does not change the rows.
     */
    public DeliveryAdapter(Context context, ArrayList<Delivery> deliveries) {
        this.context = context;

        // this is used to set all of the items held in the list:
        // one header item plus one item per drop off for each delivery
        items = new ArrayList<Delivery>();

        for (Delivery delivery: deliveries) {
            // A delivery with 2 drop offs yields indices 0, 1 and 2, that is one header and two
            // location rows; with 0 drop offs only the header is added.
            for (int i = 0; i < delivery.getDropOffCount() + 1; i++) {
                items.add(new Delivery(delivery, i));
            }
        }

        // Logs the total row count with headers included; deliveries with 2 and 1 drop offs log 5.
        AppUtils.logMessage("DriverAdapter", "Number of delivery items = " + items.size());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since rows are only built in the constructor and never
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Delivery delivery = items.get(position);
        View view;
        
        // inflate view based on what type of data is being displayed
        {
            // A fresh view is inflated on every call and convertView is not used, so each row's
            // layout always matches its item type.
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (delivery.getItemIndex() == 0) {
                // header customer info
                view = inflater.inflate(R.layout.delivery_header_item,parent,false);
            } else {
                view = inflater.inflate(R.layout.delivery_customer_item,parent,false);
            }
        }

        // header info
        if (delivery.getItemIndex() == 0) {
            TextView startedText = view.findViewById(R.id.startedText);

            // headers up to this row give the delivery's number, whatever each one's drop off count
            int number = 0;
            // Example: with deliveries of 2 and 1 drop offs the rows are H, L, L, H, L; at
            // position 3 two headers are counted, so the second header shows number 2. The scan
            // costs time proportional to the position for each header row.
            for (int i = 0; i <= position; i++) {
                if (items.get(i).getItemIndex() == 0) number++;
            }

            // set numerical order of list in display
                if (view.findViewById(R.id.deliveryNumberText) != null)
            {
                ((TextView) view.findViewById(R.id.deliveryNumberText)).setText(context.getString(R.string.adapterDeliveryNumTxt) + number);
            }

            // set sent time
            ((TextView) view.findViewById(R.id.listTimeText)).setText(context.getString(R.string.sentAtTxt) + delivery.getSentTime());

            // always show text status
            view.findViewById(R.id.startBtn).setVisibility(View.GONE);
            startedText.setVisibility(View.VISIBLE);

            // A missing status is written back as NEW on this row's item, so the checks below can
            // call equals without a null status.
            if (delivery.getStatus() == null) {
                delivery.setStatus("NEW");
            }

            String statusLabel = delivery.getStatusLabel();
            // A non-empty label from the item overrides the built-in texts; only the colour still
            // depends on status, red for NEW and CANCELLED and green otherwise.
            if (AppUtils.isNotEmpty(statusLabel))
            {
                // custom text here for vehicle specific settings
                if (delivery.getStatus().equals("NEW") ||
                        delivery.getStatus().equals("CANCELLED"))
                {
                    startedText.setText(statusLabel);
                    startedText.setTextColor(Color.parseColor("#DB4334"));
                }
                else
                {
                    startedText.setText(statusLabel);
                    startedText.setTextColor(Color.parseColor("#8dc63f"));
                }
            }
            else {
                // Without a label, each known status maps to its string resource; red marks NEW
                // and CANCELLED, green the rest, and any other status leaves the text as inflated.
                if (delivery.getStatus().equals("NEW")) {
                    startedText.setText(context.getString(R.string.defaultNewTxt));
                    startedText.setTextColor(Color.parseColor("#DB4334"));
                } else if (delivery.getStatus().equals("ACCEPTED")) {
                    startedText.setText(context.getString(R.string.defaultAcceptedTxt));
                    startedText.setTextColor(Color.parseColor("#8dc63f"));
                } else if (delivery.getStatus().equals("WAITING")) {
                    startedText.setText(context.getString(R.string.defaultWaitingTxt));
                    startedText.setTextColor(Color.parseColor("#8dc63f"));
                } else if (delivery.getStatus().equals("ENROUTE")) {
                    startedText.setText(context.getString(R.string.defaultEnrouteTxt));
                    startedText.setTextColor(Color.parseColor("#8dc63f"));
                } else if (delivery.getStatus().equals("APPROACHING")) {
                    startedText.setText(context.getString(R.string.defaultApproachingTxt));
                    startedText.setTextColor(Color.parseColor("#8dc63f"));
                } else if (delivery.getStatus().equals("AT_LOCATION")) {
                    startedText.setText(context.getString(R.string.defaultAtLocationTxt));
                    startedText.setTextColor(Color.parseColor("#8dc63f"));
                } else if (delivery.getStatus().equals("DELIVERED")) {
                    startedText.setText(context.getString(R.string.defaultDeliveredTxt));
                    startedText.setTextColor(Color.parseColor("#8dc63f"));
                } else if (delivery.getStatus().equals("CANCELLED")) {
                    startedText.setText(context.getString(R.string.defaultCancelledTxt));
                    startedText.setTextColor(Color.parseColor("#DB4334"));
                }
            }

        } else { // customer info

            // darken view only in case of cancelled
            // white on other cases
            if (delivery.getStatus().equals("CANCELLED"))
                view.setBackgroundColor(Color.parseColor("#e6e6e6"));
            else
                view.setBackgroundColor(Color.parseColor("#ffffff"));

            ((TextView) view.findViewById(R.id.categoryText)).setText(context.getString(R.string.adapterBusiness));
            ((TextView) view.findViewById(R.id.listNameText)).setText(delivery.getPickups().get(delivery.getItemIndex() - 1).getName());
            ((TextView) view.findViewById(R.id.listPhoneText)).setText(delivery.getPickups().get(delivery.getItemIndex() - 1).getPhone());

            // Location rows read pickup itemIndex-1, so row index 1 shows the first pickup; the
            // second address line is appended after a comma only when it is non-empty.
            if (AppUtils.isNotEmpty(delivery.getPickups().get(delivery.getItemIndex() - 1).getLine2())) {
                ((TextView) view.findViewById(R.id.listAddress1Text)).
                        setText(delivery.getPickups().get(delivery.getItemIndex() - 1).getLine1()
                                + ", " + delivery.getPickups().get(delivery.getItemIndex() - 1).getLine2());
            } else {
                ((TextView) view.findViewById(R.id.listAddress1Text)).setText(delivery.getPickups().get(delivery.getItemIndex() - 1).getLine1());
            }

            ((TextView) view.findViewById(R.id.listAddressCity)).
                    setText(delivery.getPickups().get(delivery.getItemIndex() - 1).getCity());

            ((TextView) view.findViewById(R.id.listAddress2Text)).
                    setText(", " + delivery.getPickups().get(delivery.getItemIndex() - 1).getRegion() + " " + delivery.getPickups().get(delivery.getItemIndex() - 1).getPostalCode());

            // clicking on customer item takes you into details for that location
            view.findViewById(R.id.customer_item_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is captured as final so the click stores exactly this row's copy,
                    // carrying its item index, before the map screen is started.
                    DeliveryState.selectedDelivery = delivery;
                    Intent intent = new Intent(context, RouteMapActivity.class);
                    context.startActivity(intent);
                }
            });

        }
        return view;
    }
}
