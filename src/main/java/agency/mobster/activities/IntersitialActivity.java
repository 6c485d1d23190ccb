/*
 * Shows a view supplied from outside through static state: a caller stores the view and an
 * optional listener with the static setters before starting the activity. onCreate then records
 * this instance for getInstance, notifies the listener and shows that view. Create, pause, restart
 * and finish are passed to the listener, the back key is swallowed, and on destroy the view is
 * detached from its parent so it can be shown again.
 */
package agency.mobster.activities;

import agency.mobster.interfaces.OnActivityListener;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Activity for AD presentation.
 */
public class IntersitialActivity extends Activity {

    private static IntersitialActivity intersitialActivity;

    private static View view;
    private static OnActivityListener activityListener;

    public static void setView(View v) {
        view = v;
    }

    public static IntersitialActivity getInstance() {
        return intersitialActivity;
    }

    public static void setActivityListener(OnActivityListener listener) {
        activityListener = listener;
    }

    public static void removeActivityListener() {
        activityListener = null;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intersitialActivity = this;

        if (activityListener != null)
            activityListener.onActivityCreate();

        if (view != null)
            setContentView(view);
    }

    @Override
    public void onBackPressed() {
        // back button is ignored while the AD is shown
    }

    @Override
    protected void onPause() {
        if (activityListener != null)
            activityListener.onActivityPaused();

        super.onPause();
    }

    @Override
    public void finish() {
        if (activityListener != null)
            activityListener.onActivityFinish();

        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is reported as handled, so it never closes the activity; every other key returns
        // false without reaching super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            super.onKeyDown(keyCode, event);
            return true;
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A view can have only one parent, so detaching the static view here lets a later instance
        // pass it to setContentView again; removeAllViews clears every child of that parent, not
        // just this view.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeAllViews();
        }
    }

    @Override
    protected void onRestart() {
        if (activityListener != null)
            activityListener.onActivityRestart();
        super.onRestart();
    }
}
