package com.talvelix.dt50.demoapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.Menu;
import android.widget.EditText;

import com.talvelix.bluetooth.Dt50Device;
import com.talvelix.dt50.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening, changing and leaving the settings screen, and the About dialogs. */
public class SettingsTest extends AppTestBase {
    /**
     * Set by showSettings; preference looks keys up in it.
     */
    SettingsActivity settings;

    Menu menu() {
        // The activity's own create and prepare callbacks fill the menu, so item visibility
        // follows whether a link is up.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Menu, Settings: once the screen is asked for, it opens in front of the stopped I/O screen. */
    Intent openSettings() {
        assertTrue(menu().findItem(R.id.action_settings).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // The settings screen starts only after the module has answered, so the test waits for the
        // start instead of idling once.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Pausing and stopping the I/O screen mirrors the activity stack, so a later restart and
        // resume match returning to it.
        controller.pause().stop();
        return showSettings(shadowOf(activity).getNextStartedActivity());
    }

    Intent showSettings(Intent intent) {
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return intent;
    }

    <T extends Preference> T preference(String key) {
        @SuppressWarnings("unchecked") T preference = (T) settings.findPreference(key);
        return preference;
    }

    /** Makes one change and checks that the module took exactly those commands. */
    void expectCommands(String address, Runnable change, String... expected) throws InterruptedException {
        List<String> commands = module(address).commands;
        // The size recorded first limits the comparison to the commands this change sent.
        int before = commands.size();
        change.run();
        idleUntil(() -> commands.size() >= before + expected.length);
        // Once enough commands have arrived, a short pause and an idle let any extra one land, so
        // the exact-list check also catches duplicates.
        Thread.sleep(200);
        idle();
        assertEquals(Arrays.asList(expected), commands.subList(before, commands.size()));
    }

    /** Picks a value as the preference's dialog does: the listener first, then the new value. */
    void choose(String key, String value) {
        Preference preference = preference(key);
        // The listener must accept the value; only then is the value stored, the same order the
        // preference's own dialog follows.
        assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
        if (preference instanceof ListPreference) {
            ((ListPreference) preference).setValue(value);
        } else {
            ((EditTextPreference) preference).setText(value);
        }
        idle();
    }

    AlertDialog preferenceDialog(String key) {
        Preference preference = preference(key);
        // Runs the click listener by hand; it shows a custom dialog, which dialog() then returns.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        return dialog();
    }

    @Test
    public void settingsShowWhatTheModuleHolds() {
        connect(CLASSIC);
        Intent intent = openSettings();
        // Opening settings sent these three queries and no others.
        assertEquals(Arrays.asList("AT*AMRS?", "AT*AGSM?", "AT*AGLN?"), module(CLASSIC).commands);
        // The serial extra is five comma-separated fields; the summaries below show how the screen
        // reads 115200,8,1,1,1.
        assertEquals("115200,8,1,1,1", intent.getStringExtra(SettingsActivity.EXTRA_SERIAL_SETTINGS));
        assertEquals(4096, intent.getIntExtra(SettingsActivity.EXTRA_DEVICE_TYPE, 0));
        assertEquals("115200", preference("prefBaud").getSummary().toString());
        assertEquals("8 bits", preference("prefDataBits").getSummary().toString());
        assertEquals("1", preference("prefStopBits").getSummary().toString());
        assertEquals("None", preference("prefParity").getSummary().toString());
        assertEquals("None", preference("prefFlow").getSummary().toString());
        assertEquals("Security off", preference("prefSecurityMode").getSummary().toString());
        assertEquals("DT50 Classic", preference("prefName").getSummary().toString());
    }

    @Test
    public void settingsOpenWithWhatWasReadWhenTheModuleDoesNotAnswerInTime() {
        connect(CLASSIC);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // Advancing the looper by the read timeout, without letting the module answer, starts
        // settings with no serial extra.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(IoActivity.READ_SETTINGS_TIMEOUT_MS));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNull(intent.getStringExtra(SettingsActivity.EXTRA_SERIAL_SETTINGS));
        showSettings(intent);
        assertEquals("Unable to read Serial Settings from device", ShadowToast.getTextOfLatestToast());
        assertEquals("Public name of Device", preference("prefName").getSummary().toString());
        // The link still ends up back in command mode after the timed-out read.
        idleUntil(() -> activity.connService.getMode() == Dt50Device.MODE_CMD);
    }

    @Test
    public void eachChangeReachesTheModuleOnce() throws InterruptedException {
        connect(CLASSIC);
        openSettings();
        // Worked example: baud 9600 sends one AMRS carrying every serial field, and the following
        // stop-bit change keeps 9600, so each command includes the earlier changes.
        expectCommands(CLASSIC, () -> choose("prefBaud", "9600"), "AT*AMRS=9600,8,1,1,1,1,1");
        expectCommands(CLASSIC, () -> choose("prefStopBits", "2"), "AT*AMRS=9600,8,2,1,1,1,1");
        expectCommands(CLASSIC, () -> choose("prefName", "Pump 7"), "AT*AGLN=\"Pump 7\",1");
        expectCommands(CLASSIC, () -> choose("prefSecurityMode", "2"), "AT*AGSM=2,1");
        expectCommands(CLASSIC, () -> choose("prefSecurityPin", "1234"), "AT*AGFP=\"1234\",1");
        expectCommands(CLASSIC, () -> {
            AlertDialog master = preferenceDialog("prefWirelessMaster");
            EditText slaves = master.findViewById(R.id.et_numSlaves);
            slaves.setText("9");
            // The slave-count field's input filter refuses 9, leaving the field empty, and then
            // accepts 3.
            assertEquals("", slaves.getText().toString());
            slaves.setText("3");
            confirm(master);
        }, "AT*AGMSP=0,1", "AT*AGB=3", "AT*ADWM=3,0,1", "AT*ADDSP=14,1", "AT*ADDCP=255,1");
        expectCommands(CLASSIC, () -> {
            AlertDialog slave = preferenceDialog("prefWirelessSlave");
            ((EditText) slave.findViewById(R.id.et_masterAddr)).setText("0012F3000001");
            confirm(slave);
        }, "AT*ADDCP=14,1", "AT*ADNRP=1,1", "AT*ADWM=0,0,1", "AT*AGMSP=1,1", "AT*ADWDRP=0,0012F3000001,258,0,\"\", 1");
    }

    @Test
    public void anLePinUsesTheLeCommand() throws InterruptedException {
        connect(LE);
        openSettings();
        // The LE module takes AGFP2 where the classic module took AGFP for the same PIN.
        expectCommands(LE, () -> choose("prefSecurityPin", "4321"), "AT*AGFP2=\"4321\",1");
    }

    @Test
    public void pinOfUnknownTypeAndShortSlaveAddressAreRefused() {
        launchReady();
        // No device type extra is given, so the PIN is refused. The slave address below has 11
        // characters, one short of 12.
        showSettings(new Intent(app, SettingsActivity.class).putExtra(SettingsActivity.EXTRA_SERIAL_SETTINGS, "9600,8,1,1,1"));
        choose("prefSecurityPin", "1234");
        assertEquals("Unable to set PIN. Cannot determine device type!", ShadowToast.getTextOfLatestToast());
        AlertDialog slave = preferenceDialog("prefWirelessSlave");
        ((EditText) slave.findViewById(R.id.et_masterAddr)).setText("0012F300000");
        confirm(slave);
        assertEquals("Valid Address must be 12 characters long", ShadowToast.getTextOfLatestToast());
        // Neither refused value led to a broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void upReturnsToTheSameLinkInDataModeAndChangesShowWhenReopened() throws InterruptedException {
        connect(CLASSIC);
        openSettings();
        choose("prefBaud", "57600");
        choose("prefName", "Pump 7");
        // Up finishes settings; the I/O screen is then restarted and resumed, as the stack would
        // do.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        controller.restart().resume();
        idleUntil(() -> activity.connService.getMode() == Dt50Device.MODE_DATA);
        // AT*ADDM is the last command the module took once the link is back in data mode.
        assertEquals("AT*ADDM", module(CLASSIC).commands.get(module(CLASSIC).commands.size() - 1));
        send("data again", "data again");

        openSettings();
        // Reopened settings show both changes made before Up.
        assertEquals("57600", preference("prefBaud").getSummary().toString());
        assertEquals("Pump 7", ((EditTextPreference) preference("prefName")).getText());
    }

    @Test
    public void aboutOpensFromBothScreens() {
        launchReady();
        // With no link the Settings item is hidden, but About still opens.
        assertFalse(menu().findItem(R.id.action_settings).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertTrue(dialog().isShowing());
        assertTrue(dialog().findViewById(R.id.txt_link).isShown());
        dialog().dismiss();
        // Settings is given only a device type, without reading a module.
        showSettings(new Intent(app, SettingsActivity.class).putExtra(SettingsActivity.EXTRA_DEVICE_TYPE, 4096));
        shadowOf(settings).clickMenuItem(R.id.action_about);
        assertTrue(dialog().isShowing());
        assertTrue(dialog().findViewById(R.id.txt_link).isShown());
    }
}
