/*
 * Links a distance-measuring device SDK to native code: it opens the device search dialog, sends a
 * measure command, and turns asynchronous data packets into calls to
 * CSmJNIEntryPoint.OnDistanceReceived. GetInstance creates the singleton once, registering the
 * device manager's broadcast receivers and starting the cleanup service with the application
 * context. The static ShowSearchDistoDlg and Measure are reached through GetInstance from
 * CSmJNIEntryPoint, so that setup happens before the first dialog or measurement. Measure works on
 * the device stored in the shared Clipboard.INSTANCE, so a device must have been picked and
 * connected beforehand.
 */
package com.pelvaria.smtouch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ch.leica.distosdkapp.CleanupService;
import ch.leica.distosdkapp.activities.SearchDevicesActivity;
import ch.leica.distosdkapp.clipboard.Clipboard;
import ch.leica.sdk.Devices.Device;
import ch.leica.sdk.Devices.DeviceManager;
import ch.leica.sdk.ErrorHandling.DeviceException;
import ch.leica.sdk.ErrorHandling.ErrorObject;
import ch.leica.sdk.Listeners.ReceivedDataListener;
import ch.leica.sdk.Types;
import ch.leica.sdk.commands.ReceivedBleDataPacket;
import ch.leica.sdk.commands.ReceivedData;
import ch.leica.sdk.commands.ReceivedWifiDataPacket;
import ch.leica.sdk.commands.ReceivedYetiDataPacket;
import ch.leica.sdk.commands.response.Response;
import ch.leica.sdk.commands.response.ResponseBLEMeasurements;
import ch.leica.sdk.commands.response.ResponseWifiMeasurements;

import com.pelvaria.ares.CFxApplication;

public class SmLeicaInterface implements ReceivedDataListener
{
    /**
     * Created lazily inside the synchronized GetInstance, so the setup runs once.
     */
    private static SmLeicaInterface instance = null;

    public static void ShowSearchDistoDlg() {

        // Falls back to the browser activity when no document is active.
        Activity doc = CFxApplication.GetApplication().GetActiveDocument() != null ?
                CFxApplication.GetApplication().GetActiveDocument() : CFxApplication.GetApplication().GetBrowser();

        final Activity activity = doc;

        doc.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Fragment dialogs must be shown on the UI thread, hence the runOnUiThread
                // wrapper.
                SearchDevicesActivity distoDlg = new SearchDevicesActivity();
                distoDlg.show(activity.getFragmentManager(), "Dialog");

            }
        });

    }

    public static void Measure() {

        // The command is sent on a separate thread
        Runnable sendMeasureRunnable = new Runnable() {
            public void run() {

                String tag = SmLeicaInterface.class.getSimpleName();

                // With no device picked, or one that is not connected, the task ends quietly and
                // the native side gets no call.
                Device device = Clipboard.INSTANCE.getInformationActivityData().device;
                if (device == null)
                    return;

                // Check if device is connected.
                if(device.getConnectionState() != Device.ConnectionState.connected) {
                    return;
                }

                try {
                    Response response;

                    // BLE devices get Distance, or DistanceDC for Yeti devices; any other
                    // connection type gets MeasurePolar.
                    if(device.getConnectionType() == Types.ConnectionType.ble) {

                        // A Yeti device is measured with DistanceDC
                        if(device.getDeviceType() == Types.DeviceType.Yeti){
                            response = device.sendCommand(Types.Commands.DistanceDC);
                        } else {
                            response = device.sendCommand(Types.Commands.Distance);
                        }
                    } else {
                        response = device.sendCommand(Types.Commands.MeasurePolar);
                    }

                    // Wait until the response is available
                    response.waitForData();

                    // Get the error of the response, null if there is none
                    ErrorObject errorObject = response.getError();

                    // On a device error only a log line is written; no distance is reported.
                    if(errorObject != null) {
                        Log.e(tag, String.format("%s: response has error: %s", ".sendDistanceCommand", errorObject.getErrorMessage()));
                        return;
                    }

                    // Pass the measured distance on to the native side
                    if(response instanceof ResponseBLEMeasurements) {
                        // Only BLE and Wi-Fi measurement responses deliver a value; a response of
                        // any other type ends the task without calling native code.
                        ResponseBLEMeasurements bleResponse = (ResponseBLEMeasurements) response;
                        CSmJNIEntryPoint.OnDistanceReceived(bleResponse.getDistanceValue().getConvertedValue());
                    } else if(response instanceof ResponseWifiMeasurements) {
                        ResponseWifiMeasurements wifiResponse = (ResponseWifiMeasurements) response;
                        CSmJNIEntryPoint.OnDistanceReceived(wifiResponse.getDistanceValue().getConvertedValue());
                    }

                } catch (DeviceException e) {
                    // Command failures are logged only.
                    Log.e(tag, String.format("%s: Error sending the o command. %s", ".sendDistanceCommand", e.getMessage()), e);
                }
            }
        };
        // waitForData blocks until the device answers, which is why the work runs on its own
        // thread instead of the caller's.
        new Thread(sendMeasureRunnable).start();
    }

    @Override
    public void onAsyncDataReceived(ReceivedData paramReceivedData) {
        try {
            if (paramReceivedData.dataPacket instanceof ReceivedWifiDataPacket) {
                ReceivedWifiDataPacket dp = (ReceivedWifiDataPacket) paramReceivedData.dataPacket;
                if ("EVMP".equals(dp.dataId)) {
                    CSmJNIEntryPoint.OnDistanceReceived(dp.getDistance());
                }
            } else if (paramReceivedData.dataPacket instanceof ReceivedYetiDataPacket) {
                ReceivedYetiDataPacket dp = (ReceivedYetiDataPacket)paramReceivedData.dataPacket;
                if ("IMU_BASIC_MEASUREMENTS".equals(dp.dataId)) {
                    CSmJNIEntryPoint.OnDistanceReceived(dp.getBasicMeasurements().getDistance());
                }
            } else if (paramReceivedData.dataPacket instanceof ReceivedBleDataPacket) {
                ReceivedBleDataPacket dp = (ReceivedBleDataPacket)paramReceivedData.dataPacket;
                if ("DS_DISTANCE".equals(dp.dataId)) {
                    CSmJNIEntryPoint.OnDistanceReceived(dp.getDistance());
                }
            }
        }
        catch (Exception e) {
            Log.e(SmLeicaInterface.class.getSimpleName(), String.format("%s: Error on receiving data. %s", ".onAsyncDataReceived", e.getMessage()), e);
        }
    }

    /**
     * The first call creates the instance and performs the registration and service start; later
     * calls return the same object.
     */
    public static synchronized SmLeicaInterface GetInstance() {
        if (instance == null) {
            instance = new SmLeicaInterface();

            Context context = CFxApplication.GetApplication().getApplicationContext();
            // Register the broadcast receivers of the device manager
            DeviceManager.getInstance(context).registerReceivers(context);

            // Start the cleanup service
            Intent serviceIntent = new Intent(context, CleanupService.class);
            CFxApplication.GetApplication().startService(serviceIntent);
        }
        return instance;
    }
}
