/*
 * Fetches and parses banner data for one ad request and reports the outcome through the inherited
 * bannerLoadingListener. The request URL is either passed in ready-made or built from the context,
 * banner type and extra parameters, with device, app, screen and optional location fields. run
 * builds the URL if needed, fetches the response with getResponse, parses it with
 * BannerData.parse, and posts at most one callback to the main looper. That callback is
 * onBannerParamsLoaded on success, or onBannerDataLoadingFailed on cancel or when any step yields
 * null. cancel may be called from another thread, and the flag is only polled between steps.
 */
package agency.mobster.runnables;

import agency.mobster.Mobster;
import agency.mobster.data.BannerData;
import agency.mobster.enums.BannerType;
import agency.mobster.utils.OSUtils;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DataLoader extends LoaderRunnable {
    private String request = null;
    private Context context = null;
    private BannerType bannerType = null;
    private HashMap<String, String> extraParams = null;
    /**
     * Volatile so that a cancel from another thread is seen by the checks in run.
     */
    private volatile boolean isCanceled = false;

    /**
     * Used when the URL must be built; all three arguments must be non-null, or getRequest yields
     * null and loading fails.
     */
    public DataLoader(Context context, BannerType bannerType, HashMap<String, String> extraParams) {
        this.context = context;
        this.bannerType = bannerType;
        this.extraParams = extraParams;
        this.isCanceled = false;
    }

    /**
     * Used with a prepared URL, which skips getRequest. A null request falls through to
     * getRequest, and with context, type and extra parameters unset it returns null, so loading
     * fails.
     */
    public DataLoader(String request) {
        this.request = request;
        this.isCanceled = false;
    }

    /**
     * Only sets the flag; run notices it at its next check and reports failure instead of success.
     */
    public synchronized void cancel() {
        isCanceled = true;
    }

    /**
     * Each stage may end early, and every early exit posts onBannerDataLoadingFailed when a
     * listener is set, so a cancel and an error look the same to the listener.
     */
    @Override
    public void run() {
        // Callbacks go through a handler on the main looper, so listeners run on the UI thread
        // whatever thread runs this method.
        Handler handler = new Handler(Looper.getMainLooper());

        if (isCanceled) {
            Log.d(Mobster.getTAG(), "Loading canceled");
            if (bannerLoadingListener != null) handler.post(new Runnable() {
                @Override
                public void run() {
                    bannerLoadingListener.onBannerDataLoadingFailed();
                }
            });

            return;
        }

        // Builds the URL only when none was supplied, and stores the result in the field.
        if (request == null) {
            request = getRequest();
        }

        if (isCanceled) {
            Log.d(Mobster.getTAG(), "Loading canceled");
            if (bannerLoadingListener != null) handler.post(new Runnable() {
                @Override
                public void run() {
                    bannerLoadingListener.onBannerDataLoadingFailed();
                }
            });

            return;
        }

        final String request = this.request;
        // getRequest returns null when inputs are missing or the device is offline.
        if (request == null) {
            if (bannerLoadingListener != null) handler.post(new Runnable() {
                @Override
                public void run() {
                    bannerLoadingListener.onBannerDataLoadingFailed();
                }
            });

            return;
        }

        if (isCanceled) {
            Log.d(Mobster.getTAG(), "Loading canceled");
            if (bannerLoadingListener != null) handler.post(new Runnable() {
                @Override
                public void run() {
                    bannerLoadingListener.onBannerDataLoadingFailed();
                }
            });

            return;
        }

        // Network fetch; a null response counts as failure.
        final String response = getResponse(request);

        if (response == null) {
            if (bannerLoadingListener != null) handler.post(new Runnable() {
                @Override
                public void run() {
                    bannerLoadingListener.onBannerDataLoadingFailed();
                }
            });

            return;
        }

        if (isCanceled) {
            Log.d(Mobster.getTAG(), "Loading canceled");
            if (bannerLoadingListener != null) handler.post(new Runnable() {
                @Override
                public void run() {
                    bannerLoadingListener.onBannerDataLoadingFailed();
                }
            });

            return;
        }

        // A null result means the response could not be parsed into banner data.
        final BannerData bannerData = BannerData.parse(response);

        if (bannerData == null) {
            if (bannerLoadingListener != null) handler.post(new Runnable() {
                @Override
                public void run() {
                    bannerLoadingListener.onBannerDataLoadingFailed();
                }
            });

            return;
        }

        if (isCanceled) {
            Log.d(Mobster.getTAG(), "Loading canceled");
            if (bannerLoadingListener != null) handler.post(new Runnable() {
                @Override
                public void run() {
                    bannerLoadingListener.onBannerDataLoadingFailed();
                }
            });

            return;
        }

        // Unlike the failure paths, the listener is checked when the posted runnable runs, not
        // when it is posted.
        handler.post(new Runnable() {
            @Override
            public void run() {

                if (bannerLoadingListener!=null) bannerLoadingListener.onBannerParamsLoaded(bannerData);
            }
        });
    }

    /**
     * Builds the ad request URL, or returns null if bannerType, context or extraParams is null, or
     * if the device has no network connection. The path is the base URL followed directly by
     * "app/ssp/", the type and "/v3", with no separator added. Uri.Builder encodes each value, and
     * appendQueryParameter appends, so an extra parameter reusing a standard key adds a second
     * entry instead of replacing it.
     */
    private String getRequest() {

        if (bannerType == null || context == null || extraParams == null) return null;

        Uri.Builder builder = Uri.parse(Mobster.getBaseUrl() + "app/ssp/" + bannerType.getType() + "/v3").buildUpon();

        // Fixed device, network, locale and app fields. vpn is sent as 1 or 0, e.g. checkVpn
        // returning true gives vpn=1, and the sdk value is prefixed with AN_.
        builder.appendQueryParameter("appid", Mobster.getAppId())
            .appendQueryParameter("uid", OSUtils.getMD5DeviceId(context))
            .appendQueryParameter("android_id", OSUtils.getDeviceId(context))
            .appendQueryParameter("gaid", Mobster.getGa_id())
            .appendQueryParameter("carrier", OSUtils.getCarrierName(context))
            .appendQueryParameter("operator_id", OSUtils.getOperatorId(context))
            .appendQueryParameter("sim_operator_id", OSUtils.getSimOperatorId(context))
            .appendQueryParameter("make", OSUtils.getManufacturer())
            .appendQueryParameter("device", OSUtils.getDeviceType(context))
            .appendQueryParameter("wifi", OSUtils.getWifi(context))
            .appendQueryParameter("serial", OSUtils.getDeviceSerial(context))
            .appendQueryParameter("model", OSUtils.getDeviceModel())
            .appendQueryParameter("os", "android")
            .appendQueryParameter("osv", OSUtils.getOSVersion())
            .appendQueryParameter("con", OSUtils.getConnectionType(context))
            .appendQueryParameter("lang", OSUtils.getLocale(context))
            .appendQueryParameter("langs", OSUtils.getLocales(context))
            .appendQueryParameter("sdk", "AN_" + OSUtils.getSDKVersion(context))
            .appendQueryParameter("t", OSUtils.getCurrentTime())
            .appendQueryParameter("tz", OSUtils.getTimeZone())
            .appendQueryParameter("vpn", String.valueOf(OSUtils.checkVpn(context) ? 1 : 0))
            .appendQueryParameter("pack", OSUtils.getPackageName(context))
            .appendQueryParameter("appver", OSUtils.getAppVersionName(context))
            .appendQueryParameter("appbuild", OSUtils.getAppVersionBuild(context))
            .appendQueryParameter("lmt", Mobster.getLimit_ad());

        // Caller-supplied parameters come after the fixed fields and before the screen fields, in
        // the map's iteration order, which HashMap leaves unspecified.
        if (extraParams != null) {
            for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        builder.appendQueryParameter("w", String.valueOf(OSUtils.getWidth(context)))
            .appendQueryParameter("h", String.valueOf(OSUtils.getHeight(context)))
            .appendQueryParameter("o", OSUtils.getOrientation(context))
            .appendQueryParameter("dpi", String.valueOf(OSUtils.getScreenDensityDpi(context)))
            .appendQueryParameter("density", String.valueOf(OSUtils.getScreenDensity(context)));

        // Latitude, longitude and accuracy are only sent when Mobster reports a location.
        if (Mobster.isHasLocation()) {
            builder.appendQueryParameter("glat", String.valueOf(Mobster.getLatitude()))
                .appendQueryParameter("glon", String.valueOf(Mobster.getLongitude()))
                .appendQueryParameter("grad", String.valueOf(Mobster.getAccuracy()));
        }

        String url = builder.build().toString();

        // The connectivity check comes after building. When offline, the built URL is discarded
        // and run reports failure.
        if (!OSUtils.isNetworkConnected(context)) {
            Log.d(Mobster.getTAG(), "Banner loading is stopped. No internet connection");
            return null;
        }

        Log.d(Mobster.getTAG(), "Banner loading... '" + url + "'");
        // Builds again from the same builder, giving the same string that was logged.
        return builder.build().toString();
    }
}
