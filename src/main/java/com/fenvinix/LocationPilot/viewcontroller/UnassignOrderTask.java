/*
 * Sends a request to unassign the courier from one delivery, then hands control back to the
 * activity's UI thread. The request body holds the key, the delivery's group GUID and order
 * number. A copy without the key is logged first, and the request is posted to the application's
 * base URL. Both results are logged the same way, and an UnassignDoneRunnable built from this task
 * is posted whether or not the call succeeded.
 */
package com.fenvinix.LocationPilot.viewcontroller;

import com.fenvinix.LocationPilot.adapter.ApiAdapter;
import com.fenvinix.LocationPilot.adapter.AppUtils;
import com.fenvinix.LocationPilot.model.ApiResponse;
import com.fenvinix.LocationPilot.model.Delivery;

import org.json.JSONException;
import org.json.JSONObject;

class UnassignOrderTask implements Runnable {

    final NewOrderActivity activity;
    final Delivery delivery;
    final boolean finishAfter;

    UnassignOrderTask(NewOrderActivity mActivity, Delivery mDelivery, boolean finish) {
        this.activity = mActivity;
        this.delivery = mDelivery;
        this.finishAfter = finish;
    }

    @Override
    public void run() {
        JSONObject body = new JSONObject();
        try {
            body.put("apikey", "YOUR_API_KEY");
            body.put("groupGUID", delivery.getGroupGuid());
            body.put("orderNumber", delivery.getOrderNumber());
            AppUtils.logDebug("UnassignOrder", "5");
            // log a copy of the request without the api key
            JSONObject loggedBody = new JSONObject(body.toString());
            loggedBody.remove("apikey");
            AppUtils.logDebug("UnassignOrder", loggedBody.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AppUtils.logDebug("UnassignOrder", "2");
        ApiResponse response = ApiAdapter.sendRequest(activity.getDeliveryMapApplication().getBaseUrl() + "widgetserver/api/ext_unassign_courier", "POST", body);
        if (response.isFailed()) {
            AppUtils.logDebug("UnassignOrder", "3");
            AppUtils.logMessage("UnassignOrder", response.getStatusCode() + ":" + response.getStatusMessage() + "\n" + response.getBody());
        } else {
            AppUtils.logDebug("UnassignOrder", "4");
            AppUtils.logMessage("UnassignOrder", response.getStatusCode() + ":" + response.getStatusMessage() + "\n" + response.getBody());
        }
        // Runs on the activity's UI thread in every case, so the activity always gets a completion
        // call after the request returns.
        activity.runOnUiThread(new UnassignDoneRunnable(UnassignOrderTask.this));
    }
}
