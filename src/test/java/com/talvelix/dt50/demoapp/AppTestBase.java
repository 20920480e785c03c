/*
 * Shared harness for the I/O screen tests. It launches IoActivity through the package's launch
 * intent, optionally with the radio on and both of the activity's permission arrays granted. Its
 * helpers click, read text and idle the main looper the way a user session would. connect chains
 * them: Search, pick the module's row in the spinner, Connect, then wait for the button label.
 * send waits for the reply on the I/O pane. controller and activity hold the screen opened last;
 * closeScreen tears it down after each test, and the static StandInRadio is reset before each one.
 */
package com.talvelix.dt50.demoapp;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvelix.dt50.R;
import com.talvelix.dt50.stubs.StandInModule;
import com.talvelix.dt50.stubs.StandInRadio;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launches the I/O screen as the manifest does and drives it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String CLASSIC = "02:00:00:00:50:01";
    static final String LE = "02:00:00:00:50:02";

    final Application app = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Both stay null until a test calls launch; closeScreen, connect and idleUntil test for that
     * null.
     */
    ActivityController<IoActivity> controller;
    IoActivity activity;

    Intent launchIntent() {
        // Asks the package manager rather than naming IoActivity, so the tests start whatever the
        // manifest makes the launcher; startOpensTheIoScreen checks that it is IoActivity.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    IoActivity launch() {
        // setup runs create, start and resume, so the screen takes clicks as soon as launch
        // returns.
        controller = Robolectric.buildActivity(IoActivity.class, launchIntent()).setup();
        return activity = controller.get();
    }

    /** A phone with the radio on and every permission granted. */
    IoActivity launchReady() {
        shadowOf(adapter).setEnabled(true);
        // Both permission arrays are granted, whichever one the activity checks.
        shadowOf(app).grantPermissions(IoActivity.PERMISSIONS_API23);
        shadowOf(app).grantPermissions(IoActivity.PERMISSIONS_API31);
        return launch();
    }

    @Before
    public void resetRadio() {
        // StandInRadio holds static state, such as the refuseDiscovery flag that a test sets
        // directly, so it is reset before every test.
        StandInRadio.reset();
    }

    @After
    public void closeScreen() {
        // A test may already have closed the screen itself, as the saved-string test does, so an
        // activity that is already destroyed is skipped.
        if (activity != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        // Unchecked cast to whatever type the caller assigns; a wrong view type fails with
        // ClassCastException at the caller.
        return (T) activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        View button = view(id);
        // performClick runs the listener even on a disabled view, so this assertion makes the test
        // fail where a user could not press.
        assertTrue("enabled: " + button, button.isEnabled());
        button.performClick();
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper, where the link's threads post, until done or 15 s pass. */
    void idleUntil(BooleanSupplier done) {
        // Wall-clock deadline of 15000 ms, because the link's threads run in real time rather than
        // on the paused looper.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            // On timeout the message carries the I/O pane text, so the failure shows what the link
            // did last.
            assertTrue("timed out: " + (activity == null ? "" : text(R.id.textview_serialIO)), System.currentTimeMillis() < end);
            idle();
            try {
                // Sleeping 10 ms between idles gives the background threads time to post.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses the dialog's positive button. */
    void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Search, pick the module at that address, Connect, and wait for the link. */
    void connect(String address) {
        if (activity == null) {
            launchReady();
        }
        click(R.id.button_search);
        Spinner devices = view(R.id.spinner_devList);
        // The spinner's rows follow activity.listDevices, so the device's index there is its row.
        // BluetoothDevice equality compares addresses. An address that was not found gives -1.
        devices.setSelection(activity.listDevices.indexOf(adapter.getRemoteDevice(address)));
        // Lets the selection listeners run; click then asserts that Connect is enabled, which it
        // is not at launch.
        idle();
        click(R.id.button_connect);
        // Connecting runs off the main thread, so the test polls until the button reads
        // Disconnect, which marks the link as up.
        idleUntil(() -> ((Button) view(R.id.button_connect)).getText().toString().equals("Disconnect"));
    }

    /** Types a message, sends it and waits until the module's reply shows on a line of its own. */
    void send(String message, String reply) {
        ((TextView) view(R.id.edittext_serialdata)).setText(message);
        click(R.id.button_sendserial);
        // The leading newline requires the reply to start a line of its own, not merely to end the
        // pane's text.
        idleUntil(() -> text(R.id.textview_serialIO).endsWith("\n" + reply));
    }

    StandInModule module(String address) {
        return StandInModule.at(address);
    }
}
