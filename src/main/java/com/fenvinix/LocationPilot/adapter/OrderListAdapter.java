/*
 * Feeds a ListView with one row per Delivery from the activity's list. getView inflates the row
 * layout only when no recycled view is given, caches its child views in an OrderViewHolder stored
 * as the view's tag, and then rebinds every field on each call. Because rows are reused, each
 * visibility, colour and listener that varies is set again on every bind. Taps on the phone number
 * go through callPhone, which asks for the call permission before dialing. Taps on the address
 * open a map.
 */
package com.fenvinix.LocationPilot.adapter;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvinix.LocationPilot.model.Delivery;
import com.fenvinix.LocationPilot.viewcontroller.DriverActivity;
import com.fenvinix.virtuern.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class OrderListAdapter extends BaseAdapter {

    private DriverActivity activity;
    /**
     * Held by reference, not copied, so changes the caller makes show up on the next count or
     * bind. Positions index this list directly.
     */
    private ArrayList<Delivery> orders;

    public OrderListAdapter(DriverActivity activity, ArrayList<Delivery> orders){
        super();
        this.activity = activity;
        this.orders = orders;
    }

    /**
     * Uses Dexter to check CALL_PHONE. The number is dialed only once the permission is granted. A
     * denial shows a long toast and does not dial.
     */
    public void callPhone(final String phone) {
        Dexter.withActivity(activity)
                .withPermission(Manifest.permission.CALL_PHONE)
                .withListener(new PermissionListener() {
                    @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                        DeliveryUtils.dialPhone(phone, activity);
                    }

                    @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(activity, "We need your permission in order to access your phone, please set permissions in your settings or try again", Toast.LENGTH_LONG).show();
                    }

                    // Continues the request without showing an explanation, so the system
                    // permission prompt appears again.
                    @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    /**
     * The position serves as the id, so ids are not stable when the list is reordered or changed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups. It is created
     * only alongside a freshly inflated view.
     */
    static class OrderViewHolder{
        private LinearLayout headerLayout;
        private ImageView headerIcon;
        private ImageView headerArrow;
        private TextView headerTitle;

        private LinearLayout statusLayout;
        private TextView statusLabel;
        private TextView statusValue;
        private TextView statusTime;

        private LinearLayout phoneLayout;
        private TextView phoneLabel;
        private TextView phoneValue;

        private LinearLayout destLayout;
        private TextView destLabel;
        private TextView destValue;
        private ImageView syncIcon;
        private ImageView statusSyncIcon;
        private LinearLayout destAdrLayout;
        private TextView destAdrValue;

        /**
         * Requires the text views to be assigned first; getView calls it after all lookups. Labels
         * get the regular face and values the bold one, once per inflated row.
         */
        void applyFonts(Context context){
            FontManager fm = FontManager.getInstance(context);
            statusLabel.setTypeface(fm.getRegularTypeface());
            statusValue.setTypeface(fm.getBoldTypeface());
            statusTime.setTypeface(fm.getBoldTypeface());
            headerTitle.setTypeface(fm.getRegularTypeface());

            phoneLabel.setTypeface(fm.getRegularTypeface());
            phoneValue.setTypeface(fm.getBoldTypeface());

            destLabel.setTypeface(fm.getRegularTypeface());
            destAdrValue.setTypeface(fm.getBoldTypeface());
            destValue.setTypeface(fm.getBoldTypeface());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Delivery delivery = orders.get(position);
        OrderViewHolder holder = null;

        if (convertView == null){
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passes the parent for layout parameters but does not attach, because the ListView
            // adds the returned view itself.
            convertView = inflater.inflate(R.layout.order_item_718, parent, false);

            holder = new OrderViewHolder();
            holder.headerLayout = convertView.findViewById(R.id.oi718MainHeader);
            holder.headerIcon = convertView.findViewById(R.id.oi718MainHeaderIcon);
            holder.headerArrow = convertView.findViewById(R.id.oi718MainHeaderArrow);
            holder.headerTitle = convertView.findViewById(R.id.oi718MainHeaderTitle);
            holder.statusLayout = convertView.findViewById(R.id.oi718MainStatus);
            holder.statusLabel = convertView.findViewById(R.id.oi718MainStatusLbl);
            holder.statusValue = convertView.findViewById(R.id.oi718MainStatusValue);
            holder.statusTime = convertView.findViewById(R.id.oi718MainStatusTime);
            holder.phoneLayout = convertView.findViewById(R.id.oi718MainPhone);
            holder.phoneLabel = convertView.findViewById(R.id.oi718MainPhoneLbl);
            holder.phoneValue = convertView.findViewById(R.id.oi718MainPhoneValue);
            holder.destLayout = convertView.findViewById(R.id.oi718MainDest);
            holder.destLabel = convertView.findViewById(R.id.oi718MainDestLbl);
            holder.destValue = convertView.findViewById(R.id.oi718MainDestValue);
            holder.destAdrValue = convertView.findViewById(R.id.oi718MainDestAdrValue);
            holder.destAdrLayout = convertView.findViewById(R.id.oi718MainDestAdr);
            holder.syncIcon = convertView.findViewById(R.id.oi718MainSyncIcon);
            holder.statusSyncIcon = convertView.findViewById(R.id.oi718StatusSyncIcon);
            holder.applyFonts(activity);
            // Stored as the tag so the else branch can recover the holder when this view comes
            // back as convertView.
            convertView.setTag(holder);
        } else {
            holder = (OrderViewHolder) convertView.getTag();
        }

        // Set first as the default title; the 3002 branch below overwrites it.
        holder.headerTitle.setText(delivery.getDestination().getName());


        holder.statusValue.setText(delivery.getStatusLabel());
        holder.destValue.setText(delivery.getDestination().getName());
        // Shows the formatted number underlined, while the click listener dials the raw
        // unformatted phone. The listener is replaced on every bind so a recycled row never dials
        // a previous delivery.
        if(AppUtils.isValidPhone(delivery.getDestination().getPhone())) {
            Spanned pn = Html.fromHtml("<u>" + AppUtils.formatPhone(delivery.getDestination().getPhone()) + "</u>");
            holder.phoneValue.setText(pn);
            holder.phoneValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callPhone(delivery.getDestination().getPhone());
                }
            });
        } else {
            // Hiding here is not undone in this branch; the status block below sets phoneLayout
            // visibility on every path.
            holder.phoneLayout.setVisibility(View.GONE);
        }
        // Newlines become br tags because HTML parsing treats raw newlines as spaces. The whole
        // address is underlined and opens in maps when tapped.
        Spanned destLine = Html.fromHtml("<u>"+DeliveryUtils.formatAddress(delivery.getDestination()).replace("\n", "<br/>")+"</u>");
        holder.destAdrValue.setText(destLine);
        holder.destAdrValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeliveryUtils.openInMaps(delivery.getDestination(), activity);
            }
        });

        // Takes the relative day label from the delivery's millisecond timestamp. A label equal to
        // "today" in any case is replaced by a 12-hour US clock time, for example 02:30 PM.
        String timeStr = AppUtils.formatRelativeDay(activity, delivery.getDate().getTime());
        if (timeStr.toLowerCase().equals("today")){
            timeStr = new SimpleDateFormat("hh:mm a", Locale.US).format(delivery.getDate());
        }
        holder.statusTime.setText(timeStr);
        // Used only when the status is DELIVERED. Types 3001 and 3002 change this text, the
        // destination label and the header icon. Every branch sets the icon's visibility so
        // recycled rows stay correct.
        String doneLabel = "Delivered";
        if (delivery.getType() == 3001){
            holder.headerIcon.setVisibility(View.VISIBLE);;
            holder.destLabel.setText("Pickup:");
            doneLabel = "Picked Up";
        } else if (delivery.getType() == 3002){
            holder.headerIcon.setVisibility(View.VISIBLE);
            holder.destLabel.setText("To:");
            doneLabel = "Returned";
            String returnTextAndName  = "Return from " + delivery.getDestination().getName();
            holder.headerTitle.setText(returnTextAndName);
        }
        else {
            holder.headerIcon.setVisibility(View.INVISIBLE);
            holder.destLabel.setText("To:");
        }

        // getStatus() must be non-null, since equals is called on it. NEW rows get a yellow
        // background and all others white, set every time because recycled views keep their last
        // colour.
        if (delivery.getStatus().equals("NEW")) {
            convertView.setBackgroundColor(Color.parseColor("#FAFF71"));
        } else {
            convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }

        // The three final statuses hide the phone, destination and address sections. DELIVERED
        // also replaces the status text with the type-specific done label in green. CANCELLED and
        // UNDELIVERABLE keep the status label but colour it red. Every other status restores the
        // sections in black text, showing the phone only when it is valid.
        if (delivery.getStatus().equals("DELIVERED")){
            holder.phoneLayout.setVisibility(View.GONE);
            holder.destLayout.setVisibility(View.GONE);
            holder.destAdrLayout.setVisibility(View.GONE);
            holder.statusValue.setTextColor(Color.parseColor("#31963F"));
            holder.statusValue.setText(doneLabel);
        } else if (delivery.getStatus().equals("CANCELLED")){
            holder.phoneLayout.setVisibility(View.GONE);
            holder.destLayout.setVisibility(View.GONE);
            holder.destAdrLayout.setVisibility(View.GONE);
            holder.statusValue.setTextColor(Color.parseColor("#EC2027"));
        } else if (delivery.getStatus().equals("UNDELIVERABLE")){
            holder.phoneLayout.setVisibility(View.GONE);
            holder.destLayout.setVisibility(View.GONE);
            holder.destAdrLayout.setVisibility(View.GONE);
            holder.statusValue.setTextColor(Color.parseColor("#EC2027"));
        } else {
            holder.phoneLayout.setVisibility(AppUtils.isValidPhone(delivery.getDestination().getPhone()) ? View.VISIBLE : View.GONE);
            holder.destLayout.setVisibility(View.VISIBLE);
            holder.destAdrLayout.setVisibility(View.VISIBLE);
            holder.statusValue.setTextColor(Color.parseColor("#000000"));
        }
        // The row-level sync icon shows whenever the delivery matches the application's upload
        // queue. The status sync icon shows only when it also has a final status. Both are hidden
        // when there is no match.
        if (delivery.matchesPhoto(activity.getDeliveryMapApplication().getUploadQueue())) {
            if (delivery.getStatus().equals("DELIVERED") || delivery.getStatus().equals("CANCELLED") || delivery.getStatus().equals("UNDELIVERABLE")) {
                holder.statusSyncIcon.setVisibility(View.VISIBLE);
            }
            else {
                holder.statusSyncIcon.setVisibility(View.INVISIBLE);
            }

            holder.syncIcon.setVisibility(View.VISIBLE);
        } else {
            holder.syncIcon.setVisibility(View.INVISIBLE);
            holder.statusSyncIcon.setVisibility(View.INVISIBLE);;
        }
        return (convertView);
    }

}
