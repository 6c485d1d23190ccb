/*
 * Fetches the advertising info in one blocking call. getAdvertisingIdInfo refuses the main thread
 * and checks that the package is installed. It then binds with an explicit intent and waits for
 * AdServiceConnection to hand over the service binder through a one-slot queue. It asks that
 * binder for the id and then the flag, with two raw transactions, and unbinds in finally whether
 * those calls succeed or throw.
 */
package agency.mobster.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id and the limit-ad-tracking flag from Google Play services by binding to
 * its advertising-id service and calling it over Binder. Blocking, so never on the main thread.
 */
public final class AdvertisingIdClient {

    /**
     * These three names must match the service exactly; the descriptor is written as the interface
     * token, which the service checks on each call.
     */
    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final String SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String SERVICE_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    // Transaction codes of the service interface: getId() and isLimitAdTrackingEnabled(boolean).
    private static final int TRANSACTION_GET_ID = IBinder.FIRST_CALL_TRANSACTION;
    /**
     * Codes follow the declaration order of the service's methods, so swapping them would call the
     * other method.
     */
    private static final int TRANSACTION_IS_LIMIT_AD_TRACKING_ENABLED = IBinder.FIRST_CALL_TRANSACTION + 1;

    /**
     * Upper bound on the wait for onServiceConnected.
     */
    private static final long CONNECT_TIMEOUT_SECONDS = 10;

    private AdvertisingIdClient() {
    }

    /**
     * Immutable pair of the two answers; only code in this package can create one.
     */
    public static final class AdInfo {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    /**
     * @throws IllegalStateException on the main thread
     * @throws IOException           when Play services is missing, cannot be bound or does not answer
     * @throws RemoteException       when the service call fails
     */
    public static AdInfo getAdvertisingIdInfo(Context context) throws IOException, RemoteException {
        // The binder arrives through a callback on the main thread, so waiting here on that thread
        // would block its own delivery until the timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }

        try {
            context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException("Google Play services is not installed", e);
        }

        Intent intent = new Intent(SERVICE_ACTION);
        // Setting the package makes the intent explicit, which bindService requires on current
        // Android versions.
        intent.setPackage(GMS_PACKAGE);

        AdServiceConnection connection = new AdServiceConnection();
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services advertising id service cannot be bound");
        }

        try {
            IBinder binder;
            try {
                // Returns null when nothing arrived within the timeout.
                binder = connection.binders.poll(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller still sees the interruption.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for Google Play services", e);
            }
            if (binder == null) {
                throw new IOException("Google Play services advertising id service did not connect");
            }

            return new AdInfo(getId(binder), isLimitAdTrackingEnabled(binder));
        } finally {
            try {
                // Runs after timeouts and failed calls too; an error from unbinding is ignored so
                // it cannot replace the real result or exception.
                context.unbindService(connection);
            } catch (Exception ignored) {
            }
        }
    }

    private static String getId(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SERVICE_DESCRIPTOR);
            binder.transact(TRANSACTION_GET_ID, data, reply, 0);
            // Throws any exception the service wrote into the reply before the result is read.
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private static boolean isLimitAdTrackingEnabled(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(SERVICE_DESCRIPTOR);
            // The argument is the value to assume when the service has no setting.
            data.writeInt(1);
            binder.transact(TRANSACTION_IS_LIMIT_AD_TRACKING_ENABLED, data, reply, 0);
            reply.readException();
            // Any non-zero value means tracking is limited.
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * Hands the service binder, delivered on the main thread, to the waiting background thread.
     */
    private static final class AdServiceConnection implements ServiceConnection {
        /**
         * Capacity 1 keeps offer from blocking the main thread; a second binder, such as one
         * delivered after a reconnect, is dropped while the slot is full.
         */
        final BlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A null binder is not queued, so the waiting thread times out instead.
            if (service != null) binders.offer(service);
        }

        /**
         * Nothing to do here: a call on a binder whose service has died fails with a
         * RemoteException.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
