// Stand-in for the Leica DISTO SDK sample app's parts (a laser distance meter's SDK, not served): the service that
// releases the device connections when the app goes away. With no device link there is nothing
// to release; it is not bound.
package ch.leica.distosdkapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CleanupService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
