/*
 * Lets the user pick a Bluetooth device and returns its address and name to the calling activity.
 * onCreate sets a cancelled result as the default, asks for Bluetooth to be enabled if it is off,
 * and lists bonded devices. It also registers a receiver that appends unbonded devices found
 * during the discovery the scan button starts. Tapping a row parses its "name\naddress" text,
 * cancels discovery and finishes with RESULT_OK. doLE is set to false, so the classic-discovery
 * setup always runs, and onDestroy undoes it.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Set;

public class CFxDeviceListActivity extends Activity
{
	/**
	 * Keys of the extras in the result intent.
	 */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	public static String EXTRA_DEVICE_NAME = "device_name";

	/**
	 * Request code for the enable-Bluetooth prompt.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	private BluetoothAdapter m_BtAdapter;
	/**
	 * Guards both the receiver setup and its unregistering, so the two stay paired.
	 */
	private boolean doLE;
	private ArrayAdapter<String> m_PairedDevicesArrayAdapter;
	private ArrayAdapter<String> m_NewDevicesArrayAdapter;
	private BroadcastReceiver m_Receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.device_list);
		// Any exit before a row is tapped, including the early finish below, leaves the caller
		// with RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		m_BtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (m_BtAdapter == null)
		{
			// m_Receiver stays null on this path, which onDestroy checks before unregistering.
			finish();
			return;
		}

		// startActivityForResult does not block, so the bonded list below is read while the prompt
		// is still showing.
		if (!m_BtAdapter.isEnabled())
		{
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}

		this.doLE = false;

		m_NewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(m_NewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);
		Button scanButton = (Button) findViewById(R.id.button_scan);

		if (!this.doLE)
		{
			scanButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					doDiscovery();
					// The button hides after its first press, so this screen offers one manual
					// scan.
					v.setVisibility(View.GONE);
				}
			});

			m_PairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
			ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
			pairedListView.setAdapter(m_PairedDevicesArrayAdapter);
			pairedListView.setOnItemClickListener(mDeviceClickListener);

			Set<BluetoothDevice> pairedDevices = m_BtAdapter.getBondedDevices();
			if (pairedDevices.size() > 0)
			{
				findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
				for (BluetoothDevice device : pairedDevices)
				{
					// Rows use the same name, newline, address form that the click listener
					// parses. A device with no name gives a row that starts with the newline.
					m_PairedDevicesArrayAdapter.add((device.getName() != null ? device.getName() : "") + "\n" + device.getAddress());
				}
			}
			else
			{
				String noDevices = getResources().getText(R.string.none_paired).toString();
				m_PairedDevicesArrayAdapter.add(noDevices);
			}

			m_Receiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					String action = intent.getAction();
					if (BluetoothDevice.ACTION_FOUND.equals(action))
					{
						BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						// Bonded devices are skipped here because they already appear in the
						// paired list.
						if (device.getBondState() != BluetoothDevice.BOND_BONDED)
						{
							m_NewDevicesArrayAdapter.add((device.getName() != null ? device.getName() : "") + "\n" + device.getAddress());
						}
					}
					else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
					{
						setProgressBarIndeterminateVisibility(false);
						setTitle(R.string.select_device);
						// Shows a placeholder row only when the scan added nothing.
						if (m_NewDevicesArrayAdapter.getCount() == 0)
						{
							String none = getResources().getText(R.string.none_found).toString();
							m_NewDevicesArrayAdapter.add(none);
						}
					}
				}
            };

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
			intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			this.registerReceiver(m_Receiver, intentFilter);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (m_BtAdapter != null)
		{
			// Discovery is adapter-wide and would outlive the activity unless cancelled.
			m_BtAdapter.cancelDiscovery();
		}
		if (!this.doLE && m_Receiver != null)
		{
			this.unregisterReceiver(m_Receiver);
		}
	}

	private void doDiscovery()
	{
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.scanning);

		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

		// Cancelling first restarts a scan that is already running rather than leaving it to
		// continue.
		if (m_BtAdapter.isDiscovering())
		{
			m_BtAdapter.cancelDiscovery();
		}

		m_BtAdapter.startDiscovery();
	}

	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
		{
			// Item text is "<name>\n<17-char MAC address>"
			String info = ((TextView) view).getText().toString();
			// Fewer than 18 characters leaves no room for the newline plus a 17-character address.
			if (info.length() < 18 || info.charAt(info.length() - 18) != '\n')
			{
				return;
			}

			// Discovery is stopped before the result is returned because scanning is no longer
			// needed once a device is chosen.
			m_BtAdapter.cancelDiscovery();

			// For example, "Phone\n00:11:22:33:44:55" has length 23. The address starts at index
			// 6, and the name is substring(0, 5), which drops the '\n'. Text not of this form is
			// ignored.
			String address = info.substring(info.length() - 17);
			String name = info.substring(0, info.length() - 18);

			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
			intent.putExtra(EXTRA_DEVICE_NAME, name);

			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	/**
	 * Looks up and invokes BluetoothDevice's no-argument createBond by name. Lookup and invocation
	 * exceptions propagate, and a null result would throw on unboxing.
	 */
	public static boolean createBond(BluetoothDevice btDevice) throws Exception
	{
		Class btDeviceClass = Class.forName("android.bluetooth.BluetoothDevice");
		Method createBondMethod = btDeviceClass.getMethod("createBond");
		Boolean returnValue = (Boolean) createBondMethod.invoke(btDevice);
		return returnValue.booleanValue();
	}
}
