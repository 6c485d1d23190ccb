package agency.mobster.utils;

import agency.mobster.Mobster;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Device, app and screen facts for the ad request. No method throws: a missing permission or
 * service gives the fallback named on the method (mostly null, which Uri.Builder sends as "null").
 */
public final class OSUtils {

    /**
     * The library's own version, sent as "sdk=AN_" + this value.
     */
    private static final String SDK_VERSION = "1.0";

    private OSUtils() {
    }

    /**
     * Settings.Secure.ANDROID_ID, or null.
     */
    public static String getDeviceId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The device id as a 32-digit lower-case MD5 hex string, or null when there is no id.
     */
    public static String getMD5DeviceId(Context context) {
        String id = getDeviceId(context);
        if (id == null) return null;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(id.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            return null;
        }
    }

    public static String getCarrierName(Context context) {
        try {
            return getTelephonyManager(context).getNetworkOperatorName();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * MCC+MNC of the current network, or null.
     */
    public static String getOperatorId(Context context) {
        try {
            return getTelephonyManager(context).getNetworkOperator();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * MCC+MNC of the SIM, or null.
     */
    public static String getSimOperatorId(Context context) {
        try {
            return getTelephonyManager(context).getSimOperator();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * "tablet" for large and extra-large screens, otherwise "phone". Null if unknown.
     */
    public static String getDeviceType(Context context) {
        try {
            int size = context.getResources().getConfiguration().screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK;
            return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone";
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * "1" when Wi-Fi is switched on, "0" when off, null without ACCESS_WIFI_STATE.
     */
    public static String getWifi(Context context) {
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return manager.isWifiEnabled() ? "1" : "0";
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The hardware serial where the app may read it, otherwise Build.UNKNOWN.
     */
    @SuppressWarnings({"deprecation", "MissingPermission", "HardwareIds"})
    public static String getDeviceSerial(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return Build.getSerial();
            }
            return Build.SERIAL;
        } catch (Exception e) {
            return Build.UNKNOWN;
        }
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * "wifi", "mobile", "ethernet", another lower-case type name, or "none" when offline. Null
     * without ACCESS_NETWORK_STATE.
     */
    @SuppressWarnings("deprecation")
    public static String getConnectionType(Context context) {
        try {
            NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
            if (info == null || !info.isConnected()) return "none";
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return "wifi";
                case ConnectivityManager.TYPE_MOBILE:
                    return "mobile";
                case ConnectivityManager.TYPE_ETHERNET:
                    return "ethernet";
                default:
                    return info.getTypeName().toLowerCase(Locale.ENGLISH);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The current locale as a language tag, such as "de-DE".
     */
    @SuppressWarnings("deprecation")
    public static String getLocale(Context context) {
        try {
            Configuration configuration = context.getResources().getConfiguration();
            Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? configuration.getLocales().get(0) : configuration.locale;
            return locale.toLanguageTag();
        } catch (Exception e) {
            return Locale.getDefault().toLanguageTag();
        }
    }

    /**
     * All user locales as comma-separated language tags, such as "de-DE,en-US".
     */
    public static String getLocales(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return context.getResources().getConfiguration().getLocales().toLanguageTags();
            }
        } catch (Exception ignored) {
        }
        return getLocale(context);
    }

    public static String getSDKVersion(Context context) {
        return SDK_VERSION;
    }

    /**
     * Milliseconds since the epoch.
     */
    public static String getCurrentTime() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * The time zone id, such as "Europe/Berlin".
     */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * True when a VPN network is up. False without ACCESS_NETWORK_STATE.
     */
    @SuppressWarnings("deprecation")
    public static boolean checkVpn(Context context) {
        try {
            ConnectivityManager manager = getConnectivityManager(context);
            for (Network network : manager.getAllNetworks()) {
                NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static String getPackageName(Context context) {
        try {
            return context.getPackageName();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            return getPackageInfo(context).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The version code as text.
     */
    @SuppressWarnings("deprecation")
    public static String getAppVersionBuild(Context context) {
        try {
            PackageInfo info = getPackageInfo(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return String.valueOf(info.getLongVersionCode());
            }
            return String.valueOf(info.versionCode);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Full screen width in px, 0 if unknown.
     */
    public static int getWidth(Context context) {
        DisplayMetrics metrics = getRealMetrics(context);
        return metrics != null ? metrics.widthPixels : 0;
    }

    /**
     * Full screen height in px, 0 if unknown.
     */
    public static int getHeight(Context context) {
        DisplayMetrics metrics = getRealMetrics(context);
        return metrics != null ? metrics.heightPixels : 0;
    }

    /**
     * "landscape" or "portrait".
     */
    public static String getOrientation(Context context) {
        try {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return "landscape";
            }
        } catch (Exception ignored) {
        }
        return "portrait";
    }

    public static int getScreenDensityDpi(Context context) {
        try {
            return context.getResources().getDisplayMetrics().densityDpi;
        } catch (Exception e) {
            return DisplayMetrics.DENSITY_DEFAULT;
        }
    }

    public static float getScreenDensity(Context context) {
        try {
            return context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            return 1f;
        }
    }

    /**
     * False only when the system reports no connected network. Without ACCESS_NETWORK_STATE the
     * state is unknown, so this answers true and the request itself decides.
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkConnected(Context context) {
        try {
            NetworkInfo info = getConnectivityManager(context).getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            Log.d(Mobster.getTAG(), "ACCESS_NETWORK_STATE permission is not registered in manifest.xml");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the view is attached, it and its parents are VISIBLE, and its box on screen meets
     * the display. A zero-sized view counts as 1 px, and one that has not grown yet may sit with its
     * top on the display's bottom edge, so an attached banner that has not grown yet still counts
     * as on screen. View.isShown() is not used, since banners override it.
     */
    public static boolean isViewOnScreen(View view) {
        try {
            if (view == null || view.getWindowToken() == null) return false;

            View current = view;
            while (true) {
                if (current.getVisibility() != View.VISIBLE) return false;
                ViewParent parent = current.getParent();
                if (!(parent instanceof View)) break;
                current = (View) parent;
            }

            DisplayMetrics metrics = getRealMetrics(view.getContext());
            if (metrics == null) return false;

            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int width = Math.max(1, view.getWidth());
            int height = Math.max(1, view.getHeight());

            return location[0] < metrics.widthPixels && location[0] + width > 0
                    && (location[1] < metrics.heightPixels || view.getHeight() == 0 && location[1] == metrics.heightPixels)
                    && location[1] + height > 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static PackageInfo getPackageInfo(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /**
     * The whole display, system bars included, or null if it cannot be read.
     */
    @SuppressWarnings("deprecation")
    private static DisplayMetrics getRealMetrics(Context context) {
        try {
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            manager.getDefaultDisplay().getRealMetrics(metrics);
            return metrics;
        } catch (Exception e) {
            try {
                return context.getResources().getDisplayMetrics();
            } catch (Exception ignored) {
                return null;
            }
        }
    }
}
