/*
 * Drives a DT50 over Bluetooth Low Energy through one GATT characteristic used in both directions.
 * connect() fetches the device by its stored address, closes any earlier client and starts a GATT
 * connection; the callback then discovers services, enables notifications and sets MODE_DATA.
 * Notifications are decoded as ISO-8859-1 and appended to inputBuffer on the callback thread, and
 * read() drains that buffer under inputLock. write() sets the characteristic value and queues a
 * write, and both mode switches go through write().
 */
package com.talvelix.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class Dt50LowEnergy  extends Dt50Device
{
    /**
     * The serial service and its characteristic; write() sends through the characteristic and
     * onCharacteristicChanged() receives from it.
     */
    private static final String SERVICE_SERIALPORT = "2456e1b9-26e2-8f83-e744-f34f01e9d701";
    private static final String CHARACTERISTIC_FIFO = "2456e1b9-26e2-8f83-e744-f34f01e9d703";

    /**
     * Expands a 16-bit UUID onto the Bluetooth base UUID; with "2902" it gives the Client
     * Characteristic Configuration descriptor.
     */
    private static final String UUID_MASK = "0000%s-0000-1000-8000-00805f9b34fb";
    public static final String TAG = "Dt50LowEnergy";

    public static String CLIENT_CHARACTERISTIC_CONFIG = String.format(UUID_MASK, "2902");
    /**
     * Set by connectGatt() and again by the callbacks; write() and disconnect() act on whichever
     * client it holds.
     */
    private BluetoothGatt gattConnection;
    /**
     * Taken in the constructor; connect() uses it to fetch a fresh device from the default
     * adapter.
     */
    private String MAC = "";
    private Context context;
    String inputBuffer = "";
    // The GATT callback appends to inputBuffer and the read loop drains it, on different threads
    private final Object inputLock = new Object();

    BluetoothAdapter.LeScanCallback scanCB = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

        }
    };

    private BluetoothGattCallback GattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            Log.i(Dt50LowEnergy.TAG, "Conneciton State Changed");
            // Only a successful connect stores gatt and starts service discovery; any other
            // change is a failed or lost link.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gattConnection = gatt;
                gatt.discoverServices();
            } else {
                isConnected = false;
                mode = MODE_DISCONNECTED;
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                gattConnection = gatt;
                BluetoothGattService service = gatt.getService(UUID.fromString(SERVICE_SERIALPORT));
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(CHARACTERISTIC_FIFO));
                // Enables delivery locally; writing ENABLE_NOTIFICATION_VALUE to the descriptor
                // below asks the peripheral to send them, and both are needed for data to reach
                // onCharacteristicChanged().
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                    // Set when the descriptor write is queued, not when it completes; if the
                    // descriptor is missing, mode stays MODE_DISCONNECTED from connect(), so
                    // read() keeps throwing.
                    mode = MODE_DATA;
                    Log.i(TAG, "Connected");
                }

            } else {
                Log.e(TAG, "Can't discover services");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,int status) {

            gattConnection = gatt;
            // A failed write clears the isConnected field only; mode, and so isConnected(), is
            // unchanged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                gattConnection = gatt;
            } else {
                isConnected = false;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            Log.i(TAG, "Got Message");
            if ( characteristic.getUuid().equals(UUID.fromString(CHARACTERISTIC_FIFO)) ||  characteristic.getUuid().equals(UUID.fromString(SERVICE_SERIALPORT)) )
            {
                String result;
                try {
                    // ISO-8859-1 turns each byte into one character, matching write(); a 3-byte
                    // notification adds 3 characters.
                    result = new String(characteristic.getValue(), "ISO-8859-1");
                } catch (Exception e) {
                   result = new String(characteristic.getValue());
                }
                synchronized (inputLock) {
                    inputBuffer += result;
                }


            }
        }
    };

    public Dt50LowEnergy (BluetoothDevice b, Context c) {
        super(b);
        isConnected = false;
        context =  c;
        MAC = b.getAddress();
    }

    @Override
    public boolean connect() {
        try {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            baseDevice = btAdapter.getRemoteDevice(MAC);
            // Closes a client left by an earlier connect. Returns true once the connect is issued;
            // the link counts as connected when onServicesDiscovered has enabled notifications.
            disconnect();
            // disconnect() has just set MODE_DISCONNECTED; on the first connect gattConnection is
            // still null, and the exception close() raises is caught inside disconnect().
            gattConnection = baseDevice.connectGatt(context.getApplicationContext(), false, GattCallback);
            return true;
        } catch (Exception e){
            isConnected = false;
            return false;
        }

    }

    @Override
    public boolean disconnect() {
        try {
            // Set before close(), so the device reads as disconnected even when close() fails.
            mode = MODE_DISCONNECTED;
            gattConnection.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean write(String s) throws IOException {
        try {
            BluetoothGattService service = gattConnection.getService(UUID.fromString(SERVICE_SERIALPORT));
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(CHARACTERISTIC_FIFO));

            byte[] data = s.getBytes("ISO-8859-1");
            characteristic.setValue(data);
            // Returns true once the write is queued; its result arrives later in
            // onCharacteristicWrite(). Any failure here, such as a missing service, becomes a bare
            // IOException.
            gattConnection.writeCharacteristic(characteristic);
        } catch (Exception e) {
            throw new IOException();
        }
        return true;
    }

    @Override
    public String read() throws IOException {
        // Never blocks. Returns everything received since the last call, or "" if nothing arrived,
        // and fails once the link is lost, as the classic link does.
        if (!isConnected()) {
            throw new IOException();
        }
        // Copies and clears under the lock the callback appends with, so bytes arriving mid-read
        // land in the next call.
        synchronized (inputLock) {
            String s = new String(inputBuffer);
            inputBuffer = "";
            return s;
        }
    }

    @Override
    public boolean setCommandMode() throws IOException {
        try {
            // Same sequence as the classic link with 1.5 s waits; an interrupt returns false with
            // mode unchanged, while a failed write of ESC_STRING is rethrown.
            Thread.sleep(1500);
            write(ESC_STRING);
            Thread.sleep(1500);
            mode = MODE_CMD;
        } catch (IOException e) {
            throw e;
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    @Override
    public boolean setDataMode() throws IOException {
        try {
            // Sends CMD_DATAMODE without changing mode.
            write(CMD_DATAMODE);
        } catch (IOException e) {
            throw e;
        } catch (Exception ex) {
            return false;
        }
        return true;
    }
}
