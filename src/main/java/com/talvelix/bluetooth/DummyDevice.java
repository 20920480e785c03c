package com.talvelix.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Device with no radio link: sleeps to mimic timing, and each write sets a fixed reply for the
 * next read.
 */
public class DummyDevice extends Dt50Device {
    public DummyDevice(BluetoothDevice d) {
        super(d);
        // Starts disconnected, unlike the base constructor, so connect() must run first.
        mode = MODE_DISCONNECTED;
    }

    @Override
    public boolean connect() {
        try {Thread.sleep(500); } catch (Exception ex ) {}
        mode = MODE_DATA;
        return true;
    }

    @Override
    public boolean disconnect() {
        mode = MODE_DISCONNECTED;
        return true;
    }

    // write and read are synchronized: the device thread's read loop clears readBuff, and an
    // unsynchronized clear could swallow the reply that write has just set.
    @Override
    public synchronized boolean write(String s) {
        try {Thread.sleep(100); }catch (Exception e){}
        // Overwrites rather than appends, so a second read() without a write returns "".
        readBuff = "got your message";
        return true;
    }

    @Override
    public synchronized String read() {
        String s = new String(readBuff);
        readBuff = "";
        return s;
    }

    @Override
    public boolean setCommandMode() {
        try {
            Thread.sleep(3000);
        } catch (Exception ex) {}
        mode = MODE_CMD;
        return true;
    }

    @Override
    public boolean setDataMode() {
        try {
            Thread.sleep(100);
        } catch (Exception e) {

        }
        mode = MODE_DATA;
        return true;
    }
}
