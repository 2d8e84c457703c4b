/*
 * Robolectric shadows make GoogleApiClient.Builder.build() return a Client whose update map
 * ShadowFusedLocationApi shares. A test must run the main looper before the client reports
 * connected. The fused calls cast their client to Client, so they need a client built while the
 * app is installed.
 */
package com.pelvaria.playservices;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for Google Play services' location service (a service of another app on the device,
 * which Robolectric lacks). Where the Play services app is installed (package com.google.android.gms
 * in the package manager), GoogleApiClient.Builder.build() gives a client that connects at once on
 * the main looper, and the fused location API serves the device's positions from Android's
 * LocationManager (Robolectric's shadow: a test feeds it fixes). Without the app the served
 * library's own client runs, and fails to connect as it does on such a device.
 */
public final class PlayServicesLocation
{
    static final String PACKAGE = "com.google.android.gms";

    private PlayServicesLocation()
    {
    }

    static boolean IsInstalled(Context context)
    {
        try
        {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    @Implements(GoogleApiClient.Builder.class)
    public static class ShadowGoogleApiClientBuilder
    {
        @RealObject
        private GoogleApiClient.Builder m_Real;
        private Context m_Context;
        private GoogleApiClient.ConnectionCallbacks m_Connected;
        private GoogleApiClient.OnConnectionFailedListener m_Failed;

        @Implementation
        protected void __constructor__(Context context, GoogleApiClient.ConnectionCallbacks connected,
                                       GoogleApiClient.OnConnectionFailedListener failed)
        {
            m_Context = context;
            m_Connected = connected;
            m_Failed = failed;
            Shadow.invokeConstructor(GoogleApiClient.Builder.class, m_Real,
                    ClassParameter.from(Context.class, context),
                    ClassParameter.from(GoogleApiClient.ConnectionCallbacks.class, connected),
                    ClassParameter.from(GoogleApiClient.OnConnectionFailedListener.class, failed));
        }

        @Implementation
        protected GoogleApiClient build()
        {
            if (m_Context == null || !IsInstalled(m_Context))
                return reflector(BuilderReflector.class, m_Real).build();
            return new Client(m_Context, m_Connected, m_Failed);
        }
    }

    @ForType(GoogleApiClient.Builder.class)
    interface BuilderReflector
    {
        @Direct
        GoogleApiClient build();
    }

    /** A client of the location service: connecting reaches the installed app at once. */
    static final class Client extends GoogleApiClient
    {
        private final Context m_Context;
        private final Handler m_Handler = new Handler(Looper.getMainLooper());
        private GoogleApiClient.ConnectionCallbacks m_Connected;
        private GoogleApiClient.OnConnectionFailedListener m_Failed;
        private boolean m_bConnected = false;
        final Map<LocationListener, android.location.LocationListener> m_Updates = new HashMap<>();

        Client(Context context, GoogleApiClient.ConnectionCallbacks connected, GoogleApiClient.OnConnectionFailedListener failed)
        {
            m_Context = context;
            m_Connected = connected;
            m_Failed = failed;
        }

        LocationManager Locations()
        {
            return (LocationManager) m_Context.getSystemService(Context.LOCATION_SERVICE);
        }

        /**
         * Here onConnected always gets a null hint, and only once the main looper runs the posted
         * task. Until then isConnected and isConnecting both return false, whereas the library
         * reports a connect in progress as connecting.
         */
        @Override
        public void connect()
        {
            m_Handler.post(() -> {
                m_bConnected = true;
                if (m_Connected != null)
                    m_Connected.onConnected(null);
            });
        }

        @Override
        public void disconnect()
        {
            // The service forgets a client's update requests when it goes.
            for (android.location.LocationListener listener : m_Updates.values())
                Locations().removeUpdates(listener);
            m_Updates.clear();
            m_bConnected = false;
        }

        @Override
        public boolean isConnected()
        {
            return m_bConnected;
        }

        @Override
        public Looper getLooper()
        {
            return m_Handler.getLooper();
        }

        @Override
        public void reconnect()
        {
            disconnect();
            connect();
        }

        @Override
        public boolean isConnecting()
        {
            return false;
        }

        /**
         * Any Api counts as connected here, unlike the library, which answers for each added API.
         */
        @Override
        public boolean hasConnectedApi(Api<?> api)
        {
            return m_bConnected;
        }

        @Override
        public void registerConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callbacks)
        {
            m_Connected = callbacks;
        }

        @Override
        public boolean isConnectionCallbacksRegistered(GoogleApiClient.ConnectionCallbacks callbacks)
        {
            return m_Connected == callbacks;
        }

        @Override
        public void unregisterConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callbacks)
        {
            if (m_Connected == callbacks)
                m_Connected = null;
        }

        @Override
        public void registerConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener listener)
        {
            m_Failed = listener;
        }

        @Override
        public boolean isConnectionFailedListenerRegistered(GoogleApiClient.OnConnectionFailedListener listener)
        {
            return m_Failed == listener;
        }

        @Override
        public void unregisterConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener listener)
        {
            if (m_Failed == listener)
                m_Failed = null;
        }

        // Not used by the app: blocking connects, account and auto-manage handling.
        @Override
        public ConnectionResult getConnectionResult(Api<?> api)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public ConnectionResult blockingConnect()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public ConnectionResult blockingConnect(long time, TimeUnit unit)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public PendingResult<Status> clearDefaultAccountAndReconnect()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void stopAutoManage(FragmentActivity activity)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args)
        {
        }
    }

    /**
     * The fused location API (the library's implementation class of LocationServices.FusedLocationApi)
     * over a stand-in client: the newest fix of the device's providers, and updates from the GPS
     * provider for high accuracy, else from the network provider.
     */
    @Implements(className = "com.google.android.gms.internal.location.zzq")
    public static class ShadowFusedLocationApi
    {
        @Implementation
        protected Location getLastLocation(GoogleApiClient client)
        {
            LocationManager locations = ((Client) client).Locations();
            Location newest = null;
            for (String provider : locations.getProviders(true))
            {
                Location fix = locations.getLastKnownLocation(provider);
                if (fix != null && (newest == null || fix.getTime() > newest.getTime()))
                    newest = fix;
            }
            return newest;
        }

        @Implementation
        protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                               final LocationListener listener, Looper looper)
        {
            Client standIn = (Client) client;
            android.location.LocationListener forward = listener::onLocationChanged;
            android.location.LocationListener previous = standIn.m_Updates.put(listener, forward);
            if (previous != null)
                standIn.Locations().removeUpdates(previous);
            String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            // Only the fastest interval and the smallest displacement reach LocationManager, and
            // any priority but high accuracy picks the network provider. The library instead aims
            // updates at the request's interval.
            standIn.Locations().requestLocationUpdates(provider, request.getFastestInterval(),
                    request.getSmallestDisplacement(), forward, looper);
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Implementation
        protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener)
        {
            Client standIn = (Client) client;
            android.location.LocationListener forward = standIn.m_Updates.remove(listener);
            if (forward != null)
                standIn.Locations().removeUpdates(forward);
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }
    }
}
