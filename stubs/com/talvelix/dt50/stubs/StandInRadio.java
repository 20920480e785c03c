package com.talvelix.dt50.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Stand-in for the phone's Bluetooth radio, which this host lacks: discovery finds the stand-in
 * DT50 modules and reports them with the broadcasts a phone sends.
 */
@Implements(BluetoothAdapter.class)
public class StandInRadio extends ShadowBluetoothAdapter {
    /** Set by a test to make the radio refuse to start discovery. */
    public static boolean refuseDiscovery;

    /** Back to the radio and modules as they start: for each test to call first. */
    public static void reset() {
        StandInModule.reset();
        refuseDiscovery = false;
    }

    @Implementation
    protected boolean startDiscovery() {
        if (refuseDiscovery || !isEnabled()) {
            return false;
        }
        super.startDiscovery();
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        for (StandInModule module : StandInModule.all()) {
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, getRemoteDevice(module.address)));
        }
        return true;
    }

    @Implementation
    protected boolean cancelDiscovery() {
        if (isDiscovering()) {
            super.cancelDiscovery();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
        return true;
    }

    @Implementation
    protected synchronized BluetoothDevice getRemoteDevice(String address) {
        BluetoothDevice device = super.getRemoteDevice(address);
        StandInModule module = StandInModule.at(address);
        if (module != null) {
            module.present(device);
        }
        return device;
    }
}
