/*
 * Holds one delivery order: destination and waypoint addresses, driver details, status labels,
 * time window, parts, photo and proof URLs, and three radii. save and load keep a single Delivery
 * as Gson JSON under one SharedPreferences key, with LocationAdapter reducing each address
 * Location to lat/lng; each save replaces the previous one and clearSaved removes it. Several
 * getters rewrite "null" text to "" in place or create a missing list on first read. equals
 * compares most fields in a fixed order and logs a numbered "delEquals" tag at the first mismatch,
 * while hashCode uses only serverId and position.
 */
package com.fenvinix.LocationPilot.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.fenvinix.LocationPilot.adapter.AppUtils;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Delivery {

    /**
     * Stays -1 until setId. matchesPhoto and the first equals check compare against it.
     */
    private int serverId = -1;
    private Address destinationAddress;
    /**
     * getPickups returns this list itself, and the copy constructor shares it with its source, so
     * a change through either Delivery shows in both.
     */
    private ArrayList<Address> waypointAddresses;
    private String driverName = "";
    private String driverPhone = "";
    private String timeSent = "";
    /**
     * Starts as "NEW" and changes only through setStatus, the copy constructor or a JSON load.
     */
    private String status = "NEW";
    private String driverPhotoUrl = "";
    private String driverLabel = "";
    private String customerLabel = "";
    private boolean onTheWay = false;
    private boolean geofence = true;
    /**
     * Written by setApproachingRadius and compared in equals, as are originSize and
     * destinationSize below.
     */
    private int approachingSize = 1609; //one mile
    /**
     * Both default to 100 and change only through setOriginRadius and setDestinationRadius.
     */
    private int originSize = 100;
    private int destinationSize = 100;
    /**
     * position is set only by the copy constructor. size is refreshed only by getDropOffCount(), and
     * equals and toString read the field directly.
     */
    private int position;
    private int size;
    private boolean noText = false;
    private String mapStatus;
    private String shipper;
    /**
     * Read back through getGroupGuid and written by setAreaGuid.
     */
    private String areaGuid = "";
    private String orderNum = "";
    /**
     * dateSent is written by setStartDate and read by getDate; windowStart and windowEnd by
     * setStartTime and setEndTime.
     */
    private Date dateSent;
    private Date dateAccepted;
    private Date windowStart;
    private Date windowEnd;
    private List<Part> items;
    private List<String> photoUrls;
    private List<String> podUrls;
    private String signatureUrl;
    private String routeId;
    private String mapUrl;
    private String thumbnailUrl;
    /**
     * Holds the value given to setPhotoIdUrl and returned by getPhotoIdUrl; note below likewise
     * backs setDriverAlerts and getDriverAlerts.
     */
    private String statusNote;
    private String note;
    private boolean signed = false;
    private boolean delivered = false;
    private boolean cancelled = false;
    /**
     * Defaults to 3000 in the no-argument constructor and is read by getType and written by
     * setOrderType.
     */
    private int radius;
    private String idNumber;
    private String homePhone;
    private String instructions;
    private String orderStatusReason;
    private String rejectionReason;
    /**
     * Initialised inline rather than in a constructor, so addDriverNote also works on objects
     * built by the copy constructor.
     */
    private List<String> driverNotes = new ArrayList<>();
    private boolean signatureRequired = false;
    private boolean photoIdRequired = false;
    private boolean idNumberRequired = false;

    /**
     * A single file and key hold one saved delivery, so each save overwrites the last.
     */
    private static String PREFS_NAME = "saveDelPrefs";
    private static String JSON_KEY = "delJson";

    /**
     * Creates the lists and an empty destination so that a new order can be filled through the add
     * methods and getters without null checks.
     */
    public Delivery() {
        this.items = new ArrayList<>();
        this.photoUrls = new ArrayList<>();
        this.podUrls = new ArrayList<>();
        this.waypointAddresses = new ArrayList<>();
        this.destinationAddress = new Address();
        this.radius = 3000;
    }

    /**
     * Copies only some fields. The destination is deep-copied through the Address copy constructor
     * and must be non-null, while the waypoint and photo URL lists are the source's own lists.
     * items and podUrls stay null, and dates, shipper and order number keep their defaults.
     * Reading the source's labels through getStatusLabel and getCustomerLabel also rewrites any
     * "null" text in the source.
     */
    public Delivery(Delivery d, int pos) {
        this.serverId = d.getId();
        this.status = d.getStatus();
        this.destinationAddress = new Address(d.getDestination());
        this.driverName = d.getDriverName();
        this.driverPhone = d.getDriverPhone();
        this.timeSent = d.getSentTime();
        this.onTheWay = d.isOnTheWay();
        this.waypointAddresses = d.getPickups();
        this.driverPhotoUrl = d.getDriverPhotoUrl();
        this.noText = d.isNoText();
        this.driverLabel = d.getStatusLabel();
        this.customerLabel = d.getCustomerLabel();
        this.mapStatus = d.getMapStatus();
        this.photoUrls = d.getPhotoUrls();
        this.radius = d.getType();
        this.position = pos;
    }

    /**
     * No setter exists for onTheWay here, so its value comes only from the copy constructor or a
     * JSON load.
     */
    private boolean isOnTheWay() {
        return onTheWay;
    }

    /**
     * Builds the same Gson setup as save, so a saved Location reads back through LocationAdapter.
     * When nothing is saved, the "" default is parsed, for which Gson returns null, so callers
     * must handle a null result.
     */
    public static Delivery load(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        GsonBuilder builder = new GsonBuilder();
        builder.setPrettyPrinting();
        // nullSafe writes and reads JSON null for a missing Location, so write is never called
        // with null, where value.getLatitude() would fail.
        builder.registerTypeAdapter(Location.class, new LocationAdapter().nullSafe());

        return builder.create().fromJson(settings.getString(JSON_KEY, ""), Delivery.class);
    }

    public static void clearSaved(Context context) {
        // Clears every entry in the preferences file, not just the JSON key.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }

    public int getItemIndex() {
        return position;
    }

    public void setWayPoints(ArrayList<Address> waypointAddresses) {
        this.waypointAddresses = waypointAddresses;
    }

    public int getId() {
        return serverId;
    }

    public void setEndTime(Date windowEnd) {
        this.windowEnd = windowEnd;
    }

    /**
     * Rewrites the field to "" when it holds "null" text, but a null field is returned as null,
     * unlike the Address getters.
     */
    public String getShipper() {
        if (shipper != null && shipper.trim().toLowerCase().equals("null")) {
            shipper = "";
        }
        return shipper;
    }

    public void setStartTime(Date windowStart) {
        this.windowStart = windowStart;
    }

    public String getSignatureUrl() {
        return signatureUrl;
    }

    /**
     * Recounts the waypoints and stores the count in size, 0 when the list is null; with three
     * waypoints size becomes 3. Until this runs, equals and toString see the last stored count.
     */
    public int getDropOffCount() {
        if (waypointAddresses == null) {
            this.size = 0;
        } else {
            this.size = waypointAddresses.size();
        }
        return size;
    }

    public String getStatus() {
        return status;
    }

    public String getSentTime() {
        return timeSent;
    }

    /**
     * Returns the radius field, the same value written by setOrderType and compared in equals.
     */
    public int getType() {
        return radius;
    }

    /**
     * Returns the live list, not a copy. It can be null after setWayPoints(null).
     */
    public ArrayList<Address> getPickups() {
        if (waypointAddresses == null) {
            return null;
        }
        return waypointAddresses;
    }

    public Date getWindowEnd() {
        return windowEnd;
    }

    public Date getWindowStart() {
        return windowStart;
    }

    public boolean isGeofence() {
        return geofence;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isNoText() {
        return noText;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public boolean isSigned() {
        return signed;
    }

    /**
     * True when any queued photo's getDeliveryId() equals this serverId. An empty queue gives false.
     */
    public boolean matchesPhoto(PhotoQueue q) {
        // q must not be null. The loop stops at the first upload whose delivery id equals
        // serverId.
        for (PhotoUpload photo : q.getUploads()) {
            if (photo.getDeliveryId() == getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Serialises the whole object, logs the JSON through AppUtils.logMessage, then stores it with
     * apply, which writes in the background.
     */
    public void save(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        GsonBuilder builder = new GsonBuilder();
        builder.setPrettyPrinting();
        builder.registerTypeAdapter(Location.class, new LocationAdapter().nullSafe());
        String json = builder.create().toJson(this);
        AppUtils.logMessage("Delivery", json);
        settings.edit().putString(JSON_KEY, json).apply();
    }

    public void setApproachingRadius(int approachingSize) {
        this.approachingSize = approachingSize;
    }

    public void setAreaGuid(String areaGuid) {
        this.areaGuid = areaGuid;
    }

    /**
     * Writes customerLabel, read by getCustomerLabel; setCourierStatusLabel writes driverLabel,
     * read by getStatusLabel.
     */
    public void setRecipientStatusLabel(String customerLabel) {
        this.customerLabel = customerLabel;
    }

    public void setAcceptedTime(Date dateAccepted) {
        this.dateAccepted = dateAccepted;
    }

    public void setStartDate(Date dateSent) {
        this.dateSent = dateSent;
    }

    /**
     * Accepts null; a later copy through the copy constructor then fails on the null destination.
     */
    public void setDeliveryAddress(Address destinationAddress) {
        this.destinationAddress = destinationAddress;
    }

    /**
     * items can be null after the copy constructor, so the list is created on first add.
     * addPodImage and addPodUrl do the same.
     */
    public void addPart(Part item) {
        if (items == null) {
            items = new ArrayList<Part>();
        }
        items.add(item);
    }

    public void setDestinationRadius(int destinationSize) {
        this.destinationSize = destinationSize;
    }

    /**
     * Appends to photoUrls, the list getPhotoUrls returns, not to podUrls.
     */
    public void addPodImage(String photoUrl) {
        if (photoUrls == null) {
            photoUrls = new ArrayList<>();
        }
        photoUrls.add(photoUrl);
    }

    public void setDriverAlerts(String driverAlerts) {
        this.note = driverAlerts;
    }

    /**
     * podUrls is compared in equals only by size, so the URL text added here does not affect
     * equality.
     */
    public void addPodUrl(String podUrl) {
        if (podUrls == null) {
            podUrls = new ArrayList<>();
        }
        podUrls.add(podUrl);
    }

    public void setCourierStatusLabel(String driverLabel) {
        this.driverLabel = driverLabel;
    }

    public void setCourierName(String driverName) {
        this.driverName = driverName;
    }

    public int getApproachingSize() {
        return approachingSize;
    }

    public void setCourierPhone(String driverPhone) {
        this.driverPhone = driverPhone;
    }

    public String getGroupGuid() {
        return areaGuid;
    }

    public void setCourierPhotoUrl(String driverPhotoUrl) {
        this.driverPhotoUrl = driverPhotoUrl;
    }

    /**
     * Like getShipper, this rewrites the field to "" when it holds "null". So do getStatusLabel
     * and getOrderNumber.
     */
    public String getCustomerLabel() {
        if (customerLabel != null && customerLabel.trim().toLowerCase().equals("null")) {
            customerLabel = "";
        }
        return customerLabel;
    }

    public void setGeofence(boolean geofence) {
        this.geofence = geofence;
    }

    public Date getAcceptedTime() {
        return dateAccepted;
    }

    public void setMapUrl(String mapUrl) {
        this.mapUrl = mapUrl;
    }

    public Date getDate() {
        return dateSent;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public Address getDestination() {
        return destinationAddress;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public int getDestinationSize() {
        return destinationSize;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getDriverAlerts() {
        return note;
    }

    public void setMapStatus(String mapStatus) {
        this.mapStatus = mapStatus;
    }

    public String getStatusLabel() {
        if (driverLabel != null && driverLabel.trim().toLowerCase().equals("null")) {
            driverLabel = "";
        }
        return driverLabel;
    }

    public void setNoText(boolean noText) {
        this.noText = noText;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setOrderNumber(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public String getDriverPhotoUrl() {
        return driverPhotoUrl;
    }

    public void setOriginRadius(int originSize) {
        this.originSize = originSize;
    }

    public String getMapUrl() {
        return mapUrl;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public String getRouteId() {
        return routeId;
    }

    /**
     * Stores into statusNote, which equals compares in full.
     */
    public void setPhotoIdUrl(String photoIdUrl) {
        this.statusNote = photoIdUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getMapStatus() {
        return mapStatus;
    }

    public void setId(int serverId) {
        this.serverId = serverId;
    }

    public List<String> getPhotoUrls() {
        return photoUrls;
    }

    public void setShipper(String shipper) {
        this.shipper = shipper;
    }

    public String getOrderNumber() {
        if (orderNum != null && orderNum.trim().toLowerCase().equals("null")) {
            orderNum = "";
        }
        return orderNum;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    public int getOriginSize() {
        return originSize;
    }

    public void setSignature(String signatureUrl) {
        this.signatureUrl = signatureUrl;
    }

    /**
     * Creating the list on first read lets equals call this on the other object so that its inner
     * loop never meets a null list.
     */
    public List<Part> getParts() {
        if (items == null)
            items = new ArrayList<>();
        return items;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPhotoIdUrl() {
        return statusNote;
    }

    /**
     * Writes timeSent, read by getSentTime and compared as text in equals.
     */
    public void setTimeText(String timeSent) {
        this.timeSent = timeSent;
    }

    /**
     * Creates the list when null, unlike getPhotoUrls, which can return null after the copy
     * constructor.
     */
    public List<String> getPodUrls() {
        if (podUrls == null) {
            podUrls = new ArrayList<>();
        }
        return podUrls;
    }

    public void setOrderType(int radius) {
        this.radius = radius;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public String getDeliveryInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) {
        this.instructions = instructions;
    }

    public List<String> getNotes() {
        return driverNotes;
    }

    /**
     * Relies on driverNotes being non-null; appends in order and allows duplicates.
     */
    public void addDriverNote(String note) {
        driverNotes.add(note);
    }

    public boolean isSignatureRequired() {
        return signatureRequired;
    }

    public void setSignatureRequired(boolean signatureRequired) {
        this.signatureRequired = signatureRequired;
    }

    public boolean isPhotoIdRequired() {
        return photoIdRequired;
    }

    public void setPhotoIdRequired(boolean photoIdRequired) {
        this.photoIdRequired = photoIdRequired;
    }

    public boolean isIdNumberRequired() {
        return idNumberRequired;
    }

    public void setIdNumberRequired(boolean idNumberRequired) {
        this.idNumberRequired = idNumberRequired;
    }

    /**
     * Neither this reason nor rejectionReason has a getter here or is compared in equals; both are
     * still written out by save.
     */
    public void setOrderStatusReason(String orderStatusReason) {
        this.orderStatusReason = orderStatusReason;
    }

    public void setRejectionReason(String rejectionReason) {
        this.rejectionReason = rejectionReason;
    }

    /**
     * Checks run in a fixed order, and the first mismatch logs its step number under "delEquals"
     * and returns false. mapUrl, routeId, thumbnailUrl, note, signed, delivered, cancelled,
     * orderStatusReason and rejectionReason are never compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Delivery.class != o.getClass()) return false;

        Delivery delivery = (Delivery) o;

        if (serverId != delivery.serverId) {
            AppUtils.logMessage("delEquals", "1");
            return false;
        }
        if (onTheWay != delivery.onTheWay) {
            AppUtils.logMessage("delEquals", "2");
            return false;
        }
        if (this.radius != delivery.radius) {
            AppUtils.logMessage("delEquals", "2.5");
            return false;
        }
        if (geofence != delivery.geofence) {
            AppUtils.logMessage("delEquals", "3");
            return false;
        }
        if (approachingSize != delivery.approachingSize) {
            AppUtils.logMessage("delEquals", "4");
            return false;
        }
        if (originSize != delivery.originSize) {
            AppUtils.logMessage("delEquals", "5");
            return false;
        }
        if (destinationSize != delivery.destinationSize) {
            AppUtils.logMessage("delEquals", "6");
            return false;
        }
        if (position != delivery.position) {
            AppUtils.logMessage("delEquals", "7");
            return false;
        }
        // This compares the stored size field, which only getDropOffCount() refreshes, not the current
        // waypoint count.
        if (size != delivery.size) {
            AppUtils.logMessage("delEquals", "8");
            return false;
        }
        if (noText != delivery.noText) {
            AppUtils.logMessage("delEquals", "9");
            return false;
        }
        if (destinationAddress != null ? !destinationAddress.equals(delivery.destinationAddress) : delivery.destinationAddress != null) {
            AppUtils.logMessage("delEquals", "10");
            return false;
        }
        if (waypointAddresses != null ? !waypointAddresses.equals(delivery.waypointAddresses) : delivery.waypointAddresses != null) {
            AppUtils.logMessage("delEquals", "11");
            return false;
        }
        if (driverName != null ? !driverName.equals(delivery.driverName) : delivery.driverName != null) {
            AppUtils.logMessage("delEquals", "12");
            return false;
        }
        if (driverPhone != null ? !driverPhone.equals(delivery.driverPhone) : delivery.driverPhone != null) {
            AppUtils.logMessage("delEquals", "13");
            return false;
        }
        if (timeSent != null ? !timeSent.equals(delivery.timeSent) : delivery.timeSent != null) {
            AppUtils.logMessage("delEquals", "14");
            return false;
        }
        if (status != null ? !status.equals(delivery.status) : delivery.status != null) {
            AppUtils.logMessage("delEquals", "15");
            return false;
        }
        if (driverPhotoUrl != null ? !driverPhotoUrl.equals(delivery.driverPhotoUrl) : delivery.driverPhotoUrl != null) {
            AppUtils.logMessage("delEquals", "16");
            return false;
        }
        if (driverLabel != null ? !driverLabel.equals(delivery.driverLabel) : delivery.driverLabel != null) {
            AppUtils.logMessage("delEquals", "17");
            return false;
        }
        if (customerLabel != null ? !customerLabel.equals(delivery.customerLabel) : delivery.customerLabel != null) {
            AppUtils.logMessage("delEquals", "18");
            return false;
        }
        if (mapStatus != null ? !mapStatus.equals(delivery.mapStatus) : delivery.mapStatus != null) {
            AppUtils.logMessage("delEquals", "19");
            return false;
        }
        if (shipper != null ? !shipper.equals(delivery.shipper) : delivery.shipper != null) {
            AppUtils.logMessage("delEquals", "20");
            return false;
        }
        if (areaGuid != null ? !areaGuid.equals(delivery.areaGuid) : delivery.areaGuid != null) {
            AppUtils.logMessage("delEquals", "21");
            return false;
        }
        if (orderNum != null ? !orderNum.equals(delivery.orderNum) : delivery.orderNum != null) {
            AppUtils.logMessage("delEquals", "22");
            return false;
        }
        if (dateSent != null ? !dateSent.equals(delivery.dateSent) : delivery.dateSent != null) {
            AppUtils.logMessage("delEquals", "23");
            return false;
        }
        if (dateAccepted != null ? !dateAccepted.equals(delivery.dateAccepted) : delivery.dateAccepted != null) {
            AppUtils.logMessage("delEquals", "24");
            return false;
        }
        if (windowStart != null ? !windowStart.equals(delivery.windowStart) : delivery.windowStart != null) {
            AppUtils.logMessage("delEquals", "25");
            return false;
        }
        if (windowEnd != null ? !windowEnd.equals(delivery.windowEnd) : delivery.windowEnd != null) {
            AppUtils.logMessage("delEquals", "26");
            return false;
        }
        // Only null-ness and size are compared, so podUrls ["a"] and ["b"] pass this step.
        if (podUrls != null) {
            if (delivery.podUrls == null) {
                AppUtils.logMessage("delEquals", "27");
                return false;
            }
            if (podUrls.size() != delivery.podUrls.size()) {
                AppUtils.logMessage("delEquals", "28");
                return false;
            }
        } else {
            if (delivery.podUrls != null) {
                AppUtils.logMessage("delEquals", "29");
                return false;
            }
        }
        // Each part in this list must equal some part in the other's list, and counts are ignored.
        // If the other list is null, getParts first gives it an empty list, which changes the
        // other object. For example, [A] against [A, B] passes, [A, A] against [A] passes, and [A,
        // B] against [A] fails at step 31.
        if (items != null) {
            if (delivery.items == null) {
                delivery.getParts();
            }
            for (Part i : items) {
                boolean itemFound = false;
                for (Part ii : delivery.items) {
                    if (i.equals(ii)) {
                        itemFound = true;
                    }
                }
                if (!itemFound) {
                    AppUtils.logMessage("delEquals", "31");
                    return false;
                }
            }
        } else {
            if (delivery.items != null) {
                AppUtils.logMessage("delEquals", "32");
                return false;
            }
        }
        // Like podUrls, photo URLs are compared only by null-ness and size.
        if (photoUrls != null) {
            if (delivery.photoUrls == null) {
                AppUtils.logMessage("delEquals", "33");
                return false;
            }
            if (photoUrls.size() != delivery.photoUrls.size()) {
                AppUtils.logMessage("delEquals", "34");
                return false;
            }
        } else {
            if (delivery.photoUrls != null) {
                AppUtils.logMessage("delEquals", "35");
                return false;
            }
        }
        if (statusNote != null ? !statusNote.equals(delivery.statusNote) : delivery.statusNote != null) {
            AppUtils.logMessage("delEquals", "36");
            return false;
        }
        if (signatureRequired != delivery.signatureRequired || photoIdRequired != delivery.photoIdRequired
                || idNumberRequired != delivery.idNumberRequired) {
            AppUtils.logMessage("delEquals", "37");
            return false;
        }
        if (idNumber != null ? !idNumber.equals(delivery.idNumber) : delivery.idNumber != null) {
            AppUtils.logMessage("delEquals", "38");
            return false;
        }
        if (homePhone != null ? !homePhone.equals(delivery.homePhone) : delivery.homePhone != null) {
            AppUtils.logMessage("delEquals", "39");
            return false;
        }
        if (instructions != null ? !instructions.equals(delivery.instructions) : delivery.instructions != null) {
            AppUtils.logMessage("delEquals", "40");
            return false;
        }
        // Unlike the URL lists, driver notes must match in full, element by element and in order.
        if (driverNotes != null ? !driverNotes.equals(delivery.driverNotes) : delivery.driverNotes != null) {
            AppUtils.logMessage("delEquals", "41");
            return false;
        }

        return signatureUrl != null ? signatureUrl.equals(delivery.signatureUrl) : delivery.signatureUrl == null;
    }

    @Override
    public int hashCode() {
        // Uses only serverId and position, both compared in equals, so equal deliveries hash
        // alike. For example, serverId 5 and position 2 give 31 * 5 + 2 = 157.
        return 31 * serverId + position;
    }

    @Override
    public String toString() {
        // Leaves out parts, photo URLs, driver notes and the ID fields, and prints size as last
        // stored by getDropOffCount.
        return "Delivery{" +
                "serverId=" + serverId +
                ", destinationAddress=" + destinationAddress +
                ", waypointAddresses=" + waypointAddresses +
                ", driverName='" + driverName + '\'' +
                ", driverPhone='" + driverPhone + '\'' +
                ", timeSent='" + timeSent + '\'' +
                ", status='" + status + '\'' +
                ", driverPhotoUrl='" + driverPhotoUrl + '\'' +
                ", driverLabel='" + driverLabel + '\'' +
                ", customerLabel='" + customerLabel + '\'' +
                ", onTheWay=" + onTheWay +
                ", geofence=" + geofence +
                ", approachingSize=" + approachingSize +
                ", originSize=" + originSize +
                ", destinationSize=" + destinationSize +
                ", position=" + position +
                ", size=" + size +
                ", noText=" + noText +
                ", mapStatus='" + mapStatus + '\'' +
                ", shipper='" + shipper + '\'' +
                ", areaGuid='" + areaGuid + '\'' +
                ", orderNum='" + orderNum + '\'' +
                ", dateSent=" + dateSent +
                ", dateAccepted=" + dateAccepted +
                ", windowStart=" + windowStart +
                ", windowEnd=" + windowEnd +
                ", podUrls=" + podUrls +
                ", signatureUrl='" + signatureUrl + '\'' +
                '}';
    }

    /**
     * Keeps only the coordinates of an address location, the part the app reads back.
     */
    public static final class LocationAdapter extends TypeAdapter<Location> {
        /**
         * Produces {"lat":…,"lng":…}; provider, time and accuracy are not written.
         */
        @Override public void write(JsonWriter out, Location value) throws IOException {
            out.beginObject().name("lat").value(value.getLatitude()).name("lng").value(value.getLongitude()).endObject();
        }

        /**
         * Reads the keys in any order and skips unknown ones. A coordinate missing from the JSON
         * keeps the default of a new Location.
         */
        @Override public Location read(JsonReader in) throws IOException {
            Location l = new Location("");
            in.beginObject();
            while (in.hasNext()) {
                String name = in.nextName();
                if (name.equals("lat")) l.setLatitude(in.nextDouble());
                else if (name.equals("lng")) l.setLongitude(in.nextDouble());
                else in.skipValue();
            }
            in.endObject();
            return l;
        }
    }
}
