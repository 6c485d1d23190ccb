/*
 * Holds process-wide SDK state as static fields: the application id, the advertising id with its
 * limit-tracking flag, and an optional location. init stores the app id at once and fetches the
 * advertising id on a background thread, so getGa_id and getLimit_ad return null until that thread
 * finishes. Location comes either from the caller through setLocation or from getLocation, which
 * reads the last known position when a location permission is granted. newUserData returns a
 * builder that sends user profile fields as query parameters of a GET request on a new thread.
 */
package agency.mobster;

import agency.mobster.runnables.GetRequest;
import agency.mobster.utils.AdvertisingIdClient;
import agency.mobster.utils.OSUtils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings({"unused", "WeakerAccess", "SameParameterValue"})
public final class Mobster {

    /**
     * TAG для логирования
     */
    private static final String TAG = "Mobster SDK";

    // Written by the background thread in init and read from any thread, hence volatile; it stays
    // null until the lookup succeeds.
    private static volatile String ga_id;

    // Holds "1" when limit ad tracking is on and "0" when it is off; it is null before the lookup
    // or if the lookup fails.
    private static volatile String limit_ad;

    // Read by UserDataSender.send, which refuses to send while it is null.
    static String appId;

    // False until one of the location setters or a successful getLocation runs; no code path sets
    // it back to false.
    private static boolean hasLocation;

    private static double accuracy;

    private static double latitude;

    private static double longitude;

    // The class only holds static members, and the constructor throws so that no instance can be
    // made, even reflectively.
    private Mobster() {
        throw new RuntimeException("Should not to be initialized");
    }

    public static void init(final Context context, String appId) {
        Mobster.appId = appId;
        // The advertising id lookup runs off the calling thread; any exception is printed and
        // leaves both fields unchanged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    ga_id = adInfo.getId();
                    limit_ad = String.valueOf(adInfo.isLimitAdTrackingEnabled() ? 1 : 0);
                    Log.d(TAG, ga_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static String getGa_id() {
        return ga_id;
    }

    public static String getLimit_ad() {
        return limit_ad;
    }

    public static boolean isHasLocation() {
        return hasLocation;
    }

    public static double getAccuracy() {
        return accuracy;
    }

    public static double getLatitude() {
        return latitude;
    }

    public static double getLongitude() {
        return longitude;
    }

    public static String getAppId() {
        return appId;
    }


    public static void setLocation(@NonNull Location location) {
        Mobster.hasLocation = true;
        Mobster.latitude = location.getLatitude();
        Mobster.longitude = location.getLongitude();
        Mobster.accuracy = location.getAccuracy();
    }

    /**
     * @param context Context
     */
    public static void getLocation(@NonNull Context context) {
        // Either the coarse or the fine permission is enough; checkCallingOrSelfPermission checks
        // the calling process as well as this app.
        if (checkPermission(context, "android.permission.ACCESS_COARSE_LOCATION")
                || checkPermission(context, "android.permission.ACCESS_FINE_LOCATION")) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                // With an empty Criteria and enabledOnly false, the chosen provider may be
                // disabled, and its last known location can then be null.
                @SuppressWarnings("MissingPermission") String provider = manager.getBestProvider(new Criteria(), false);
                if (provider != null) {
                    Location location = manager.getLastKnownLocation(provider);
                    // Only a cached fix is read and no updates are requested, so with no cached
                    // fix the stored location and hasLocation keep their old values.
                    if (location != null) {
                        Mobster.hasLocation = true;
                        Mobster.longitude = location.getLongitude();
                        Mobster.latitude = location.getLatitude();
                        Mobster.accuracy = location.getAccuracy();
                    }
                }
            }
        } else {
            Log.d(TAG, "Location permission is not registered in manifest.xml");
        }
    }

    private static boolean checkPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    // gpsX goes to latitude and gpsY to longitude: setLocation(55.75f, 37.62f, 10f) stores
    // latitude 55.75, longitude 37.62 and accuracy 10, widened from float to double.
    public static void setLocation(float gpsX, float gpsY, float gpsAccuracy) {
        Mobster.hasLocation = true;
        Mobster.latitude = gpsX;
        Mobster.longitude = gpsY;
        Mobster.accuracy = gpsAccuracy;
    }

    public static void setLocation(float gpsX, float gpsY) {
        // Accuracy 0 is stored when none is given.
        setLocation(gpsX, gpsY, 0f);
    }

    public static UserDataSender newUserData(Context context) {
        return new UserDataSender(context);
    }

    private static final String BASE_URL = "https://ads-sdk.example/";

    // Builds a GET to getBaseUrl() + "ud/app" with appid and uid. Each setter appends a query
    // parameter, so calling a setter twice sends that parameter twice instead of replacing it.
    public final static class UserDataSender {

        public final static int MALE = 0;
        public final static int FEMALE = 1;
        public final static int MALE_TRANSEXUAL = 2;
        public final static int FEMALE_TRANSEXUAL = 3;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef(value = {MALE, FEMALE, MALE_TRANSEXUAL, FEMALE_TRANSEXUAL})
        public @interface Sex {
        }

        /**
         * Accumulates the query across setter calls; send builds a copy from it without clearing
         * it, so each send repeats the same parameters.
         */
        private Uri.Builder builder;

        /**
         * appId is read in send(), so a sender made before init sends the app id given since.
         */
        private UserDataSender(Context context) {
            builder = Uri.parse(getBaseUrl() + "ud/app")
                    .buildUpon()
                    .appendQueryParameter("uid", OSUtils.getDeviceId(context));
        }

        public UserDataSender setSex(@Sex int sex) {
            // The integer is sent as is; the Sex annotation only guides source checks and does not
            // restrict values at run time.
            builder.appendQueryParameter("sex", String.valueOf(sex));
            return this;
        }

        public UserDataSender setBirthDate(Date birthDate) {
            if (birthDate != null) {
                // Locale.ENGLISH keeps the digits ASCII whatever the device locale, so 5 March
                // 1990 becomes bdate=1990-03-05 in the default time zone.
                builder.appendQueryParameter("bdate",
                        new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(birthDate));
            }
            return this;
        }

        public UserDataSender setAge(int age) {
            // Zero and negative ages are dropped silently.
            if (age <= 0) return this;
            builder.appendQueryParameter("age", String.valueOf(age));
            return this;
        }

        public UserDataSender setInterests(String... interests) {
            // Values are joined into one parameter, so ("music", "sport") becomes
            // interests=music,sport before encoding; a call with no values adds nothing.
            if (interests.length > 0) {
                builder.appendQueryParameter("interests", TextUtils.join(",", interests));
            }
            return this;
        }

        public UserDataSender setCountry(String country) {
            // Country, city and language are appended as given, without any checks.
            builder.appendQueryParameter("country", country);
            return this;
        }

        public UserDataSender setCity(String city) {
            builder.appendQueryParameter("city", city);
            return this;
        }

        public UserDataSender setLanguage(String language) {
            builder.appendQueryParameter("lang", language);
            return this;
        }

        public void send() {
            if (appId == null) {
                Log.w(TAG, "Please provide applicationId");
                return;
            }
            // appid is added to a copy of the built query, so the builder itself is left
            // unchanged; each call starts a new thread, and its result is not reported back.
            new Thread(new GetRequest(builder.build().buildUpon().appendQueryParameter("appid", appId).toString())).start();
        }
    }

    // The system property "mobster.baseUrl" points both requests elsewhere, e.g. at a local test server.
    public static String getBaseUrl() {
        return System.getProperty("mobster.baseUrl", BASE_URL);
    }

    public static String getTAG() {
        return TAG;
    }
}
