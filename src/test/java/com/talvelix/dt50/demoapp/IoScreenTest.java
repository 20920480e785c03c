package com.talvelix.dt50.demoapp;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.talvelix.dt50.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, permissions, Bluetooth off, special characters and saved strings on the I/O screen. */
public class IoScreenTest extends AppTestBase {

    @Test
    public void startOpensTheIoScreen() {
        // The launch intent, not the test, picks the activity, so a manifest that launches another
        // class fails here.
        assertEquals(IoActivity.class.getName(), launchIntent().getComponent().getClassName());
        launchReady();
        assertEquals("Search", text(R.id.button_search));
        assertEquals("Select Device", ((Spinner) view(R.id.spinner_devList)).getSelectedItem());
        assertEquals("Connect", text(R.id.button_connect));
        assertFalse(view(R.id.button_connect).isEnabled());
        assertFalse(view(R.id.edittext_serialdata).isEnabled());
        // getCreatedFromResId tells which drawable the pane's background came from: inactive here,
        // and border_active once connected in LinkTest.
        assertEquals(R.drawable.border_inactive, shadowOf(view(R.id.sublayout_scrollview).getBackground()).getCreatedFromResId());
        Spinner terminators = view(R.id.spinner_termchar);
        assertEquals(3, terminators.getCount());
        assertEquals("None", terminators.getItemAtPosition(0).toString());
        assertEquals("CR", terminators.getItemAtPosition(1).toString());
        assertEquals("CR LF", terminators.getItemAtPosition(2).toString());
        assertEquals("<#>", text(R.id.button_specialChar));
        assertEquals("Load", text(R.id.button_loadString));
        assertEquals("Save", text(R.id.button_saveString));
        assertEquals("Send", text(R.id.button_sendserial));
        assertEquals("v1.4.1", text(R.id.l_version));
    }

    @Test
    public void searchAsksForMissingPermissions() {
        // Radio on but no permissions granted, so Search has to ask first.
        shadowOf(adapter).setEnabled(true);
        launch();
        click(R.id.button_search);
        AlertDialog explanation = dialog();
        assertTrue(explanation.isShowing());
        // Confirming the explanation issues the permission request. The test then answers it
        // itself with the request code it expects, 12345.
        confirm(explanation);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(12345, request.requestCode);
        String[] permissions = request.requestedPermissions;

        // A new int array is all zeros, which is PERMISSION_GRANTED, so only the first permission
        // is refused. That single refusal is enough for the toast and for discovery not to start.
        int[] refused = new int[permissions.length];
        refused[0] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(12345, permissions, refused);
        assertEquals("You must accept all permissions to continue", ShadowToast.getTextOfLatestToast());
        assertFalse(adapter.isDiscovering());

        // The app's granted state and the all-zero result array now agree: every permission is
        // granted.
        shadowOf(app).grantPermissions(permissions);
        activity.onRequestPermissionsResult(12345, permissions, new int[permissions.length]);
        assertTrue(ShadowToast.showedToast("Permissions Granted"));
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void bluetoothOffIsReportedAndNoScanStarts() {
        // Permissions are granted but the radio is never enabled, so the launch itself shows the
        // warning.
        shadowOf(app).grantPermissions(IoActivity.PERMISSIONS_API23);
        shadowOf(app).grantPermissions(IoActivity.PERMISSIONS_API31);
        launch();
        assertEquals("Bluetooth must be enabled to use this application", ShadowToast.getTextOfLatestToast());
        // Clears the launch toast, so the next assertion sees the one that Search shows.
        ShadowToast.reset();
        click(R.id.button_search);
        assertEquals("Bluetooth must be enabled to use this application", ShadowToast.getTextOfLatestToast());
        assertFalse(adapter.isDiscovering());
    }

    /**
     * Uses the <#> dialog: it ticks base 10 only when decimal is set, otherwise keeping the
     * dialog's default base, then types the value and presses the positive button.
     */
    private void enterCharCode(boolean decimal, String value) {
        click(R.id.button_specialChar);
        AlertDialog dialog = dialog();
        if (decimal) {
            ((RadioButton) dialog.findViewById(R.id.radiobutton_base10)).setChecked(true);
        }
        ((EditText) dialog.findViewById(R.id.edittext_charactervalue)).setText(value);
        confirm(dialog);
    }

    @Test
    public void specialCharacterAppendsItsCode() {
        connect(CLASSIC);
        // Worked example: d in the default base appends <0D>, and 65 in base 10 appends <41>. Each
        // code becomes two uppercase hex digits in angle brackets.
        enterCharCode(false, "d");
        enterCharCode(true, "65");
        assertEquals("<0D><41>", text(R.id.edittext_serialdata));
    }

    @Test
    public void specialCharacterOutOfRangeOrNotANumberIsRefused() {
        connect(CLASSIC);
        // 100 fails as out of range and zz as not a number. Each gets the same toast and appends
        // nothing to the field.
        for (String value : new String[]{"100", "zz"}) {
            // Reset on each pass, so the assertion reads this value's toast and not the one
            // before.
            ShadowToast.reset();
            enterCharCode(false, value);
            assertEquals(activity.getString(R.string.toast_invalid_character_value), ShadowToast.getTextOfLatestToast());
        }
        assertEquals("", text(R.id.edittext_serialdata));
    }

    @Test
    public void savedStringsLoadDeleteAndSurviveARestart() {
        connect(CLASSIC);
        // With nothing saved and the field empty, Load and Save each refuse with their own toast.
        click(R.id.button_loadString);
        assertEquals(activity.getString(R.string.cant_load_string), ShadowToast.getTextOfLatestToast());
        click(R.id.button_saveString);
        assertEquals(activity.getString(R.string.cant_save_string), ShadowToast.getTextOfLatestToast());
        EditText field = view(R.id.edittext_serialdata);
        for (String saved : new String[]{"first", "second"}) {
            field.setText(saved);
            click(R.id.button_saveString);
            assertEquals(activity.getString(R.string.saved_strings), ShadowToast.getTextOfLatestToast());
        }
        // Emptied, so the later load can be seen to fill the field.
        field.setText("");

        click(R.id.button_loadString);
        ListView list = dialog().findViewById(R.id.lv_savedStrings);
        assertEquals(2, list.getCount());
        // A long press on row 0 asks for a confirmation. Confirming deletes first, which leaves
        // second at row 0.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        confirm(dialog());
        // Counted through the adapter, so the deletion shows while the dialog is still open.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals("second", field.getText().toString());

        // The activity is destroyed and a new one built, so the one remaining string has to come
        // back from storage kept outside the instance.
        closeScreen();
        launch();
        connect(CLASSIC);
        click(R.id.button_loadString);
        list = dialog().findViewById(R.id.lv_savedStrings);
        assertEquals(1, list.getCount());
        assertEquals("second", list.getItemAtPosition(0));
    }
}
