/*
 * Static helpers for the driver app: lenient typed reads from loosely typed HashMap and List
 * trees, geographic distance and polygon math, toasts and notifications, mock-location detection,
 * and small formatting, stream and URI helpers. The map readers do not throw on a missing key or a
 * wrong value type. They return a default or a new empty container instead, so parsed data can be
 * walked by chained calls. Toasts and notifications run through the handler on
 * CustomApplication.instance and pick toast or notification from taxMeter.isInForeground.
 * showNotification posts under id 1 and cancelNotification removes id 1, so the two must stay in
 * step.
 */
package org.zalnevex.taxi.driver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.zalnevex.taxi.driver.activities.MainActivity;
import org.zalnevex.taxi.driver.model.Coordinate;
import org.zalnevex.taxi.driver.network.ListTagHandler;

public final class DriverUtils {

    /**
     * Starts another app's activity and reports success as a boolean.
     * FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET marks the started activity to be cleared when this app's
     * task is reset. Any failure, such as no app handling the intent, is logged and shown as a
     * toast rather than thrown.
     */
    @SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
    public static boolean startExternalActivity(Context c, Intent intent) {
        try {
            c.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
            return true;
        } catch (Exception e) {
            logError(e);
            showToast("Could not start external intent.");
            return false;
        }
    }

    /**
     * Removes the notification with id 1, the same id showNotification uses, so this clears the
     * ongoing notification that never dismisses itself.
     */
    @SuppressWarnings("WeakerAccess")
    public static void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }

    public static void logError(String message) {
        Log.e("TaxiDriver", message);
    }

    public static void logMessage(String message) {
        Log.i("TaxiDriver", message);
    }

    public static void logError(String message, Throwable e) {
        Log.e("TaxiDriver", message, e);
    }

    @SuppressWarnings("WeakerAccess")
    public static void logError(Throwable throwable) {
        Log.e("TaxiDriver", "Exception: " + throwable, throwable);
    }

    /**
     * Goes through toList, so a non-list input acts as an empty list and gives null for any index;
     * an out-of-range index, negative or too large, also gives null.
     */
    public static Object getListItem(Object o, int index) {
        List list = toList(o);
        if (index >= 0 && index < list.size()) {
            return list.get(index);
        } else {
            return null;
        }
    }

    /**
     * Same as getListItem, but first takes the list stored under key in a map through getList, so
     * a missing key or a non-list value gives null.
     */
    @SuppressWarnings("WeakerAccess")
    public static Object getNestedListItem(Object o, String key, int index) {
        List list = getList(o, key);
        if (index >= 0 && index < list.size()) {
            return list.get(index);
        } else {
            return null;
        }
    }

    /**
     * A missing key, a null value, a non-map value or a non-map input all give a new empty
     * HashMap, so callers can chain further lookups without null checks. Anything put into that
     * empty map is not stored back into o.
     */
    public static HashMap getMap(Object o, String key) {
        if (o instanceof HashMap) {
            HashMap map = (HashMap) o;
            Object value = map.get(key);
            if (value != null) {
                if (value instanceof HashMap) {
                    return (HashMap) value;
                } else {
                    return new HashMap();
                }
            }
        }
        return new HashMap();
    }

    /**
     * A non-list input, null included, gives a new empty ArrayList rather than null.
     */
    @SuppressWarnings("unchecked")
    public static List toList(Object o) {
        if (o instanceof List) {
            return (List) o;
        } else {
            return new ArrayList();
        }
    }

    /**
     * Follows the same fallback rules as getMap: any mismatch gives a new empty ArrayList.
     */
    @SuppressWarnings("unchecked")
    public static List getList(Object o, String key) {
        if (o instanceof HashMap) {
            HashMap map = (HashMap) o;
            Object value = map.get(key);
            if (value != null) {
                if (value instanceof List) {
                    return (List) value;
                } else {
                    return new ArrayList();
                }
            }
        }
        return new ArrayList();
    }

    public static Object getValue(Object o, String key) {
        if (o instanceof HashMap) {
            HashMap map = (HashMap) o;
            return map.get(key);
        }
        return null;
    }

    /**
     * A non-null value of any type is turned into text with String.valueOf, so a number 5 gives
     * "5". Only a missing key, a null value or a non-map input gives defValue.
     */
    public static String getString(Object o, String key, String defValue) {
        if (o instanceof HashMap) {
            HashMap map = (HashMap) o;
            Object value = map.get(key);
            if (value != null) {
                return String.valueOf(value);
            }
        }
        return defValue;
    }

    public static String getStringOrEmpty(Object o, String key) {
        return getString(o, key, "");
    }

    /**
     * A Number is narrowed with longValue, so 3.9 gives 3. Any other value is parsed from its
     * text, so "42" gives 42 while "4.2" or "abc" fail parsing and give defValue.
     */
    @SuppressWarnings("WeakerAccess")
    public static Long getLong(Object o, String key, Long defValue) {
        if (o instanceof HashMap) {
            HashMap map = (HashMap) o;
            Object value = map.get(key);
            if (value != null) {
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                } else {
                    try {
                        return Long.valueOf(value.toString());
                    } catch (NumberFormatException e) {
                        return defValue;
                    }
                }
            }
        }
        return defValue;
    }

    @SuppressWarnings("WeakerAccess")
    public static Long getLongOrZero(Object o, String key) {
        return getLong(o, key, 0L);
    }

    /**
     * A Number is narrowed with intValue, which keeps only the low 32 bits: 4294967301L gives 5.
     * Text is parsed with Integer.valueOf, and unparsable text gives defValue.
     */
    public static int getInt(Object o, String key, int defValue) {
        if (o instanceof HashMap) {
            HashMap map = (HashMap) o;
            Object value = map.get(key);
            if (value != null) {
                if (value instanceof Number) {
                    return ((Number) value).intValue();
                } else {
                    try {
                        return Integer.valueOf(value.toString());
                    } catch (NumberFormatException e) {
                        return defValue;
                    }
                }
            }
        }
        return defValue;
    }

    /**
     * Same rules as getInt, but returns a boxed Integer, so defValue may be null.
     */
    @SuppressWarnings("WeakerAccess")
    public static Integer getInteger(Object o, String key, Integer defValue) {
        if (o instanceof HashMap) {
            HashMap map = (HashMap) o;
            Object value = map.get(key);
            if (value != null) {
                if (value instanceof Number) {
                    return ((Number) value).intValue();
                } else {
                    try {
                        return Integer.valueOf(value.toString());
                    } catch (NumberFormatException e) {
                        return defValue;
                    }
                }
            }
        }
        return defValue;
    }

    @SuppressWarnings("WeakerAccess")
    public static Integer getIntegerOrZero(Object o, String key) {
        return getInteger(o, key, 0);
    }

    public static int getIntOrZero(Object o, String key) {
        return getInt(o, key, 0);
    }

    public static double toDouble(Object o) {
        return toDouble(o, 0.0);
    }

    /**
     * A Number is widened directly. Anything else is parsed from its toString text, so "12.5"
     * gives 12.5 and "n/a" gives defValue.
     */
    public static double toDouble(Object o, double defValue) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        } else {
            try {
                return Double.valueOf(o.toString());
            } catch (NumberFormatException e) {
                return defValue;
            }
        }
    }

    /**
     * Same lookup rules as getLong, but text is parsed with Double.valueOf, so "1e3" gives 1000.0.
     */
    public static Double getDouble(Object o, String key, Double defValue) {
        if (o instanceof HashMap) {
            HashMap map = (HashMap) o;
            Object value = map.get(key);
            if (value != null) {
                if (value instanceof Number) {
                    return ((Number) value).doubleValue();
                } else {
                    try {
                        return Double.valueOf(value.toString());
                    } catch (NumberFormatException e) {
                        return defValue;
                    }
                }
            }
        }
        return defValue;
    }

    /**
     * A non-Boolean value counts as true only when its text equals "true" ignoring case, so "1",
     * "yes" and the number 1 all give false.
     */
    public static boolean getBoolean(Object o, String key, boolean defValue) {
        if (o instanceof HashMap) {
            HashMap map = (HashMap) o;
            Object value = map.get(key);
            if (value != null) {
                if (value instanceof Boolean) {
                    return (Boolean) value;
                } else {
                    return Boolean.valueOf(value.toString());
                }
            }
        }
        return defValue;
    }

    public static boolean getBooleanOrFalse(Object o, String key) {
        return getBoolean(o, key, false);
    }

    public static Double getDoubleOrZero(Object o, String key) {
        return getDouble(o, key, 0.0);
    }

    /**
     * A key that is present but mapped to null counts as having no value.
     */
    public static boolean hasValue(Object o, String key) {
        if (o instanceof HashMap) {
            HashMap map = (HashMap) o;
            return map.containsKey(key) && map.get(key) != null;
        } else {
            return false;
        }
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6371 km. a is the squared half-chord;
     * c is the central angle in radians. For example, two points one degree of latitude apart on
     * the same meridian give c = π/180 and about 111.19 km.
     */
    public static double distanceKm(double fromLat, double fromLon, double toLat, double toLon) {
        double R = 6371; // Radius of the earth in km
        double dLat = Math.toRadians(fromLat - toLat);
        double dLon = Math.toRadians(fromLon - toLon);
        double a =
                Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                        Math.sin(dLon / 2) * (Math.cos(Math.toRadians(fromLat)) * Math.cos(Math.toRadians(toLat)) *
                                Math.sin(dLon / 2))
                ;
        // Guards against rounding that pushes a just outside [0, 1], where Math.sqrt(1 - a) or
        // Math.sqrt(a) would take the root of a negative number.
        if (a < 0 || a > 1)
            return 0;
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c; // Distance in km
    }

    @SuppressWarnings("WeakerAccess")
    public static double distanceKm(Location from, Location to) {
        return distanceKm(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
    }

    /**
     * Looks up a drawable resource named "car_" plus classType by name at runtime, so "van"
     * resolves car_van. An empty or null type, or a name with no resource (getIdentifier returns
     * 0), falls back to car_default.
     */
    public static Drawable getCarDrawable(String classType) {
        int resId;

        if (classType == null || classType.length() == 0)
            resId = R.drawable.car_default;
        else {
            resId = CustomApplication.instance.getResources().getIdentifier("car_" + classType, "drawable", CustomApplication.instance.getPackageName());
            if (resId == 0) {
                resId = R.drawable.car_default;
            }
        }

        // every color channel takes the source alpha
        float ca[] =  {
                0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0
        };
        // With every channel taking the source alpha, fully opaque pixels come out white and
        // transparent pixels stay transparent, so the icon shape is kept as a white silhouette.
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(
                new ColorMatrix(ca)
        );
        Drawable d = CustomApplication.instance.getResources().getDrawable(resId);
        d.setColorFilter(f);
        return d;
    }

    /**
     * The toast is created inside a Runnable posted to the application's handler rather than on
     * the caller's thread. Failures are swallowed both when posting and when showing, so calling
     * this never throws.
     */
    public static void showToast(final String text) {
        try {
            CustomApplication.instance.handler.post(new Runnable() {
                @Override
                    public void run() {
                        try {
                            Toast.makeText(CustomApplication.instance, text, Toast.LENGTH_LONG).show();
                        } catch (Throwable ignore) {
                        }
                    }
            });
        } catch (Throwable ignore) {
        }
    }

    public static void showToast(final int resId) {
        try {
            CustomApplication.instance.handler.post(new Runnable() {
                @Override
                    public void run() {
                        try {
                            Toast.makeText(CustomApplication.instance, resId, Toast.LENGTH_LONG).show();
                        } catch (Throwable ignore) {
                        }
                    }
            });
        } catch (Throwable ignore) {
        }
    }

    /**
     * Checks taxMeter.isInForeground inside the posted Runnable, so the state is read when the
     * Runnable runs, not when it is posted. In the background the message is dropped silently.
     */
    @SuppressWarnings("WeakerAccess")
    public static void showToastIfInForeground(final int resId) {
        try {
            CustomApplication.instance.handler.post(new Runnable() {
                @Override
                    public void run() {
                        try {
                            if (CustomApplication.instance.taxMeter.isInForeground) {
                                Toast.makeText(CustomApplication.instance, resId, Toast.LENGTH_LONG).show();
                            }
                        } catch (Throwable ignore) {
                        }
                    }
            });
        } catch (Throwable ignore) {
        }
    }

    public static void showToastIfInForeground(final String text) {
        try {
            CustomApplication.instance.handler.post(new Runnable() {
                @Override
                    public void run() {
                        try {
                            if (CustomApplication.instance.taxMeter.isInForeground) {
                                Toast.makeText(CustomApplication.instance, text, Toast.LENGTH_LONG).show();
                            }
                        } catch (Throwable ignore) {
                        }
                    }
            });
        } catch (Throwable ignore) {
        }
    }

    /**
     * In the foreground, shows a toast and plays soundId. Otherwise it posts the ongoing
     * notification, which carries the same sound through its resource URI. The string resource is
     * resolved only on the background path, inside the Runnable.
     */
    public static void showToastOrNotify(final int resId, final int soundId) {
        final CustomApplication app = CustomApplication.instance;
        try {
            app.handler.post(new Runnable() {
                @Override
                    public void run() {
                        try {
                            if (app.taxMeter.isInForeground) {
                                Toast.makeText(app, resId, Toast.LENGTH_LONG).show();
                                app.playSound(soundId);
                            } else {
                                showNotification(app, app.getString(resId), soundId);
                            }
                        } catch (Throwable ignore) {
                        }
                    }
            });
        } catch (Throwable ignore) {
        }
    }

    /**
     * String variant of the method above. The text goes unchanged into either the toast or the
     * notification.
     */
    public static void showToastOrNotify(final String text, final int soundId) {
        final CustomApplication app = CustomApplication.instance;
        try {
            app.handler.post(new Runnable() {
                @Override
                    public void run() {
                        try {
                            if (app.taxMeter.isInForeground) {
                                Toast.makeText(app, text, Toast.LENGTH_LONG).show();
                                app.playSound(soundId);
                            } else {
                                showNotification(app, text, soundId);
                            }
                        } catch (Throwable ignore) {
                        }
                    }
            });
        } catch (Throwable ignore) {
        }
    }

    /**
     * Builds an ongoing notification that does not auto-cancel, so it stays until
     * cancelNotification removes id 1. Tapping it opens MainActivity. The text is also stored in
     * taxMeter.pendingNotificationText, so the app can still reach the last background message.
     */
    @SuppressWarnings("deprecation")
    private static void showNotification(CustomApplication app, String notificationText, int soundId) {
        int notificationId = 1;

        // The PendingIntent uses request code 0 and no flags. Repeated calls therefore share the
        // same pending intent, while the id-1 notification is replaced with the new text.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(app)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentIntent(PendingIntent.getActivity(app, 0, new Intent(app, MainActivity.class), 0))
                        .setSound(app.getResourceUri(soundId))
                        .setContentTitle(app.getString(R.string.app_name))
                        .setContentText(notificationText)
                        .setAutoCancel(false)
                        .setOngoing(true)
                ;
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificationId, builder.build());

        CustomApplication.instance.taxMeter.pendingNotificationText = notificationText;
    }

    /**
     * Runs the costly check at most once per pending request: it computes only while
     * mockCheckPending is true, caches the result in mockLocationDetected, then clears the flag.
     * Later calls return the cached value until something sets mockCheckPending again.
     */
    public static boolean isMockLocationEnabled(Context context) {
        if (CustomApplication.instance.mockCheckPending) {
            // Because of &&, the scan of installed packages runs only when the system setting is
            // not "0".
            CustomApplication.instance.mockLocationDetected = isMockLocationSetting(context) && hasMockLocationApp(context);
            CustomApplication.instance.mockCheckPending = false;
        }
        return CustomApplication.instance.mockLocationDetected;
    }

    /**
     * A missing setting, where getString returns null, is not equal to "0" and so counts as
     * enabled.
     */
    @SuppressWarnings("deprecation")
    private static boolean isMockLocationSetting(Context context) {
        return !"0".equals(
                Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ALLOW_MOCK_LOCATION
                )
        );
    }

    /**
     * Scans every installed app except this one and returns true at the first that requests
     * ACCESS_MOCK_LOCATION. A package that disappears between listing and lookup throws
     * NameNotFoundException; it is logged and the scan continues.
     */
    private static boolean hasMockLocationApp(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo applicationInfo : packages) {
            try {
                if (applicationInfo.packageName.equals(CustomApplication.instance.getPackageName()))
                    continue;
                String[] requestedPermissions = pm.getPackageInfo(applicationInfo.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
                // Apps that request no permissions report null here rather than an empty array.
                if (requestedPermissions == null) {
                    continue;
                }
                for (String permInfo : requestedPermissions) {
                    if (permInfo.equals("android.permission.ACCESS_MOCK_LOCATION")
                            && !applicationInfo.packageName.equals(context.getPackageName())) {
                        return true;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                DriverUtils.logError(e.getMessage());
            } // end of try catch
        } // end of for
        return false;
    }

    /**
     * From API 18 (JELLY_BEAN_MR2) each fix reports whether it came from a mock provider. Older
     * systems fall back to the cached device-wide check, which does not look at this particular
     * fix.
     */
    public static boolean isMockLocation(Location location, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return location.isFromMockProvider();
        } else {
            return isMockLocationEnabled(context);
        }
    }

    /**
     * Ray casting: counts how many polygon edges a ray from the point toward greater longitude
     * crosses; an odd count means inside. Latitude serves as y and longitude as x. For the unit
     * square with corners at latitudes and longitudes 0 and 1, the point (0.5, 0.5) crosses only
     * the edge at longitude 1, so the count is 1 and the result is true. Fewer than three corners
     * give false.
     */
    public static boolean isPointInPolygon(ArrayList<Coordinate> polygonPoints, Location location) {
        int polyCorners = polygonPoints.size();
        if (polyCorners < 3) {
            return false;
        }
        boolean oddNodes = false;
        double y = location.getLatitude();
        double x = location.getLongitude();
        // j trails i by one and starts at the last corner, so the closing edge from the last
        // corner back to the first is included.
        for (int i = 0, j = polyCorners - 1; i < polyCorners; j = i++) {
            Coordinate cor1 = polygonPoints.get(i);
            Coordinate cor2 = polygonPoints.get(j);
            // Skipping nearly horizontal edges avoids dividing by a latitude difference close to
            // zero in the next step.
            if (Math.abs(cor2.lat - cor1.lat) < 0.00001) {
                continue; // ignore edges of constant latitude
            }
            // Longitude where the edge crosses the point's latitude, found by linear interpolation
            // along the edge.
            double intersectY = (y - cor1.lat) * (cor2.lon - cor1.lon) / (cor2.lat - cor1.lat) + cor1.lon;
            if (((cor1.lat > y) != (cor2.lat > y)) && (x < intersectY)) {
                oddNodes = !oddNodes;
            }
        }
        return oddNodes;
    }

    /**
     * Smallest distance in km from the point to any polygon edge, each edge treated as a triangle
     * with sides side, dist1 and dist2. It starts at 6371 km, which is also returned for fewer
     * than three corners. It does not check whether the point lies inside.
     */
    @SuppressWarnings("WeakerAccess")
    public static double distanceToPolygon(ArrayList<Coordinate> polygonPoints, Location location) {
        int polyCorners = polygonPoints.size();
        double minDistance = 6371; // earth radius
        if (polyCorners < 3) {
            return minDistance;
        }
        double y = location.getLatitude();
        double x = location.getLongitude();
        for (int i = 0, j = polyCorners - 1; i < polyCorners; j = i++) {
            Coordinate cor1 = polygonPoints.get(i);
            Coordinate cor2 = polygonPoints.get(j);
            double side = distanceKm(cor1.lat, cor1.lon, cor2.lat, cor2.lon);                // c
            double dist1 = distanceKm(cor1.lat, cor1.lon, y, x);                             // b
            double dist2 = distanceKm(cor2.lat, cor2.lon, y, x);                             // a

            double distance;
            if (Math.abs(dist1) < 0.00001 || Math.abs(dist2) < 0.00001) {
                distance = 0;               // point lay at the vertex
            } else if (Math.abs(side) < 0.00001) {
                distance = minDistance;     // c < 0.00001 - the line is just a single point
            } else if (Math.abs(dist1 + dist2 - side) < 0.00001) {
                distance = 0;               // point lay on the line
            } else {
                // Law of cosines: angle1 is the triangle's angle at cor1 and angle2 its angle at
                // cor2. The argument can stray just outside [-1, 1] through rounding, which makes
                // acos return NaN.
                double angle1 = Math.acos((side * side + dist1 * dist1 - dist2 * dist2) / (2 * side * dist1));
                double angle2 = Math.acos((side * side + dist2 * dist2 - dist1 * dist1) / (2 * side * dist2));
                // If either base angle is obtuse, the closest point of the edge is a vertex, so
                // the nearer endpoint's distance is used. The negated <= test is also true for
                // NaN, so a failed acos falls back to the vertex case too.
                if (!(angle1 <= Math.PI / 2) || !(angle2 <= Math.PI / 2)) {
                    distance = dist1 > dist2 ? dist2 : dist1;
                } else {
                    // Heron's formula: p is the semi-perimeter, and the square root gives the
                    // triangle's area. Dividing the area by side/2 gives the height over the edge,
                    // which is the perpendicular distance. For sides 3, 4 and 5 with side = 5, p =
                    // 6, the area is 6 and the distance is 2.4.
                    double p = (side + dist1 + dist2) / 2;
                    distance = Math.sqrt((p - dist2) * ((p - side) * p * (p - dist1))) / (side / 2);
                }
            }
            if (distance < minDistance)
                minDistance = distance;
        }
        return minDistance;
    }

    /**
     * Formats through the shared numberFormat held by CustomApplication.instance, so every caller
     * gets the same number style.
     */
    public static String formatNumber(double v) {
        return CustomApplication.instance.numberFormat.format(v);
    }

    // returns H:mm:ss time
    public static String formatDuration(long seconds) {
        // Hours are shown only when non-zero, and minutes and seconds are always two digits. For
        // example, 3725 gives "1:02:05", 65 gives "01:05" and -65 gives "-01:05".
        StringBuilder b = new StringBuilder();
        if (seconds < 0) {
            b.append("-");
            seconds = -seconds;
        }
        long h = seconds / 3600;
        int m = (int) (seconds / 60 % 60);
        int s = (int) (seconds % 60);
        if (h > 0) {
            b.append(h);
            b.append(":");
        }
        if (m < 10) b.append("0");
        b.append(m);
        b.append(":");
        if (s < 10) b.append("0");
        b.append(s);
        return b.toString();
    }

    // returns either date or time depending on the difference between the moments
    @SuppressWarnings("SameParameterValue")
    public static String formatTime(long time, long differenceMillis) {
        // 12 hours is 43,200,000 ms. At or below that, the difference is shown as a duration, so
        // 90,000 ms gives "01:30". Above it, time is shown as a fixed-format date with a US
        // locale.
        if (Math.abs(differenceMillis) > 12 * 60 * 60 * 1000) {
            // if the difference is bigger than 12 hours then show time as a date
            return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(new Date(time));
        } else {
            return formatDuration(differenceMillis / 1000);
        }
    }

    /**
     * Encodes form-style as UTF-8, so "a b&c" becomes "a+b%26c". On failure the text is returned
     * unencoded and the error is logged.
     */
    public static String urlEncode(String v) {
        try {
            return URLEncoder.encode(v, "UTF-8");
        } catch (Exception e) {
            logError(e);
            return v;
        }
    }

    public static Spanned htmlToSpanned(String s) {
        // filter; we replace all \r and \n with spaces:
        s = s.replaceAll("[\\r\\n]", " ");

        // replace all empty paragraphs <p></p> with " ":
        s = s.replaceAll("<\\s*[pP](?:\\s[^>]*)?>\\s*<\\s*/\\s*[pP]\\s*>", " ");

        // filter: replace all sequences of whitespace characters to single spaces
        s = s.replaceAll("\\s\\s+", " ");

        // trim
        s = s.trim();

        //noinspection deprecation
        return Html.fromHtml(s, null, new ListTagHandler());
    }

    /**
     * Reads and discards the whole stream, returning how many bytes were read. Reading stops at
     * the first read that returns 0 or -1. The stream is always closed, even after a read error,
     * and the count so far is still returned.
     */
    public static long drainStream(InputStream is) {
        byte b[] = new byte[1024];
        long sz = 0;
        try {
            int read;
            while ((read = is.read(b)) > 0) sz += read;
        } catch (Exception e) {
            logError(e);
        }
        try {
            is.close();
        } catch (Exception e) {
            logError(e);
        }
        return sz;
    }

    /**
     * Puts one space between every two characters, with none at the start or end: "abc" gives "a b
     * c" and "" gives "". p is 0 only before the first character.
     */
    public static String spaceChars(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, l = s.length(), p = 0; i < l; i++) {
            if (p != 0)
                sb.append(' ');
            sb.append(s.charAt(i));
            p = 1;
        }
        return sb.toString();
    }

    /**
     * Returns null when the content resolver cannot open the URI, after logging the error. The
     * caller must check for null and close the stream it gets.
     */
    @SuppressWarnings({"deprecation", "WeakerAccess"})
    public static InputStream openInputStream(Uri uri) {
        InputStream is = null;
        try {
            is = CustomApplication.instance.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            logError(e);
        }
        return is;
    }

    // returns the display name of a content uri, otherwise its last path segment
    public static String getFileName(Uri uri) {
        // Only content URIs are asked for their display name. The finally block closes the cursor
        // on every path, including the early return inside the try. A failed or empty query falls
        // through to the path-segment fallback below.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = CustomApplication.instance.getContentResolver()
                        .query(uri, new String[]{"_display_name"}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow("_display_name"));
                }
            } catch (Exception e) {
                logError(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // For a file URI ending in DCIM/a.jpg this gives "a.jpg". An empty last segment becomes
        // "Photo".
        String result = uri.getLastPathSegment();
        if (result.length() == 0) {
            result = "Photo";
        }
        return result;
    }

}
