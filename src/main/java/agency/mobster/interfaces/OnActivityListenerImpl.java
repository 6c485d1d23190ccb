/*
 * No-op OnActivityListener whose four lifecycle callbacks do nothing unless a subclass overrides
 * them.
 */
package agency.mobster.interfaces;

public class OnActivityListenerImpl implements OnActivityListener {
    @Override
    public void onActivityCreate() {

    }

    @Override
    public void onActivityFinish() {

    }

    @Override
    public void onActivityPaused() {

    }

    @Override
    public void onActivityRestart() {

    }
}
