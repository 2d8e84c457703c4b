/*
 * Connects to the Google Play services fused location provider and keeps one shared GPSData that
 * getGPSData returns and location updates overwrite in place. initGPSModule builds a
 * GoogleApiClient on the active document's UI thread, then waits on a WaitObject until LocHandler
 * reports that the client connected or failed. A null locHandler means not started. After that,
 * getGPSData reads the last known fix on demand until autoUpdate switches to pushed updates. Each
 * pushed update is copied into the shared object, handed to every registered listener and followed
 * by a regen message. The listener list is always guarded by synchronizing on the list itself.
 */
package com.pelvaria.ares;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

public class CFxGPS
{
    //GPS sharing between Java and C++
    private static GPSData data = new GPSData();
    //handler
    private static LocHandler locHandler;
    //native updates handeling
    private static ArrayList<UpdateListener> listeners = new ArrayList<UpdateListener> ();

    public static boolean initGPSModule()
    {
        if (isActive())
            return true;

        final CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
        final WaitObject wait = new WaitObject();

        doc.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The handler is kept across calls and any old client is disconnected before it is
                // replaced. The same handler serves as connection callbacks and failure listener,
                // so either outcome resumes the waiting caller.
                if (locHandler == null)
                    locHandler = new LocHandler();
                else if (locHandler.getClient() != null)
                    locHandler.getClient().disconnect();

                locHandler.setClient(new GoogleApiClient.Builder(doc, locHandler, locHandler).addApi(LocationServices.API).build());
                locHandler.connect(wait);
            }
        });
        // Waits until onConnected or onConnectionFailed resumes the WaitObject passed to connect.
        wait.suspend();

        // After a failed connection the client exists but is not connected, so this returns false.
        return isActive();
    }

    public static void deInitGPSModule()
    {
        if (isActive())
        {
            //remove updates
            LocationServices.FusedLocationApi.removeLocationUpdates(locHandler.getClient(), locHandler);
            //disconnect
            locHandler.getClient().disconnect();
            // The client is cleared and then the handler. From here isActive is false, and the
            // listener list is emptied.
            locHandler.setClient(null);
            locHandler = null;
            synchronized (listeners)
            {
                listeners.clear();
            }
        }
    }

    //get gps data as object or array
    public static GPSData getGPSData()
    {
        // In auto mode the handler keeps data current, so no query is made. Otherwise the last
        // known fix is read. When it is null because there is no fix yet, data keeps its old
        // values, which are all zero before any fix.
        if (isActive() && !locHandler.isAutoUpdate())//on demand update
        {
            Location last = LocationServices.FusedLocationApi.getLastLocation(locHandler.getClient());
            if (last != null)
            {
                data.lat=last.getLatitude();
                data.lon=last.getLongitude();
                data.bea=last.getBearing();
            }
        }
        return data;
    }
    public static double[] getGPSDataAsArray()
    {
        return getGPSData().toArray();
    }
    //check if gps module is intialized
    public static boolean isActive()
    {
        // A handler whose client is still connecting or failed to connect counts as inactive.
        return locHandler != null && locHandler.getClient().isConnected();
    }

    //enable auto updates
    public static void autoUpdate(UpdateListener lis)
    {
        if (!isActive())
            return;

        synchronized (listeners)
        {
            // Null listeners and ones already registered are ignored.
            if ((lis != null) && (!listeners.contains(lis)))
                listeners.add(lis);
        }

        // Set before the first update, so getGPSData stops querying on demand from now on.
        locHandler.auto = true;
        //update now
        locHandler.onLocationChanged(LocationServices.FusedLocationApi.getLastLocation(locHandler.getClient()));
        //set time interval
        LocationRequest mLocationRequest = new LocationRequest();
        // Updates come about every 10 s and never faster than one every 5 s, in milliseconds.
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        //register request
        LocationServices.FusedLocationApi.requestLocationUpdates(locHandler.getClient(), mLocationRequest, locHandler, locHandler.getClient().getLooper());
    }
    public static void removeListener(UpdateListener lis)
    {
        //remove if exist
        synchronized (listeners)
        {
            if ((lis != null) && (listeners.contains(lis)))
                listeners.remove(lis);
        }
    }

    //listener interface
    public interface UpdateListener
    {
        public void onUpdate(GPSData d);
    }

    //GPS data object for easier trasfer between C++ and Java
    public static class GPSData
    {
        //longitute
        public double lon;
        //latitude
        public double lat;
        //bearing
        public double bea;

        public GPSData(){}
        public GPSData(double lat_,double lon_,double bea_)
        {
            lon=lon_;
            lat=lat_;
            bea=bea_;
        }
        private void copy(GPSData d)
        {
            lon=d.lon;
            lat=d.lat;
            bea=d.bea;
        }
        /**
         * The order is lat, lon, bearing, the same as the three-argument constructor.
         */
        public double[] toArray()
        {
            return new double[]{lat,lon,bea};
        }
    }
    //listener class
    private static class LocHandler implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,LocationListener
    {
        private GoogleApiClient client;
        //auto update
        private boolean auto=false;
        //wait object
        private WaitObject wait;

        //client setter
        void setClient(GoogleApiClient c)
        {
            client=c;
        }
        //client getter
        GoogleApiClient getClient()
        {
            return client;
        }

        //connect to client
        void connect(WaitObject wait_)
        {
            wait = wait_;
            client.connect();
        }
        //connected to client
        @Override
        public void onConnected(Bundle arg0)
        {
            wait.resume();
        }
        //connection suspended, reconnect
        @Override
        public void onConnectionSuspended(int arg0)
        {
            // Reconnects without touching the WaitObject; a caller waiting in initGPSModule is
            // resumed only by onConnected or onConnectionFailed.
            client.connect();
        }
        //failed to connect
        @Override
        public void onConnectionFailed(ConnectionResult arg0)
        {
            wait.resume();
        }
        //listener on update
        @Override
        public void onLocationChanged(Location arg0)
        {
            //copy data to local object
            if (arg0 != null)
            {
                // A null location leaves the old values in place, but listeners and the regen
                // message still fire.
                data.lon = arg0.getLongitude();
                data.lat = arg0.getLatitude();
                data.bea = arg0.getBearing();
            }

            //callback all
            ArrayList<UpdateListener> snapshot;
            synchronized (listeners)
            {
                // The list is copied under the lock and the copy is walked outside it, so a
                // listener may add or remove listeners during onUpdate.
                snapshot = new ArrayList<UpdateListener>(listeners);
            }
            for (UpdateListener listener : snapshot)
                listener.onUpdate(data);

            CFxMessageQueue mq = CFxApplication.GetApplication().GetMessageQueue();
            mq.AddMessage(mq.new CFxRegenEvent());
        }
        //return flag
        private boolean isAutoUpdate()
        {
            return auto;
        }
    }

    //wrapper active native updates lister
    public static class NativeUpdateListender implements UpdateListener
    {
        //callback function
        public void onUpdate(GPSData data)
        {
            //call a NDK function
            nativeOnUpdate(data.toArray());
        }
        //NDK wrapper
        private native static void nativeOnUpdate(double[] data);
    }
}
