/*
 * Callbacks for activity lifecycle events: create, finish, pause and restart.
 */
package agency.mobster.interfaces;

public interface OnActivityListener {
    void onActivityCreate();
    void onActivityFinish();
    void onActivityPaused();
    void onActivityRestart();
}
