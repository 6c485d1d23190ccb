package agency.mobster.utils;

import agency.mobster.data.BannerData;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

/**
 * Sizes for the banner views, all in px. They run on every measure pass, so they only read state.
 */
public final class Views {

    private Views() {
    }

    /**
     * Side of the square close button: the close "vsize" in portrait, "hsize" in landscape, both in
     * dp. Never less than 1 px.
     */
    public static int calculateButtonSize(Context context, BannerData bannerData) {
        boolean landscape = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        int sizeDp = landscape ? bannerData.getCloseHSize() : bannerData.getCloseVSize();
        return Math.max(1, Math.round(sizeDp * context.getResources().getDisplayMetrics().density));
    }

    /**
     * The given percentage of the screen height. Without a height (a value of 0 or less) the web
     * view wraps its content.
     */
    public static int getPartOfScreenHeight(Context context, int percent) {
        if (percent <= 0) return ViewGroup.LayoutParams.WRAP_CONTENT;
        return context.getResources().getDisplayMetrics().heightPixels * percent / 100;
    }

    /**
     * The full free height a popup can cover: the window's visible display frame.
     */
    public static int getFlexBannerFullscreen(View view) {
        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        if (frame.height() > 0) return frame.height();
        return view.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The inner height of the enclosing layout. Before that layout has a height, the full free
     * height of the window.
     */
    public static int getFlexLayoutFullscreen(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof View) {
            View layout = (View) parent;
            int height = layout.getHeight() - layout.getPaddingTop() - layout.getPaddingBottom();
            if (height > 0) return height;
        }
        return getFlexBannerFullscreen(view);
    }

    /**
     * The activity's window root, used as the popup anchor. Null when the context is not an
     * Activity or it has no window.
     */
    public static View getRootView(Context context) {
        if (!(context instanceof Activity)) return null;
        Window window = ((Activity) context).getWindow();
        return window != null ? window.getDecorView() : null;
    }
}
