/*
 * Collects small static helpers used across the app: logging wrappers, null-safe JSON reads, a
 * shared background executor, and formatting of dates, quantities, phone numbers and words. It
 * also reads device status such as network, battery and cell signal, and registers broadcast
 * receivers according to the API level. The methods keep no state between calls, apart from the
 * shared thread pool.
 */
package com.fenvinix.LocationPilot.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppUtils {

    /**
     * A cached pool starts threads as tasks need them and reuses idle ones, with no upper limit.
     */
    private static final ExecutorService background = Executors.newCachedThreadPool();

    public static void logMessage(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logVerbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void logEvent(String event, String value) {
        Log.i("Event", event + "=" + value);
    }

    /** Logs a long message in pieces, as logcat cuts lines of over 4000 characters. */
    public static void logLong(String tag, String msg) {
        // A 9000-character message is logged as three pieces: 0–4000, 4000–8000 and 8000–9000. An
        // empty message logs nothing.
        for (int i = 0; i < msg.length(); i += 4000) {
            Log.d(tag, msg.substring(i, Math.min(msg.length(), i + 4000)));
        }
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /** The string at key, or "" when it is missing or null. */
    public static String optStr(JSONObject obj, String key) {
        return optStrOr(obj, key, "");
    }

    public static String optStrOr(JSONObject obj, String key, String fallback) {
        // isNull is true both for a missing key and for JSON null, so both give the fallback. A
        // present non-string value is turned into text by optString.
        return obj.isNull(key) ? fallback : obj.optString(key, fallback);
    }

    public static String optStringOrNull(JSONObject obj, String key) {
        return optStrOr(obj, key, null);
    }

    public static void runInBackground(Runnable task) {
        background.execute(task);
    }

    public static int dpToPx(Context ctx, int dp) {
        // Converts dp to pixels for the screen density, rounded to the nearest whole pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                ctx.getResources().getDisplayMetrics()));
    }

    public static boolean isAnyNetworkConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // False when there is no active network at all.
        return info != null && info.isConnected();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isSameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        Calendar cb = Calendar.getInstance();
        ca.setTime(a);
        cb.setTime(b);
        // Compares calendar days in the device's default time zone.
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /** "Today", "Tomorrow", "Yesterday", or the date. */
    public static String formatRelativeDay(Context ctx, long time) {
        Calendar day = Calendar.getInstance();
        for (int offset = -1; offset <= 1; offset++) {
            // Tries yesterday, today and tomorrow by moving the current time one day at a time,
            // and compares each day with the given time.
            day.setTimeInMillis(System.currentTimeMillis() + offset * DateUtils.DAY_IN_MILLIS);
            if (isSameDay(day.getTime(), new Date(time))) {
                return offset == 0 ? "Today" : offset == 1 ? "Tomorrow" : "Yesterday";
            }
        }
        // Any other day is shown as month abbreviation, day and year in US format.
        return new SimpleDateFormat("MMM d, yyyy", Locale.US).format(new Date(time));
    }

    public static String formatTimeOfDay(Date date) {
        return new SimpleDateFormat("h:mm a", Locale.US).format(date);
    }

    /** Elapsed time since a date, as "2h 05m". */
    public static String timeSince(Date date) {
        // 125 minutes gives "2h 05m". A date in the future is clamped to 0 and gives "0h 00m".
        long minutes = Math.max(0, (System.currentTimeMillis() - date.getTime()) / 60000);
        return String.format(Locale.US, "%dh %02dm", minutes / 60, minutes % 60);
    }

    public static String formatQuantity(double quantity) {
        // Keeps at most two decimals and drops trailing zeros: 2.50 gives "2.5", 3.0 gives "3",
        // 1.236 gives "1.24".
        return new DecimalFormat("0.##").format(quantity);
    }

    public static boolean isValidPhone(String phone) {
        // Counts digits only, ignoring spaces and punctuation, and needs at least seven.
        return phone != null && phone.replaceAll("[^0-9]", "").length() >= 7;
    }

    /** Formats ten digits as (555) 555-0100; other numbers stay as they are. */
    public static String formatPhone(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        // A null phone returns null, and any count of digits other than ten returns the input
        // unchanged.
        if (digits.length() != 10) return phone;
        return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
    }

    public static String capitalizeWords(String text, char[] separators) {
        StringBuilder out = new StringBuilder();
        boolean start = true;
        for (char c : text.toLowerCase(Locale.US).toCharArray()) {
            boolean separator = new String(separators).indexOf(c) >= 0;
            // Lowercases the text, turns each separator into a space and capitalizes the character
            // after it. The first character is capitalized too, so "MAIN_ST" with '_' gives "Main
            // St".
            out.append(separator ? ' ' : start ? Character.toUpperCase(c) : c);
            start = separator;
        }
        return out.toString();
    }

    /** Listens for the app's own broadcasts. */
    public static void registerAppReceiver(Context ctx, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver is registered as not exported, so only broadcasts from this
            // app reach it.
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(receiver, filter);
        }
    }

    public static int getBatteryLevel(Context ctx) {
        return battery(ctx, BatteryManager.EXTRA_LEVEL);
    }

    public static int getBatteryState(Context ctx) {
        return battery(ctx, BatteryManager.EXTRA_STATUS);
    }

    private static int battery(Context ctx, String extra) {
        // Registering a null receiver only reads the last sticky battery broadcast and registers
        // nothing. A missing broadcast or missing extra gives -1.
        Intent battery = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery == null ? -1 : battery.getIntExtra(extra, -1);
    }

    public static int getSignalStrength(Context ctx) {
        SignalStrength s = signal(ctx);
        // The signal level from SignalStrength, or 0 when no signal data is available.
        return s == null ? 0 : s.getLevel();
    }

    public static int getSignalDbm(Context ctx) {
        SignalStrength s = signal(ctx);
        // Gives the dBm of the first reported cell, or 0 when there is no signal data or no cell.
        return s == null || s.getCellSignalStrengths().isEmpty() ? 0 : s.getCellSignalStrengths().get(0).getDbm();
    }

    /** The cell signal, which Android reports from API 29 on. */
    private static SignalStrength signal(Context ctx) {
        // Returns null below API 29, so both callers report 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
        return ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getSignalStrength();
    }

    public static void openAppStore(Context ctx) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName()));
        // The new-task flag lets a non-Activity context, such as the application, start the store
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
