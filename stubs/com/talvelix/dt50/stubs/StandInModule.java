package com.talvelix.dt50.stubs;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a DT50 serial-port Bluetooth module, a device that this host lacks. In data mode it
 * sends back what it receives; "///" after at least 1 s of silence puts it in command mode, where
 * each line ending in \r is an AT command: AT*XXXX=values stores the setting, AT*XXXX? answers
 * *XXXX:values, AT*ADDM returns to data mode, anything else answers ERROR.
 */
public class StandInModule {
    static final UUID SERVICE = UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d701");
    static final UUID FIFO = UUID.fromString("2456e1b9-26e2-8f83-e744-f34f01e9d703");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int DEVICE_CLASS = 0x1F00;

    private static List<StandInModule> modules;

    public final String address;
    public final int type;
    private final Map<String, String> settings = new LinkedHashMap<>();
    private boolean commandMode;
    private long lastReceived;
    private final StringBuilder line = new StringBuilder();
    private Consumer<String> link;
    private Runnable drop;
    /** Each command line the module has taken, in order. */
    public final List<String> commands = new CopyOnWriteArrayList<>();

    StandInModule(String address, int type, String name) {
        this.address = address;
        this.type = type;
        settings.put("AMRS", "115200,8,1,1,1");
        settings.put("AGSM", "1");
        settings.put("AGLN", "\"" + name + "\"");
    }

    /** The modules in range of the radio: one classic, one LE. */
    public static synchronized List<StandInModule> all() {
        if (modules == null) {
            modules = Arrays.asList(
                    new StandInModule("02:00:00:00:50:01", BluetoothDevice.DEVICE_TYPE_CLASSIC, "DT50 Classic"),
                    new StandInModule("02:00:00:00:50:02", BluetoothDevice.DEVICE_TYPE_LE, "DT50 LE"));
        }
        return modules;
    }

    public static StandInModule at(String address) {
        for (StandInModule module : all()) {
            if (module.address.equals(address)) {
                return module;
            }
        }
        return null;
    }

    static synchronized void reset() {
        modules = null;
    }

    /** What the radio learns of the module when it sees it. */
    void present(BluetoothDevice device) {
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(settings.get("AGLN").replace("\"", ""));
        shadow.setType(type);
        shadow.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, DEVICE_CLASS)));
        if (type == BluetoothDevice.DEVICE_TYPE_LE) {
            shadow.setGattConnectionInterceptor(this::serve);
        }
    }

    /** A new link: the module starts in data mode and replies over it. */
    synchronized void connected(Consumer<String> link, Runnable drop) {
        this.link = link;
        this.drop = drop;
        commandMode = false;
        line.setLength(0);
    }

    /** Drops the link as a lost radio link would. */
    public void dropLink() {
        drop.run();
    }

    /** The GATT side: the serial-port service, its FIFO characteristic and notifications. */
    private void serve(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic fifo = new BluetoothGattCharacteristic(FIFO,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattDescriptor clientConfig = new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE);
        fifo.addDescriptor(clientConfig);
        service.addCharacteristic(fifo);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(fifo);
        connected(reply -> {
            byte[] bytes = reply.getBytes(StandardCharsets.ISO_8859_1);
            // Notifications go out only once the app has enabled them, 20 bytes at most each
            if (!shadow.isClosed() && Arrays.equals(clientConfig.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                for (int start = 0; start < bytes.length; start += 20) {
                    byte[] chunk = Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + 20));
                    fifo.setValue(chunk);
                    shadow.getGattCallback().onCharacteristicChanged(gatt, fifo, chunk);
                }
            }
        }, () -> shadow.notifyDisconnection(address));
        shadow.notifyConnection(address);
    }

    /** Takes what the app wrote to the link. */
    public synchronized void receive(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        long now = System.currentTimeMillis();
        boolean silent = now - lastReceived >= 1000;
        lastReceived = now;
        if (!commandMode) {
            if (silent && text.equals("///")) {
                commandMode = true;
            } else {
                link.accept(text);
            }
            return;
        }
        for (char c : text.toCharArray()) {
            if (c == '\r') {
                command(line.toString().trim());
                line.setLength(0);
            } else {
                line.append(c);
            }
        }
    }

    private void command(String at) {
        commands.add(at);
        int equals = at.indexOf('=');
        if (at.equals("AT*ADDM")) {
            commandMode = false;
        } else if (at.startsWith("AT*") && at.endsWith("?") && settings.containsKey(at.substring(3, at.length() - 1))) {
            String key = at.substring(3, at.length() - 1);
            answer("*" + key + ":" + settings.get(key));
        } else if (at.startsWith("AT*") && equals > 3) {
            String key = at.substring(3, equals);
            String values = at.substring(equals + 1);
            String held = settings.get(key);
            if (held != null) {
                // Keep as many fields as the setting holds: the rest are store flags
                List<String> fields = Arrays.asList(values.split(","));
                values = String.join(",", fields.subList(0, Math.min(fields.size(), held.split(",").length)));
            }
            settings.put(key, values);
        } else {
            answer("ERROR");
            return;
        }
        answer("OK");
    }

    private void answer(String reply) {
        link.accept("\r\n" + reply + "\r\n");
    }
}
