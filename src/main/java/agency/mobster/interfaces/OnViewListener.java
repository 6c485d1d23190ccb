/*
 * Callbacks for a view being created and destroyed.
 */
package agency.mobster.interfaces;

public interface OnViewListener {
    void onCreate();

    void onDestroy();
}
