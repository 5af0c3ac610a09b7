/*
 * Lets the user pick a Bluetooth device and returns its address to the caller. onCreate fills one
 * list with bonded devices and registers a broadcast receiver. The Scan button starts discovery,
 * whose found-device broadcasts add unbonded devices to a second list and whose finish broadcast
 * restores the title. Both lists share one click listener, which stops discovery, puts the chosen
 * address in the result intent and finishes. onDestroy cancels any running discovery and
 * unregisters the receiver.
 */
package com.zalvotra.modealcards.comm.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvotra.modealcards.R;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the paired devices and, after Scan, the devices found nearby. A tap finishes with
 * RESULT_OK and the device's address under EXTRA_DEVICE_ADDRESS (MainActivity request code 1).
 */
public class DeviceListActivity extends Activity {

    private static Logger log = LoggerFactory.getLogger(DeviceListActivity.class);

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;

    private ArrayAdapter<String> mNewDevicesArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        setTitle(R.string.device_list_select_device);

        // Backing out returns no device
        setResult(Activity.RESULT_CANCELED);

        Button scanButton = (Button) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
                // Hiding the button means a second tap cannot restart a scan that is already
                // running.
                v.setVisibility(View.GONE);
            }
        });

        ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        mNewDevicesArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);

        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);

        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered here and unregistered in onDestroy. The two calls must stay paired, because
        // unregistering a receiver that was never registered throws.
        registerReceiver(mReceiver, filter);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        // A null set and an empty set both fall through to the single "none paired" row. That row
        // has no address, so the click listener ignores it.
        if (pairedDevices != null && pairedDevices.size() > 0) {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
            for (BluetoothDevice device : pairedDevices) {
                // Each row is the name, a newline, then the address. Putting the address last is
                // what lets the click listener cut it off the end of the row.
                pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        } else {
            pairedDevicesArrayAdapter.add(getString(R.string.device_list_none_paired));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        unregisterReceiver(mReceiver);
    }

    private void doDiscovery() {
        log.debug("doDiscovery()");
        setTitle(R.string.device_list_scanning);
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

        // A discovery that is already running is cancelled first, so startDiscovery begins a fresh
        // scan.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        mBtAdapter.startDiscovery();
    }

    /**
     * Each row ends with the 17-character address; the "none" rows have none and do nothing.
     */
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            String info = ((TextView) v).getText().toString();
            if (info.length() < 17) {
                return;
            }
            // A Bluetooth address is six hex pairs joined by colons, which is 17 characters. For
            // example, "Phone\n00:11:22:33:44:55" is 23 characters long, so substring(6) yields
            // the address.
            String address = info.substring(info.length() - 17);
            // A placeholder row that happens to be at least 17 characters long still fails this
            // check, so it is ignored.
            if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                return;
            }
            // Discovery is stopped before returning, since the caller goes on to connect and an
            // active scan slows connecting.
            mBtAdapter.cancelDiscovery();

            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Paired devices are already listed
                if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setTitle(R.string.device_list_select_device);
                if (mNewDevicesArrayAdapter.getCount() == 0) {
                    // The placeholder is added only when nothing was found, so the list never ends
                    // up shown empty.
                    mNewDevicesArrayAdapter.add(getString(R.string.device_list_none_found));
                }
            }
        }
    };
}
