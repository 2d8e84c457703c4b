package com.pelvaria.ares;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.pelvaria.FromStart;
import com.pelvaria.engine.CadCore;
import com.pelvaria.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import ch.leica.distosdkapp.clipboard.Clipboard;
import ch.leica.sdk.Devices.Device;
import ch.leica.sdk.Types;
import ch.leica.sdk.commands.MeasuredValue;
import ch.leica.sdk.commands.response.Response;
import ch.leica.sdk.commands.response.ResponseBLEMeasurements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceDistanceTest
{
    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * The device list, the picked meter's dialog, shown while it connects: 'g' is sent once however
     * often it is tapped, the reply is parsed to 12.345, then "cr" clears it. The dialog comes back
     * connected when the document is recreated.
     */
    @Test
    public void bluetoothMeterGivesTheParsedDistance() throws Exception
    {
        AppHost host = FromStart.toSampleDrawing();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice meter = adapter.getRemoteDevice(ADDRESS);
        shadowOf(meter).setName("DISTO D2");
        shadowOf(adapter).setBondedDevices(Collections.singleton(meter));
        // Robolectric's one RFCOMM socket, the meter's end of the link
        BluetoothSocket socket = meter.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ReflectionHelpers.setField(socket, "mDevice", meter);
        ShadowBluetoothSocket link = shadowOf(socket);
        link.blockConnect();
        Thread watchdog = new Thread(() -> { try { Thread.sleep(10000); } catch (InterruptedException e) { return; } link.unblockConnect(); });
        watchdog.start();   // a connect on the main thread would otherwise wait for ever

        CadCore.PostBehindCheck("_BTDISTANCE\n");
        host.settle();
        FromStart.expect(host, CFxDeviceListActivity.class);
        host.step("pick 0");
        FromStart.expect(host, CFxDocumentActivity.class);
        host.step("print");
        String shown = host.output();
        assertTrue(shown, shown.contains("Get Distance") && !shown.contains("connection established"));
        link.unblockConnect();
        watchdog.interrupt();
        for (int i = 0; i < 500 && !socket.isConnected(); i++)
            Thread.sleep(10);
        host.settle();
        host.find("connection established");

        host.step("tap Get Distance").step("tap Get Distance");
        link.getInputStreamFeeder().write("31..00+00012345 51..00+00000000\r\n".getBytes(StandardCharsets.US_ASCII));
        InputStream sent = link.getOutputStreamSink();
        for (int i = 0; i < 500 && sent.available() < 7; i++)
            Thread.sleep(10);   // the reader thread sends "cr" after the distance
        link.getInputStreamFeeder().write("?\r\n".getBytes(StandardCharsets.US_ASCII));
        byte[] request = new byte[sent.available()];
        sent.read(request);
        assertEquals("g\r\ncr\r\n", new String(request, StandardCharsets.US_ASCII));
        host.settle();
        host.find("12.345");

        host.top().recreate();
        host.settle();
        host.find("connection established");
    }

    /** With no paired device the list shows a note; picking it sends nothing back. */
    @Test
    public void noPairedDeviceNoteCannotBePicked()
    {
        AppHost host = FromStart.toSampleDrawing();
        CadCore.PostBehindCheck("_BTDISTANCE\n");
        host.settle();
        FromStart.expect(host, CFxDeviceListActivity.class);
        host.step("pick 0");
        FromStart.expect(host, CFxDeviceListActivity.class);
        assertFalse(host.top().isFinishing());
    }

    /** The DISTO search dialog finds none by itself; with a connected meter, Measure's distance reaches the core. */
    @Test
    public void distoMeasureReachesTheCore() throws Exception
    {
        AppHost host = FromStart.toSampleDrawing();
        CadCore.PostBehindCheck("_DISTOSEARCH\n");
        host.settle();
        host.find("No device found.");
        host.step("tap OK");

        CadCore.PostBehindCheck("_DISTOMEASURE\n");   // no device: nothing is measured
        host.settle();
        Clipboard.INSTANCE.getInformationActivityData().device = new Device(Types.ConnectionType.ble, Types.DeviceType.Disto)
        {
            @Override
            public ConnectionState getConnectionState()
            {
                return ConnectionState.connected;
            }

            @Override
            public Response sendCommand(Types.Commands command)
            {
                CadCore.Record("meter", command);
                return new ResponseBLEMeasurements(new MeasuredValue(2.5, 0));
            }
        };
        try
        {
            assertNull(CadCore.GetLastCall("CSmJNIEntryPoint.OnDistanceReceived"));
            CadCore.PostBehindCheck("_DISTOMEASURE\n");
            host.settle();
            for (int i = 0; i < 500 && CadCore.GetLastCall("CSmJNIEntryPoint.OnDistanceReceived") == null; i++)
                Thread.sleep(10);   // Measure sends on its own thread
            assertEquals("meter Distance", CadCore.GetLastCall("meter"));
            assertEquals("CSmJNIEntryPoint.OnDistanceReceived 2.5", CadCore.GetLastCall("CSmJNIEntryPoint.OnDistanceReceived"));
        }
        finally
        {
            Clipboard.INSTANCE.getInformationActivityData().device = null;
        }
    }
}
