/*
 * Turns a JSON banner description into fixed layout and behavior settings, plus one used flag that
 * can change. parse is the only way to build an instance. It returns null unless the text is valid
 * JSON with a close object and a non-empty resource, so a non-null result always carries a
 * resource URL. The getters turn stored strings into Android Gravity flags, choose between the two
 * heights and expose the close-button settings that the banner views read when sizing and placing
 * their close button.
 */
package agency.mobster.data;

import agency.mobster.Mobster;

import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerData {
    /**
     * Heights are stored as given and are -1 when the key is missing; banner_height also marks
     * full-screen mode when it equals 100.
     */
    private final int banner_height, banner_p_height;
    private final String banner_position;
    private final boolean banner_scroll;
    private final String banner_data;
    private final String banner_open_in;
    private final String banner_resource_url;
    private final String banner_show_confirm_url;

    /**
     * Close-button settings from the nested close object; when keys are missing, vsize is 45,
     * hsize is 40 and delay is -1.
     */
    private final int close_obj_vsize, close_obj_hsize;
    private final int close_obj_delay;
    private final String close_obj_url;
    private final String close_obj_position;
    private final boolean close_obj_anim;

    /**
     * The only mutable state; setWasUsed sets it and no method resets it.
     */
    private boolean banner_link_was_used = false;

    private BannerData(int banner_height, int banner_p_height, String banner_position, boolean banner_scroll, String banner_data,
                       String banner_open_in, String banner_resource_url, String banner_show_confirm_url, int close_obj_delay,
                       int close_obj_vsize, int close_obj_hsize, String close_obj_position, String close_obj_url, boolean close_obj_anim){
        this.banner_height = banner_height;
        this.banner_p_height = banner_p_height;
        this.banner_position = banner_position;
        this.banner_scroll = banner_scroll;
        this.banner_data = banner_data;
        this.banner_open_in = banner_open_in;
        this.banner_resource_url = banner_resource_url;
        this.banner_show_confirm_url = banner_show_confirm_url;

        this.close_obj_delay = close_obj_delay;
        this.close_obj_vsize = close_obj_vsize;
        this.close_obj_hsize = close_obj_hsize;
        this.close_obj_position = close_obj_position;
        this.close_obj_url = close_obj_url;
        this.close_obj_anim = close_obj_anim;
    }

    /**
     * Returns null for empty input, malformed JSON, a missing or non-object close entry, or an
     * empty resource; parse exceptions are swallowed rather than thrown.
     */
    public static BannerData parse(String raw_data) {

        if(!TextUtils.isEmpty(raw_data)){
            JSONObject mJson = null;

            try {
                mJson = new JSONObject(raw_data);
            } catch (JSONException ignored) { }

            if (mJson != null) {
                Log.d(Mobster.getTAG(), raw_data);

                int banner_height = mJson.optInt("height", -1);
                int banner_p_height = mJson.optInt("p_height", -1);

                // optString returns an empty string for missing keys, so position and open_in are
                // never null and the string switches below can run on them.
                String banner_position = mJson.optString("position");
                boolean banner_scroll = mJson.optBoolean("scroll", true);

                String banner_data = mJson.optString("banner_data");
                String banner_open_in = mJson.optString("open_in");
                String banner_resource_url = mJson.optString("resource");
                // Unlike the other strings this one defaults to null, so getBannerShowConfirmUrl
                // can return null.
                String banner_show_confirm_url = mJson.optString("confirm_show_url", null);

                JSONObject close_object = null;
                // getJSONObject throws when close is absent or not an object, which leaves
                // close_object null and makes parse return null.
                try {
                    close_object = mJson.getJSONObject("close");
                } catch (JSONException ignored) { }

                if (close_object != null) {
                    int close_obj_delay = close_object.optInt("delay", -1);
                    int close_obj_vsize = close_object.optInt("vsize", 45);
                    int close_obj_hsize = close_object.optInt("hsize", 40);
                    String close_obj_position = close_object.optString("pos", "TOP_LEFT");
                    String close_obj_url = close_object.optString("url");
                    boolean close_obj_anim = close_object.optBoolean("animate", false);

                    // A resource URL is required: a payload that has everything else but no
                    // resource still gives null.
                    if(!TextUtils.isEmpty(banner_resource_url)){
                        return new BannerData(banner_height, banner_p_height, banner_position, banner_scroll, banner_data,
                                banner_open_in, banner_resource_url, banner_show_confirm_url, close_obj_delay, close_obj_vsize,
                                close_obj_hsize, close_obj_position, close_obj_url, close_obj_anim);
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public String getBannerShowConfirmUrl() {
        return banner_show_confirm_url;
    }

    /**
     * A positive p_height wins: height 30 with p_height 50 gives 50, while p_height -1 falls back
     * to 30.
     */
    public int getBannerHeight() {
        if (banner_p_height > 0) {
            return banner_p_height;
        }

        return banner_height;
    }

    public String getBannerData() {
        return banner_data;
    }

    /**
     * scroll defaults to true, so interception is off unless the payload sets scroll to false.
     */
    public boolean isInterceptTouch() {
        return !banner_scroll;
    }

    public String getBannerResourceUrl() {
        return banner_resource_url;
    }

    /**
     * Any value other than CENTER or BOTTOM, including the empty string from a missing key, maps
     * to TOP.
     */
    public int getBannerGravity() {
        switch (banner_position) {
            case "TOP":
            default:
                return Gravity.TOP;
            case "CENTER":
                return Gravity.CENTER;
            case "BOTTOM":
                return Gravity.BOTTOM;
        }
    }

    /**
     * Only the exact value webview keeps the link inside the app; browser, an empty string or any
     * other value opens it in a browser.
     */
    public boolean isOpenInBrowser() {
        switch (banner_open_in) {
            case "webview":
                return false;
            case "browser":
            default:
                return true;
        }
    }

    public int getRealHeight() {
        return banner_height;
    }

    /**
     * Tests the raw height and not getBannerHeight, so p_height has no effect on full-screen mode.
     */
    public boolean isFullScreen() {
        return banner_height == 100;
    }

    public void setWasUsed() {
        banner_link_was_used = true;
    }

    public boolean isWasUsed() {
        return banner_link_was_used;
    }

    public int getCloseDelay() {
        return close_obj_delay;
    }

    public int getCloseHSize() {
        return close_obj_hsize;
    }

    public int getCloseVSize() {
        return close_obj_vsize;
    }

    /**
     * Unknown positions fall back to top-left, the same as the TOP_LEFT default used while
     * parsing.
     */
    public int getCloseGravity() {
        switch (close_obj_position) {
            case "TOP_LEFT":
            default:
                return Gravity.TOP | Gravity.START;
            case "TOP_RIGHT":
                return Gravity.TOP | Gravity.END;
            case "BOTTOM_LEFT":
                return Gravity.BOTTOM | Gravity.START;
            case "BOTTOM_RIGHT":
                return Gravity.BOTTOM | Gravity.END;
        }
    }

    public String getCloseUrl(){
        return close_obj_url;
    }

    public boolean isCloseAnimated() {
        return close_obj_anim;
    }
}
