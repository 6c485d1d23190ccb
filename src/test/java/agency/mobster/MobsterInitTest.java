/*
 * Checks what Mobster's global setup puts into ad requests. adRequest loads an inline banner and
 * returns the request the server receives, so each test sets global state first and reads it back
 * from the query. One test checks that the app id comes from init, and that the advertising id and
 * limit flag go out as the text "null" when no id is available. The other grants coarse location,
 * sets a last known GPS fix, and checks that getLocation makes the fix's latitude, longitude and
 * accuracy travel with the next request.
 */
package agency.mobster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import agency.mobster.utils.AdvertisingIdClient;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import org.junit.Test;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/** J1: init stores the app id that ad requests carry; the advertising id stays unknown without Play services. */
public class MobsterInitTest extends AdTestBase {

    private Uri adRequest() throws InterruptedException {
        listen(new InlineBanner(activity)).loadBanner("inline-1");
        return hit("app/ssp/inline/v3");
    }

    @Test
    public void initStoresTheAppIdAndTheAdRequestCarriesIt() throws Exception {
        Mobster.init(activity, "app-42");
        assertEquals("app-42", Mobster.getAppId());
        Uri request = adRequest();
        assertEquals("app-42", request.getQueryParameter("appid"));
        // With no advertising id, the query still carries gaid and lmt, with the four letters null
        // as their value.
        assertEquals("null", request.getQueryParameter("gaid"));
        assertEquals("null", request.getQueryParameter("lmt"));

        // what init's background thread meets here: no Play services, an exception that init swallows
        FutureTask<AdvertisingIdClient.AdInfo> fetch = new FutureTask<>(() -> AdvertisingIdClient.getAdvertisingIdInfo(activity));
        new Thread(fetch).start();
        // FutureTask wraps whatever the call throws in an ExecutionException; that exception's
        // cause must be an IOException.
        assertTrue(assertThrows(ExecutionException.class, fetch::get).getCause() instanceof IOException);
    }

    @Test
    public void theLastKnownLocationGoesWithTheAdRequest() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5);
        location.setLongitude(13.25);
        location.setAccuracy(20f);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        // getLocation has to run before the request, and it reads the last known fix set above.
        Mobster.getLocation(activity);
        Uri request = adRequest();
        assertEquals("52.5", request.getQueryParameter("glat"));
        assertEquals("13.25", request.getQueryParameter("glon"));
        // Accuracy is a float, so 20f reaches the query as 20.0.
        assertEquals("20.0", request.getQueryParameter("grad"));
    }
}
