package com.talvelix.dt50.demoapp;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvelix.bluetooth.Dt50LowEnergy;
import com.talvelix.dt50.R;
import com.talvelix.dt50.stubs.StandInRadio;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Scan, connect, send, receive, disconnect, reconnect, the debug link and handler writes against
 * the stand-in radio and modules, and the rules they rest on.
 */
public class LinkTest extends AppTestBase {

    @Test
    public void searchListsEachModuleOnceRestartsAndStops() {
        launchReady();
        click(R.id.button_search);
        assertEquals("Stop", text(R.id.button_search));
        Spinner devices = view(R.id.spinner_devList);
        assertEquals(Arrays.asList("Select Device", "DT50 Classic", "DT50 LE"), activity.listDeviceNames);

        // The screen restarts discovery after the radio ends it, and the restart adds no duplicate
        // rows: the count stays 3.
        adapter.cancelDiscovery(); // the radio ends discovery by itself
        idle();
        assertTrue(adapter.isDiscovering());
        assertEquals(3, devices.getCount());

        // The second press is Stop: discovery ends and the label goes back to Search.
        click(R.id.button_search);
        assertEquals("Search", text(R.id.button_search));
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void refusedDiscoveryShowsTheFailedDialog() {
        launchReady();
        StandInRadio.refuseDiscovery = true;
        click(R.id.button_search);
        // Reads the text from the dialog's standard message view.
        assertEquals(activity.getString(R.string.dialog_discoverfail_messsge),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void connectOpensAClassicOrAnLeLinkByTheDeviceType() {
        for (String address : new String[]{CLASSIC, LE}) {
            // Launched inside the loop because closeScreen destroys the activity at the end of
            // each pass; connect then reuses the fresh screen.
            launchReady();
            assertFalse(view(R.id.button_connect).isEnabled());
            connect(address);
            assertTrue(ShadowToast.showedToast("Device Connected"));
            // The service reports 4096 for the classic module and 8192 for the LE one, which shows
            // that it picked the link class from the device's type.
            assertEquals(address.equals(CLASSIC) ? 4096 : 8192, activity.connService.getDeviceType());
            assertTrue(view(R.id.edittext_serialdata).isEnabled());
            assertEquals(R.drawable.border_active, shadowOf(view(R.id.sublayout_scrollview).getBackground()).getCreatedFromResId());
            assertFalse(view(R.id.button_search).isEnabled());
            send("ping", "ping");
            closeScreen();
        }
    }

    /** Search, and a module that answers no connect, of that type, comes into the list at position 3. */
    BluetoothDevice findSilentDevice(int type) {
        launchReady();
        click(R.id.button_search);
        BluetoothDevice silent = adapter.getRemoteDevice("02:00:00:00:50:09");
        ShadowBluetoothDevice shadow = shadowOf(silent);
        shadow.setName("Out of range");
        shadow.setType(type);
        shadow.setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, 0)));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, silent));
        idle();
        ((Spinner) view(R.id.spinner_devList)).setSelection(3);
        idle();
        return silent;
    }

    @Test
    public void aConnectThatFailsResetsTheScreen() {
        for (int type : new int[]{BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothDevice.DEVICE_TYPE_LE}) {
            // Clears the previous pass's toasts, so showedToast sees only this attempt's.
            ShadowToast.reset();
            findSilentDevice(type);
            click(R.id.button_connect);
            String failed = "Unable to connect to device. You may have to pair with the device in the Android bluetooth menu before a connection is possible.";
            // The failure is reported from the connect thread, so the test waits for the toast
            // before checking that the screen is back in its unconnected state.
            idleUntil(() -> ShadowToast.showedToast(failed));
            assertFalse(ShadowToast.showedToast("Device Connected"));
            assertEquals("Connect", text(R.id.button_connect));
            assertFalse(view(R.id.edittext_serialdata).isEnabled());
            assertTrue(view(R.id.button_search).isEnabled());
            closeScreen();
        }
    }

    @Test
    public void leavingWhileAConnectWaitsEndsTheAttemptQuietly() throws InterruptedException {
        BluetoothDevice silent = findSilentDevice(BluetoothDevice.DEVICE_TYPE_LE);
        click(R.id.button_connect);
        // connThread is the pending connect. Its handler records any exception, so the test can
        // show the attempt ended without one.
        Thread attempt = activity.connService.connThread;
        Throwable[] crash = new Throwable[1];
        attempt.setUncaughtExceptionHandler((thread, error) -> crash[0] = error);
        // Destroying the screen while the LE connect waits must end that thread within 5 s and
        // close the GATT client it opened.
        closeScreen();
        attempt.join(5000);
        assertFalse(attempt.isAlive());
        assertNull(crash[0]);
        assertTrue(shadowOf(shadowOf(silent).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void sendReplacesCodesAddsTheTerminatorAndShowsItInGreen() {
        connect(CLASSIC);
        ((Spinner) view(R.id.spinner_termchar)).setSelection(2);
        idle();
        // Worked example: the Sent line keeps the codes as typed and adds <0D><0A> for the
        // terminator. The reply shows what went out: <42> and <0x43> became B and C, and the
        // received CR LF shows as <0D><0A> followed by a line break.
        send("A<42><0x43><42>", "ABCB<0D><0A>\n");
        TextView pane = view(R.id.textview_serialIO);
        assertEquals("\nSent: A<42><0x43><42><0D><0A>\nABCB<0D><0A>\n", pane.getText().toString());
        // The first five characters, which start the Sent line, carry a span in 0xFF339900.
        ForegroundColorSpan green = ((Spanned) pane.getText()).getSpans(0, 5, ForegroundColorSpan.class)[0];
        assertEquals(0xFF339900, green.getForegroundColor());
        // The data field is emptied after a send.
        assertEquals("", text(R.id.edittext_serialdata));
    }

    @Test
    public void textThatOnlyLooksLikeACodeGoesOutAsTyped() {
        connect(CLASSIC);
        // Brackets that hold a comma, a space or the non-hex G1 are not codes, so they go out and
        // come back unchanged.
        send("<,> < > <G1>", "<,> < > <G1>");
    }

    @Test
    public void receivedControlCharactersShowAsCodes() {
        connect(LE);
        // The sent codes become control bytes. On receipt the bell shows as <07> and CR LF as
        // <0D><0A> with a line break after it, so tail starts a new line.
        send("<07>bell<0D><0A>tail", "<07>bell<0D><0A>\ntail");
    }

    @Test
    public void leMessagesOver20CharactersGoOutIn20CharacterChunks() {
        connect(LE);
        // Twenty characters go out in a single write. With 21, u alone is the latest write, which
        // shows the split falls after the twentieth character.
        String twenty = "abcdefghijklmnopqrst";
        // The first GATT client opened on the LE device is the one the connect above uses.
        ShadowBluetoothGatt gatt = shadowOf(shadowOf(adapter.getRemoteDevice(LE)).getBluetoothGatts().get(0));
        send(twenty, twenty);
        assertArrayEquals(twenty.getBytes(StandardCharsets.ISO_8859_1), gatt.getLatestWrittenBytes());
        send(twenty + "u", twenty + "u");
        assertArrayEquals("u".getBytes(StandardCharsets.ISO_8859_1), gatt.getLatestWrittenBytes());
    }

    @Test
    public void disconnectClosesTheLinkWithoutReconnecting() throws InterruptedException {
        connect(CLASSIC);
        send("data", "data");
        ((TextView) view(R.id.edittext_serialdata)).setText("still queued");
        view(R.id.button_sendserial).performClick();
        click(R.id.button_connect);
        idleUntil(() -> ShadowToast.showedToast("Device Disconnected"));
        // The pause and idle give a reconnect time to show if one had started; the checks below
        // expect none, and an emptied pane.
        Thread.sleep(300);
        idle();
        assertEquals("Connect", text(R.id.button_connect));
        assertEquals("", text(R.id.textview_serialIO));
        assertFalse(view(R.id.edittext_serialdata).isEnabled());
        assertFalse(activity.connService.isConnected);
        assertNull(activity.connService.connThread);
    }

    @Test
    public void aLostLinkIsConnectedAgainToTheSameAddress() {
        for (String address : new String[]{CLASSIC, LE}) {
            launchReady();
            connect(address);
            // devThread is the running link's thread; a different, non-null one marks the
            // reconnect.
            Object lostLink = activity.connService.devThread;
            ShadowToast.reset();
            module(address).dropLink();
            idleUntil(() -> activity.connService.devThread != null && activity.connService.devThread != lostLink);
            assertTrue(ShadowToast.showedToast("Device Disconnected"));
            idleUntil(() -> text(R.id.button_connect).equals("Disconnect"));
            send("again", "again");
            closeScreen();
        }
    }

    @Test
    public void anLeLinkClosesEachGattClientAndReportsItsDisconnect() {
        launchReady();
        click(R.id.button_search);
        BluetoothDevice device = adapter.getRemoteDevice(LE);
        // The LE link class is used on its own here, without the screen's service.
        Dt50LowEnergy link = new Dt50LowEnergy(device, app);
        assertTrue(link.connect());
        // A second connect opens a second GATT client and closes the first; disconnect then closes
        // the second, so each client ends up closed.
        assertTrue(link.connect());
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        assertTrue(shadowOf(gatts.get(0)).isClosed());
        assertTrue(link.isConnected());
        assertTrue(link.disconnect());
        assertFalse(link.isConnected());
        assertTrue(shadowOf(gatts.get(1)).isClosed());
    }

    @Test
    public void debugConnectLinksTheDummyDevice() {
        launchReady();
        // dbgConnect links the address it is given. Its reply to hello is got your message, not an
        // echo.
        assertTrue(activity.connService.dbgConnect(adapter.getRemoteDevice("02:00:00:00:00:00")));
        idleUntil(() -> text(R.id.button_connect).equals("Disconnect"));
        send("hello", "got your message");
    }

    @Test
    public void handlerWriteMessageGoesToTheLink() {
        connect(CLASSIC);
        // Text posted under EXTRA_BLUETOOTH_MSG with ACTION_WRITE_TO_BLUETOOTH reaches the link,
        // as the reply on the pane shows.
        Message message = activity.mHandler.obtainMessage(IoActivity.IoActivityHandler.ACTION_WRITE_TO_BLUETOOTH);
        Bundle data = new Bundle();
        data.putString(IoActivity.IoActivityHandler.EXTRA_BLUETOOTH_MSG, "from handler");
        message.setData(data);
        message.sendToTarget();
        idleUntil(() -> text(R.id.textview_serialIO).endsWith("from handler"));
    }
}
