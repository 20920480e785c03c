package com.talvelix.dt50.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for an LE GATT link, which this host lacks: what the app writes to a stand-in module's
 * characteristic reaches that module.
 */
@Implements(BluetoothGatt.class)
public class StandInGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean written = super.writeCharacteristic(characteristic);
        StandInModule module = StandInModule.at(gatt.getDevice().getAddress());
        if (written && module != null) {
            module.receive(characteristic.getValue());
        }
        return written;
    }
}
