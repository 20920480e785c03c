/*
 * Holds the state and command set shared by every DT50 link and declares the operations the
 * classic and low-energy subclasses implement. A single mode field moves between
 * MODE_DISCONNECTED, MODE_CMD and MODE_DATA, and isConnected() is derived from it rather than from
 * the isConnected field.
 */
package com.talvelix.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;

public abstract class Dt50Device
{
    /**
     * Starts as MODE_DATA in the constructor, so isConnected() is true for a new device until
     * connect() or disconnect() changes it.
     */
    public int mode;
    public static final int MODE_DISCONNECTED = 1;
    public static final int MODE_CMD = 2;
    public static final int MODE_DATA = 3;
    public static final int TYPE_CLASSIC = 0x00001000;
    public static final int TYPE_LE      = 0x00002000;
    /**
     * Set by subclasses but not read by isConnected(), which looks only at mode.
     */
    protected boolean isConnected;
    BluetoothDevice baseDevice;

    /**
     * Complete commands end in a carriage return (0x0D); the forms ending in '=' carry none.
     */
    public static final String CMD_DATAMODE = "AT*ADDM" + (char) 0x0D;
    public static final String CMD_SET_DEVICE_NAME = "AT*AGLN=";
    public static final String CMD_GET_DEV_NAME = "AT*AGLN?" + (char) 0x0D;
    public static final String CMD_SET_SERIAL_SETTINGS = "AT*AMRS=" ;
    public static final String CMD_GET_SERIAL_SETTINGS = "AT*AMRS?" + (char) 0x0D;
    public static final String CMD_SET_SECURITY_MODE = "AT*AGSM=";
    public static final String CMD_GET_SEC_SETTINGS = "AT*AGSM?" + (char) 0x0D;
    public static final String CMD_SET_PIN_CLASSIC = "AT*AGFP=";
    public static final String CMD_SET_PIN_LE = "AT*AGFP2=";

    // DT50 Specific Commands
    public static final String CMD_CONFIGURE_INPUT0 = "AT*AMCIO=10,2" + (char) 0x0D;
    public static final String CMD_CONFIGURE_INPUT1 = "AT*AMCIO=11,2" + (char) 0x0D;
    public static final String CMD_READ_INPUT0      = "AT*AMRIO=10" + (char) 0x0D;
    public static final String CMD_READ_INPUT1      = "AT*AMRIO=11" + (char) 0x0D;
    public static final String CMD_CONFIGURE_OUTPUT0 = "AT*AMCIO=12,0" + (char) 0x0D;
    public static final String CMD_CONFIGURE_OUTPUT1 = "AT*AMCIO=14,0" + (char) 0x0D;
    public static final String CMD_READ_OUTPUT0      = "AT*AMRIO=12" + (char) 0x0D;
    public static final String CMD_READ_OUTPUT1      = "AT*AMRIO=14" + (char) 0x0D;
    public static final String CMD_SET_OUTPUT        = "AT*AMWIO=";

    public abstract boolean connect();
    public abstract boolean disconnect();
    public abstract boolean write(String s) throws IOException;
    public abstract String read() throws IOException;
    public abstract boolean setCommandMode() throws IOException;
    public abstract boolean setDataMode() throws IOException;


    public Dt50Device (BluetoothDevice b) {
        baseDevice = b;
        mode = MODE_DATA;
        readBuff = "";
        writeBuff = "";
        isConnected = false;
    }

    public int getMode() {
        return mode;
    }

    public boolean isConnected() {
        // Any mode other than MODE_DISCONNECTED, command mode included, counts as connected.
        return mode != MODE_DISCONNECTED;
    }

    /**
     * Initialised to empty strings by the constructor; DummyDevice uses readBuff as its one-reply
     * receive buffer.
     */
    protected String readBuff;
    protected String writeBuff;

    /**
     * Sent by both subclasses in setCommandMode().
     */
    public static final String ESC_STRING = "///";


}
