/*
 * Banner variant that loads with type FLEX under the key "rhash" and exposes gravity and touch
 * interception from the loaded data. Before data arrives, or after hide or close clear it, it
 * falls back to top gravity and no interception. Subclasses still implement dispose and
 * onBannerOpenClose.
 */
package agency.mobster.abstractions;

import agency.mobster.enums.BannerType;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;

public abstract class AbstractFlexBanner extends AbstractBanner {

    public AbstractFlexBanner(@NonNull Context context) {
        super(context);
    }

    public AbstractFlexBanner(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void dispose();

    @Override
    public void loadBanner(String r_token) {
        loadBanner(BannerType.FLEX, "rhash", r_token);
    }

    public int getGravity() {
        if (bannerData != null) {
            return bannerData.getBannerGravity();
        }
        return Gravity.TOP;
    }

    public boolean isInterceptTouch() {
        if (bannerData != null) {
            return bannerData.isInterceptTouch();
        }
        return false;
    }
}
