/*
 * Drives a DT50 over a classic Bluetooth RFCOMM socket. connect() tries three socket factories in
 * turn and, once one connects, takes the socket's streams and enters MODE_DATA. write(), read()
 * and both mode switches use those streams, so connect() must succeed first. Text crosses the link
 * as ISO-8859-1, one byte per character.
 */
package com.talvelix.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class Dt50Classic extends Dt50Device
{
    /**
     * Service record UUID for the first connect attempt; the reflective fallbacks go to RFCOMM
     * channel 1 directly instead.
     */
    private static final String UUID_SERIAL_PORT_SERVICE  = "00001101-0000-1000-8000-00805f9b34fb";
    /**
     * Holds the current attempt's socket; each failed one is closed before the next replaces it.
     */
    BluetoothSocket sock;
    InputStream iStream;
    OutputStream oStream;
    /**
     * Receive buffer of 1024 bytes, so one read() returns at most 1024 characters; read()
     * allocates a new one each call.
     */
    byte[] inBuffer = new byte[1024];

    public Dt50Classic(BluetoothDevice d) {
        super(d);
    }

    @Override
    public boolean connect() {
        try {
            try {
                sock = baseDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString(UUID_SERIAL_PORT_SERVICE));
                sock.connect();
            } catch (Exception e) {
                // Fall back to the hidden RFCOMM socket factories on channel 1, closing each
                // socket that failed
                Method m = null;
                try {
                    if (sock != null) {
                        sock.close();
                    }
                    // Integer.TYPE selects the overload taking a primitive int channel number.
                    m = baseDevice.getClass().getMethod("createRfcommSocket",new Class[]{Integer.TYPE});
                    sock = (BluetoothSocket) m.invoke(baseDevice, 1);
                    sock.connect();
                } catch (Exception e2) {
                    if (sock != null) {
                        sock.close();
                    }
                    // Last resort; if this also throws, the outer catch logs it and sets
                    // MODE_DISCONNECTED.
                    m = baseDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[]{Integer.TYPE});
                    sock = (BluetoothSocket) m.invoke(baseDevice, 1);
                    sock.connect();
                }
            }
            if (sock.isConnected()) {
                Log.i("Dt50Classic","Connected");
                iStream = sock.getInputStream();
                oStream = sock.getOutputStream();
                mode = MODE_DATA;
            } else {
                mode = MODE_DISCONNECTED;
                Log.e("DT50", "Sock not connected");
                return false;
            }
        } catch (Exception e3) {
            Log.e("DT50", "Error: " + e3.toString());
            mode = MODE_DISCONNECTED;
            return false;
        }
        return true;
    }

    @Override
    public boolean disconnect() {
        try {
            // close() runs first; if sock is null or close fails, the catch clears isConnected and
            // sock but leaves mode unchanged and returns false.
            sock.close();
            if (iStream != null) {
                iStream.close();
            }
            if (oStream != null) {
                oStream.close();
            }
            isConnected = false;
            mode = MODE_DISCONNECTED;
            sock = null;
        } catch (Exception e1) {
            isConnected = false;
            sock = null;
            return false;
        }
        return true;
    }

    @Override
    public boolean write(String s) throws IOException {
        try {
            // ISO-8859-1 maps each character 0-255 to one byte, so commands with a 0x0D terminator
            // go out unchanged; an IOException is rethrown, other failures return false.
            byte[] data = s.getBytes("ISO-8859-1");
            oStream.write(data);
            return true;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String read() throws IOException {
        String result;
        try {
            inBuffer = new byte[1024];
            // Blocks until at least one byte arrives, then returns the count read, up to 1024.
            int read = iStream.read(inBuffer, 0, inBuffer.length);
            try {
                // At end of stream read is -1, both String constructors throw, and the outer catch
                // turns that into an empty string.
                result = new String(inBuffer,0,read, "ISO-8859-1");
            } catch (Exception e) {
                // Fallback
                result = new String(inBuffer,0,read);
            }

        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    @Override
    public boolean setCommandMode() throws IOException {
        try {
            // Waits 2 s before and after sending ESC_STRING and only then sets MODE_CMD; an
            // interrupt in either wait returns false with mode unchanged, though the escape may
            // already be sent.
            Thread.sleep(2000);
            oStream.write(ESC_STRING.getBytes());
            Thread.sleep(2000);
            mode = MODE_CMD;
            Log.i("SET CMD MODE", "SUCCESS");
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
            Log.i("Dev","setting data mode");
            try {
                // Leaves mode unchanged on success; only a non-IO failure touches mode, setting
                // MODE_CMD.
                oStream.write(CMD_DATAMODE.getBytes());
            } catch (IOException e) {
                throw e;
            } catch (Exception ex) {
                mode = MODE_CMD;
                return false;
            }
            return true;
        } catch (IOException e) {
            throw e;
        } catch (Exception ex) {

            return false;
        }
    }
}
