/*
 * Routes a classic socket to the module at its device's address: connect throws unless that module
 * is classic, a thread passes app writes to the module, replies arrive on the input stream, and
 * after a dropped link reads throw instead of ending.
 */
package com.talvelix.dt50.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for a classic RFCOMM link, which this host lacks: a socket to a stand-in module's
 * address connects, and that module serves its streams; to any other address it fails.
 */
@Implements(BluetoothSocket.class)
public class StandInSocket extends ShadowBluetoothSocket {
    @RealObject
    private BluetoothSocket socket;
    private volatile boolean lost;
    private final InputStream input = new FilterInputStream(super.getInputStream()) {
        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = super.read(buffer, offset, length);
            if (read < 0 && lost) {
                throw new IOException("Bluetooth link lost");
            }
            return read;
        }
    };

    @Implementation
    protected InputStream getInputStream() {
        return input;
    }

    @Implementation
    protected void connect() throws IOException {
        BluetoothDevice device = socket.getRemoteDevice();
        StandInModule module = device == null ? null : StandInModule.at(device.getAddress());
        if (module == null || module.type != BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            throw new IOException("read failed, socket might closed or timeout");
        }
        super.connect();
        OutputStream toApp = getInputStreamFeeder();
        Thread server = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                for (int read; (read = getOutputStreamSink().read(buffer)) > 0; ) {
                    module.receive(Arrays.copyOf(buffer, read));
                }
                toApp.close();
            } catch (IOException e) {
                // The app closed its end
            }
        }, "DT50 classic module");
        module.connected(reply -> {
            try {
                toApp.write(reply.getBytes(StandardCharsets.ISO_8859_1));
                toApp.flush();
            } catch (IOException e) {
                // The app closed its end
            }
        }, () -> {
            lost = true;
            try {
                toApp.close();
            } catch (IOException e) {
                // Already closed
            }
        });
        server.start();
    }
}
