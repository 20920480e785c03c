package com.talvelix.dt50.demoapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.talvelix.bluetooth.Dt50Device;
import com.talvelix.dt50.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Single screen for scanning for a Bluetooth device, connecting to it and exchanging text with it.
 * Outgoing text may contain "<XX>" or "<0xXX>" codes of one or two hex digits, each sent as the
 * single char of that value.
 */
public class IoActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private static final String TAG = "IoActivity";

    /**
     * Requested on API 23 and up, where location permission is needed before Bluetooth scanning.
     */
    protected static final String[] PERMISSIONS_API23 = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
    };

    /**
     * Added on API 31 and up, where scanning and connecting need their own runtime permissions.
     */
    protected static final String[] PERMISSIONS_API31 = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    // Connection Service Object
    ConnectionService connService;
    String connectingToAddr;

    // View references
    Spinner spnDeviceList;
    Spinner spnTermCharacter;
    Button btnScanStop;
    Button btnConnectDisconnect;
    RelativeLayout layoutSerialContainer;
    Button btnSendMessage;
    EditText txtSerialMessage;
    TextView serialIO;
    TextView versionLabel;
    ScrollView layoutScrollMessageContainer;
    Button btnSpecialChars;
    Button btnLoadString;
    Button btnSaveString;
    List<String> savedStrings;

    // Adapters for device list / saved strings / terminating character list
    ArrayAdapter<String> devListAdapter;
    ArrayAdapter<String> adapter;
    ArrayAdapter<CharSequence> termCharAdapter;

    // BluetoothAdapter
    BluetoothAdapter btAdapter;

    // Terminating characters shown with sent messages
    String serialTextTermChars = "";

    // Handler for ConnectionService messages
    Handler mHandler;

    // Intent Extra Constants
    public static final String EXTRA_COMMAND = "com.talvelix.dt50.demoapp.IoActivity.EXTRA_COMMAND";

    // Intent constants
    public static final String ACTION_SEND_COMMAND = "com.talvelix.dt50.demoapp.IoActivty.ACTION_SEND_COMMAND";

    // List and adapter to hold Nearby Devices that constantly get updated
    List<BluetoothDevice> listDevices;
    List<String> listDeviceNames;

    // Flag for pending disconnection
    Boolean pendingDisconnection;

    // Flag specifying if incoming message should include new line
    boolean newLineForIncomingMessage = true;

    // Command mode answers, read while opening or leaving the settings screen
    String cmdBuffer = "";
    boolean readingSettings;
    boolean leavingSettings;
    static final long READ_SETTINGS_TIMEOUT_MS = 8000;

    // Preference keys for saved strings
    public final static String KEY_ARRAY_LEN = "ARRAY_LENGTH";
    public final static String KEY_ARRAY_ITEM = "ARRAY_ITEM_";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show progress Bar
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_io);

        // Load saved strings
        loadString();

        // Initialize Connection Service connection state
        pendingDisconnection = false;

        // Initialize Device List
        listDeviceNames = new ArrayList<>();
        // Index 0 of both lists is a placeholder, the name "Select Device" paired with a null
        // device, so choosing position 0 never connects.
        listDeviceNames.add("Select Device");
        listDevices = new ArrayList<>();
        listDevices.add(null);

        // Find layout references
        btnScanStop = findViewById(R.id.button_search);
        btnScanStop.setOnClickListener(this);
        btnConnectDisconnect = findViewById(R.id.button_connect);
        btnConnectDisconnect.setOnClickListener(this);
        layoutSerialContainer = findViewById(R.id.layout_serialContainer);
        btnSendMessage = findViewById(R.id.button_sendserial);
        btnSendMessage.setOnClickListener(this);
        txtSerialMessage = findViewById(R.id.edittext_serialdata);
        serialIO = findViewById(R.id.textview_serialIO);
        layoutScrollMessageContainer = findViewById(R.id.sublayout_scrollview);
        spnDeviceList = findViewById(R.id.spinner_devList);
        // Attach adapter
        devListAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner_item, listDeviceNames);
        devListAdapter.setDropDownViewResource(R.layout.custom_spinner_item);
        spnDeviceList.setAdapter(devListAdapter);
        spnDeviceList.setOnItemSelectedListener(this);
        // Spinner and adapter for terminating characters
        spnTermCharacter = findViewById(R.id.spinner_termchar);
        termCharAdapter = ArrayAdapter.createFromResource(this, R.array.termchar_array, R.layout.custom_spinner_item);
        termCharAdapter.setDropDownViewResource(R.layout.custom_spinner_item);
        spnTermCharacter.setAdapter(termCharAdapter);
        spnTermCharacter.setOnItemSelectedListener(this);
        // Special character button
        btnSpecialChars = findViewById(R.id.button_specialChar);
        btnSpecialChars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSpecialCharDialog();
            }
        });
        // Load String Button
        btnLoadString = findViewById(R.id.button_loadString);
        btnLoadString.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only show load string dialog if there are saved strings
                if (savedStrings != null && savedStrings.size() > 0) {
                    showLoadStringDialog();
                } else {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.cant_load_string), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Save String Button
        btnSaveString = findViewById(R.id.button_saveString);
        btnSaveString.setOnClickListener(this);

        // Handle version label
        versionLabel = findViewById(R.id.l_version);
        versionLabel.setTypeface(null, Typeface.ITALIC);
        versionLabel.setText(String.format("v%s", "1.4.1"));

        // Get Bluetooth Adapter
        btAdapter = BluetoothAdapter.getDefaultAdapter();

        // Create handler
        mHandler = new IoActivityHandler(this);

        // Create instance of Connection Service
        connService = new ConnectionService(IoActivity.this, mHandler);

        // Set up broadcast reciever
        setupBroadcastReceiver();

        // Update & refresh
        updateUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        removeBroadcastReceiver();

        // Exceptions from Disconnect are swallowed as well; connService is cleared only if
        // Disconnect returns normally. Leaving is a clean disconnection: no reconnect follows.
        pendingDisconnection = true;
        try {
            connService.Disconnect();
            connService = null;
        } catch (Exception e) {
            // Ignore nullpointerexception - means ConnectionService was null anyway
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Back from the settings screen: the module returns to data mode, confirmed on its answer
        if (connService.getMode() == Dt50Device.MODE_CMD) {
            leavingSettings = true;
            cmdBuffer = "";
            connService.setDataMode();
        }

        // Refresh bluetooth adapters
        btAdapter = BluetoothAdapter.getDefaultAdapter();

        // Check Bluetooth for being active
        checkBluetoothStatus();

        // Clear out outdated nearby devices list (devList remians)
        refreshDeviceList();

        // Refresh UI
        updateUI();
    }

    protected void setupBroadcastReceiver() {
        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(ACTION_SEND_COMMAND);
        registerReceiver(bcastReceiver, filter);
    }

    /**
     * unregisterReceiver throws for a receiver that is not registered; catching it makes repeated
     * calls harmless.
     */
    protected void removeBroadcastReceiver() {
        try {
            // Remove the broadcast receiver
            unregisterReceiver(bcastReceiver);
        } catch (Exception e) {
            // Broadcast Receiver Not registered
        }
    }

    /**
     * Positions follow the order of R.array.termchar_array and must match the display forms chosen
     * in onItemSelected. Any other position sends no terminator.
     */
    private String getTermChar() {
        switch (spnTermCharacter.getSelectedItemPosition()) {
            case 0:
                return ""; // No terminating character
            case 1:
                return "\r"; // Carriage return
            case 2:
                return "\r\n";
            default:
                return "";
        }
    }

    /**
     * Returns true when the device has no Bluetooth adapter (btAdapter null). Only an adapter that
     * exists but is switched off gives false.
     */
    protected boolean checkBluetoothStatus() {
        if ((btAdapter != null) && (!btAdapter.isEnabled())) {
            Toast.makeText(this, "Bluetooth must be enabled to use this application", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    // ConnectionService_Callback Methods

    public void deviceConnected() {
        pendingDisconnection = false;
        Toast.makeText(this, "Device Connected", Toast.LENGTH_SHORT).show();
        // Enable connect/disconnect
        btnConnectDisconnect.setText(getResources().getText(R.string.button_disconect));
        btnConnectDisconnect.setEnabled(true);
        // Clear out outdated nearby devices list (devList remaisn)
        refreshDeviceList();
        dataMode();
        // Update UI
        updateUI();
    }

    public void deviceDisconnected() {
        Toast.makeText(this, "Device Disconnected", Toast.LENGTH_SHORT).show();

        // If the cause of the disconnection was not a clean disconnection because the user hit
        // "Disconnect", try to reconnect
        if (!pendingDisconnection && connectingToAddr != null) {
            btAdapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice connectingDevice = btAdapter.getRemoteDevice(connectingToAddr);
            connService.Connect(connectingDevice);
        }

        try {
            // We're no longer connected so enable connect
            btnConnectDisconnect.setText(getResources().getString(R.string.button_connect));
            txtSerialMessage.setText("");
            serialIO.setText("");
            refreshDeviceList();
            updateUI();
        } catch (NullPointerException e) {
            // Swallow null pointer exception
            // Occurs when the activity is closed but device disconnects in a sleeping state.
            // When components attempt to be accessed, a NullPointerException is caused
        }
    }

    public void connectionFailed() {
        Toast.makeText(this, "Unable to connect to device. You may have to pair with the device in the Android bluetooth menu before a connection is possible.", Toast.LENGTH_LONG).show();
        btnConnectDisconnect.setText(getResources().getString(R.string.button_connect));
        refreshDeviceList();
        updateUI();
    }

    private void dataMode() {
        updateUI();
    }

    public void modeChanged() {
        if (readingSettings && connService.getMode() == Dt50Device.MODE_CMD) {
            connService.write(Dt50Device.CMD_GET_SERIAL_SETTINGS);
            connService.write(Dt50Device.CMD_GET_SEC_SETTINGS);
            connService.write(Dt50Device.CMD_GET_DEV_NAME);
        } else {
            dataMode();
        }
    }

    public void commandMessage(String message) {
        cmdBuffer += message;
        if (leavingSettings && cmdBuffer.contains("OK")) {
            leavingSettings = false;
            connService.confirmDataMode();
        } else if (readingSettings && readSetting(Dt50Device.CMD_GET_SERIAL_SETTINGS) != null
                && readSetting(Dt50Device.CMD_GET_SEC_SETTINGS) != null && readSetting(Dt50Device.CMD_GET_DEV_NAME) != null) {
            openSettings();
        }
    }

    /**
     * The module answers a query such as AT*AGLN? with *AGLN:values. Returns the values without
     * surrounding quotes, or null before the whole answer line has come.
     */
    private String readSetting(String query) {
        Matcher answer = Pattern.compile(Pattern.quote(query.substring(2, query.indexOf('?')) + ":") + "\"?([^\"\r]*)\"?\r").matcher(cmdBuffer);
        return answer.find() ? answer.group(1) : null;
    }

    /**
     * Opens the settings screen with what was read; an answer not read leaves its extra null, which
     * SettingsActivity shows as unreadable.
     */
    private void openSettings() {
        readingSettings = false;
        mHandler.removeMessages(IoActivityHandler.ACTION_READ_SETTINGS_TIMEOUT);
        Intent settings = new Intent(this, SettingsActivity.class);
        settings.putExtra(SettingsActivity.EXTRA_SERIAL_SETTINGS, readSetting(Dt50Device.CMD_GET_SERIAL_SETTINGS));
        settings.putExtra(SettingsActivity.EXTRA_SECURITY_SETTINGS, readSetting(Dt50Device.CMD_GET_SEC_SETTINGS));
        settings.putExtra(SettingsActivity.EXTRA_DEVICE_NAME, readSetting(Dt50Device.CMD_GET_DEV_NAME));
        settings.putExtra(SettingsActivity.EXTRA_DEVICE_TYPE, connService.getDeviceType());
        startActivity(settings);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_io, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_settings).setVisible(connService.isConnected);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            // The module's settings are read in command mode; the timeout opens the screen anyway
            cmdBuffer = "";
            readingSettings = true;
            mHandler.sendEmptyMessageDelayed(IoActivityHandler.ACTION_READ_SETTINGS_TIMEOUT, READ_SETTINGS_TIMEOUT_MS);
            connService.setCmdMode();
            return true;
        } else if (item.getItemId() == R.id.action_about) {
            displayAboutDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setSerialScreenEnabled(boolean enable) {
        // Turn on/off all UI elements on serial IO screen
        txtSerialMessage.setEnabled(enable);
        btnSendMessage.setEnabled(enable);
        serialIO.setEnabled(enable);
        btnSpecialChars.setEnabled(enable);
        btnLoadString.setEnabled(enable);
        btnSaveString.setEnabled(enable);
        spnTermCharacter.setEnabled(enable);
        layoutSerialContainer.setEnabled(enable);
        layoutScrollMessageContainer.setEnabled(enable);

        if (enable) {
            // Set background to White
            layoutScrollMessageContainer.setBackgroundColor(Color.WHITE);
            layoutSerialContainer.setBackgroundColor(Color.WHITE);
            // Change state of border indicator
            layoutScrollMessageContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_active));
        } else {
            // Set background to Grey
            layoutScrollMessageContainer.setBackgroundColor(Color.rgb(170, 170, 170));
            layoutSerialContainer.setBackgroundColor(Color.rgb(170, 170, 170));
            // Change state of border indicator
            layoutScrollMessageContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.border_inactive));
        }
    }

    private void updateUI() {
        // Disconnected: searching for a device
        if (connService.getMode() == Dt50Device.MODE_DISCONNECTED) {
            // Disable Text I/O
            setSerialScreenEnabled(false);
            // Enable BT features if it's on
            btnScanStop.setEnabled(true);
            spnDeviceList.setEnabled(true);
        } else {
            setSerialScreenEnabled(true);
            // Disable BT search features
            btnScanStop.setEnabled(false);
            spnDeviceList.setEnabled(false);
        }
        // Settings shows in the menu only while connected
        invalidateOptionsMenu();
    }

    //Display selected command outputs
    private String parseForControlCharacters(String input) {
        String parsedResult = "";
        for (int i = 0; i < input.length(); i++) {
            char MessageData = input.charAt(i);
            Log.i(TAG, "" + input.length());
            if ((MessageData >= 0x20) && (MessageData < 0x7f)) {
                parsedResult += input.charAt(i);
            } else {
                String result = Integer.toHexString(MessageData);
                if (result.length() < 2)
                    result = "0" + result;
                parsedResult += "<" + result.toUpperCase(Locale.US) + ">";

                // If the character is a new line, add a new line to the output
                if (MessageData == '\n')
                    parsedResult += "\n";
            }

        }
        return parsedResult;
    }

    /**
     * "Error" is the handler's fallback when a message carries no data, so a payload of exactly
     * "Error" is dropped as well. The first chunk after a send starts on a new line. Later chunks
     * run on, so a reply split across several reads stays together.
     */
    public void dataMessage(String message) {
        if (false == message.equals("Error")) {
            // If the last message was a send message, append a new line to the incoming message
            if (newLineForIncomingMessage) {
                // Performs operation on incoming data then inserts it into a text field
                message = "\n" + parseForControlCharacters(message);
                serialIO.append(message);
                newLineForIncomingMessage = false;
            } else {
                message = parseForControlCharacters(message);
                serialIO.append(message);
            }
            // Posts a runnable to scroll down to the latest message received
            layoutScrollMessageContainer.post(new Runnable() {
                @Override
                public void run() {
                    layoutScrollMessageContainer.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
    }

    /**
     * Resets both lists to the placeholder alone. listDevices and listDeviceNames must stay the
     * same length so one spinner position indexes both. listDeviceNames is cleared in place, not
     * replaced, because devListAdapter holds that exact list.
     */
    private void refreshDeviceList() {
        //  Clear out outdated nearby devices list (devList remaisn)
        listDevices = new ArrayList<>();
        listDevices.add(null);
        // Removing every element of a list from itself empties it.
        listDeviceNames.removeAll(listDeviceNames);
        listDeviceNames.add("Select Device");
        devListAdapter.notifyDataSetChanged();
        spnDeviceList.invalidate();
    }

    protected boolean checkPermissions() {
        // Build an ArrayList of permissions that need to be recieved
        final ArrayList<String> permissionsNeeded = new ArrayList<String>();

        // API 23 and higher requires ACCESS_COARSE_LOCATION before scanning for devices via Bluetooth
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Add permissions to list
            permissionsNeeded.addAll(Arrays.asList(PERMISSIONS_API23));

            // API 31 and higher requires specific permissions for accessing and connecting to Bluetooth devices
            if (Build.VERSION.SDK_INT >= 31) {
                permissionsNeeded.addAll(Arrays.asList(PERMISSIONS_API31));
            }

            // Collect the permissions that have not been granted yet
            ArrayList<String> missingPerms = new ArrayList<>();
            for (String perm : permissionsNeeded) {
                if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    missingPerms.add(perm);
                }
            }

            // Show a dialog explaining what the permissions are for
            if (missingPerms.size() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.dialog_permission_title));
                builder.setMessage(getResources().getString(R.string.dialog_permission_messasge));
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.dialog_permission_button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Request permissions from the user
                        ActivityCompat.requestPermissions(IoActivity.this, missingPerms.toArray(new String[missingPerms.size()]), 12345);
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // The message view exists only after show(). If the lookup fails, the exception is
                // swallowed and the text keeps its default alignment.
                try {
                    TextView messageText = alertDialog.findViewById(android.R.id.message);
                    messageText.setGravity(Gravity.CENTER_HORIZONTAL);
                } catch (Exception e) {
                }
                return false;
            }
        }
        // No permissions are needed, or the system has already accepted them
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // API 23 permission request code
        if (requestCode == 12345) {
            // Loop through all of the permissions to ensure that all of them have been accepted
            for (int ipermState : grantResults)
                if (ipermState != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "You must accept all permissions to continue", Toast.LENGTH_LONG).show();
                    return; // Exit the function
                }

            // All permissions have been accepted
            Toast.makeText(this, "Permissions Granted", Toast.LENGTH_SHORT).show();
            searchButtonPress();
        }
    }

    protected void showDiscoveryFailedDialog() {
        // Create a simple dialog box to tell the user device discovery failed
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_discoverfail_title));
        builder.setMessage(getResources().getString(R.string.dialog_discoverfail_messsge));

        builder.setPositiveButton(getResources().getString(R.string.dialog_discoverfail_button_ok), null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        try {
            TextView messageText = alertDialog.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER_HORIZONTAL);
        } catch (Exception e) {
        }
    }

    protected void searchButtonPress() {
        if (checkBluetoothStatus() == true) {
            // Refresh devices list
            refreshDeviceList();
            // Start device discovery
            if (!btAdapter.startDiscovery()) {
                showDiscoveryFailedDialog();
            }
        }
    }


    // Let activity implement onClick listener
    @Override
    public void onClick(View v) {
        String sendMessage;

        switch (v.getId()) {
            case R.id.button_search:
                // checkPermissions returns false while its dialog is open. The search then
                // continues from onRequestPermissionsResult once every permission is granted.
                if (checkPermissions() == true) {
                    // Refresh bluetooth if it's still running
                    if (btAdapter.isDiscovering()) {
                        // The label must change before cancelDiscovery, because the finished
                        // broadcast reads it to decide whether to restart the scan.
                        btnScanStop.setText(getResources().getString(R.string.button_search));
                        btAdapter.cancelDiscovery();
                    } else {
                        searchButtonPress();
                    }
                }
                break;

            case R.id.button_connect:
                // Re-enabled by deviceConnected or by choosing a device in the spinner.
                btnConnectDisconnect.setEnabled(false);
                if (connService.isConnected) {
                    pendingDisconnection = true;
                    connService.Disconnect();
                } else {
                    // A stale selection past the end of listDevices resets the list instead of
                    // connecting, and the null placeholder at position 0 does nothing.
                    if (spnDeviceList.getSelectedItemPosition() > listDevices.size() - 1) {
                        refreshDeviceList();
                    } else if (listDevices.get(spnDeviceList.getSelectedItemPosition()) != null) {
                        // Resetting the label keeps the finished broadcast from restarting
                        // discovery while connecting.
                        btnScanStop.setText(getResources().getString(R.string.button_search));
                        connectingToAddr = listDevices.get(spnDeviceList.getSelectedItemPosition()).getAddress();
                        connService.Connect(listDevices.get(spnDeviceList.getSelectedItemPosition()));
                    }
                }

                break;

            case R.id.button_sendserial:
                if (connService.isConnected) {
                    // Programmers implement protocol commands here
                    connService.write(formatMessageForSending(txtSerialMessage.getText().toString()));
                    // Format the sent message to highlight what the user sent
                    sendMessage = txtSerialMessage.getText().toString() + serialTextTermChars;
                    // Must replace all instances of greater than or less than so they will post properly
                    sendMessage = sendMessage.replace("<", "&lt;");
                    sendMessage = sendMessage.replace(">", "&gt;");
                    sendMessage = " <font color ='#339900'>" + getResources().getString(R.string.title_outgoing_messages) + " " +
                            sendMessage + "</font>";
                    // Append the sent message to the existing incoming messages
                    // Append a new line
                    serialIO.append("\n");
                    serialIO.append(Html.fromHtml(sendMessage));
                    // Makes the next incoming chunk start on its own line.
                    newLineForIncomingMessage = true;
                    // Clear the text input field
                    txtSerialMessage.setText("");


                    // Hide keyboard
                    // Check to make sure there is a current focus
                    if (getCurrentFocus() != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    // Posts a runnable to scroll down to the latest message sent

                    layoutScrollMessageContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            layoutScrollMessageContainer.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }
                break;

            case R.id.button_saveString:
                // Empty input is refused; duplicate strings are allowed.
                if (txtSerialMessage.getText().toString().length() > 0) {
                    savedStrings.add(txtSerialMessage.getText().toString());
                    saveStrings();
                    // Let user know the string was saved
                    Toast.makeText(this, getResources().getString(R.string.saved_strings), Toast.LENGTH_SHORT).show();
                } else {
                    // Let user know their string failed to save since it was length 0
                    Toast.makeText(this, getResources().getString(R.string.cant_save_string), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    // Format the data to be sent before writing it to connection service
    private String formatMessageForSending(String message) {
        // Replace <##> / <0x##> substitution codes with the characters they stand for
        Pattern substitutionPattern = Pattern.compile("<0x[0-9a-fA-F]{1,2}>|<[0-9a-fA-F]{1,2}>");

        Matcher escapeMatcher;
        // The matcher walks the original text while message is rewritten. String.replace swaps
        // every copy of a token, so a repeated code is fully handled on its first match and later
        // matches replace nothing new. Example: "AB<0x0D><41>" becomes "AB", then char 13, then
        // "A".
        for (escapeMatcher = substitutionPattern.matcher(message); escapeMatcher.find(); ) {
            String replaceVal = escapeMatcher.group();
            int replaceNum;
            if (replaceVal.contains("0x")) {
                replaceNum = Integer.parseInt(replaceVal.substring(replaceVal.indexOf('x') + 1, replaceVal.indexOf('>')), 16);
            } else {
                replaceNum = Integer.parseInt(replaceVal.substring(replaceVal.indexOf('<') + 1, replaceVal.indexOf('>')), 16);
            }
            message = message.replace(replaceVal, new String(new char[]{(char) replaceNum}));
        }
        // The terminator is appended after substitution, so it is never read as a code.
        message = message + getTermChar();

        return message;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        //************** If : Device Selection
        if (parent.equals(spnDeviceList)) {
            // Connect is enabled when already connected, so it can disconnect, or when a real
            // device rather than the placeholder at 0 is chosen.
            if (connService.isConnected || position > 0) {
                btnConnectDisconnect.setEnabled(true);
            } else {
                btnConnectDisconnect.setEnabled(false);
            }
        } else if (parent.equals(spnTermCharacter)) {
            Spinner termChar = (Spinner) parent;
            // These are display forms only and must mirror getTermChar: position 1 is CR (13),
            // position 2 is CR LF (13, 10).
            if (termChar.getSelectedItemPosition() <= 0) {
                // No terminating char
                serialTextTermChars = "";
            } else if (termChar.getSelectedItemPosition() == 1) {
                // Carriage return
                serialTextTermChars = "<0D>";
            } else if (termChar.getSelectedItemPosition() == 2) {
                // Carriage return / Line feed
                serialTextTermChars = "<0D><0A>";
            } else {
                // No terminating char
                serialTextTermChars = "";
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        ///************** If : Device Selection
        if (!connService.isConnected) {
            btnConnectDisconnect.setEnabled(false);
        }
    }

    private void showLoadStringDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final View view = View.inflate(this, R.layout.popup_loadstring, null);
        builder.setTitle("Load String");
        builder.setView(view);
        builder.setCancelable(false);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        final ListView lvSavedStrings = dialog.findViewById(R.id.lv_savedStrings);
        // The adapter wraps savedStrings itself, so removals below appear once it is notified.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, savedStrings);
        lvSavedStrings.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Set up the list view
        lvSavedStrings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only load positions that still exist in the saved strings
                if (position < savedStrings.size()) {
                    txtSerialMessage.setText(savedStrings.get(position));
                }
                dialog.dismiss();
            }
        });

        lvSavedStrings.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
                // Create dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(IoActivity.this);
                builder.setTitle("Are You Sure?");
                builder.setMessage("Are you sure you want to delete this saved message? This cannot be undone.");
                builder.setCancelable(false);
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // pos is the list position at long-press time. A removal that fails,
                            // for example on an index already gone, is ignored.
                            savedStrings.remove(pos);
                            saveStrings();
                            adapter.notifyDataSetInvalidated();
                            Toast.makeText(IoActivity.this, "Message deleted", Toast.LENGTH_SHORT).show();
                        } catch (Exception ex) {
                            // Ignore failures removing the item
                        }
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                return true;
            }
        });
    }

    private void showSpecialCharDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final View view = View.inflate(this, R.layout.popup_entercharcode, null);
        builder.setTitle(getResources().getString(R.string.dialog_entercode_title));
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.dialog_about_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog alert = (AlertDialog) dialog;
                RadioButton rbBase16 = alert.findViewById(R.id.radiobutton_base16);
                RadioButton rbBase10 = alert.findViewById(R.id.radiobutton_base10);
                EditText charValue = alert.findViewById(R.id.edittext_charactervalue);
                try {
                    int charValueInt;
                    if (rbBase16.isChecked()) {
                        // User selected Hex
                        charValueInt = Integer.parseInt(charValue.getText().toString(), 16);
                    } else if (rbBase10.isChecked()) {
                        // User selected Dec
                        charValueInt = Integer.parseInt(charValue.getText().toString(), 10);
                    } else {
                        // If neither box is checked, assume hex (per app UI) + check hex box
                        rbBase16.setChecked(true);
                        charValueInt = Integer.parseInt(charValue.getText().toString(), 16);
                    }
                    // Range check for 'char' type
                    if ((charValueInt >= 0) && (charValueInt <= 255)) {
                        String result = Integer.toHexString(charValueInt);
                        if (result.length() < 2)
                            result = "0" + result;
                        // Append to serial IO edittext in <##> form
                        txtSerialMessage.append("<" + result.toUpperCase(Locale.US) + ">");
                    } else {
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.toast_invalid_character_value), Toast.LENGTH_LONG).show();
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.toast_invalid_character_value), Toast.LENGTH_LONG).show();
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(charValue.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.dialog_cancel_enterCharCode), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Remove keyboard
                AlertDialog alert = (AlertDialog) dialog;
                EditText charValue = alert.findViewById(R.id.edittext_charactervalue);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(charValue.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void displayAboutDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final View view = View.inflate(this, R.layout.popup_about, null);
        builder.setTitle(getResources().getString(R.string.dialog_about_title));
        builder.setView(view);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.dialog_about_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Create the hyperlink
        TextView txtLink = alertDialog.findViewById(R.id.txt_link);
        txtLink.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * ARRAY_LENGTH holds the count and ARRAY_ITEM_0 to ARRAY_ITEM_(n-1) hold the strings; three
     * strings write ARRAY_LENGTH=3 and ARRAY_ITEM_0..2. An empty list writes ARRAY_LENGTH=0. Items
     * beyond the stored length are never read by loadString. commit() writes synchronously on the
     * calling thread.
     */
    private void saveStrings() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Save length of array
        editor.putInt(KEY_ARRAY_LEN, savedStrings.size());
        // Save items of array
        for (int i = 0; i < savedStrings.size(); i++) {
            editor.putString(KEY_ARRAY_ITEM + i, savedStrings.get(i));
        }
        editor.commit();
    }

    /**
     * Reads the layout written by saveStrings. With no saved data the list is empty, and a missing
     * item loads as placeholder text.
     */
    private void loadString() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        // Retrieve length of array, default 0
        int arrayLength = sharedPref.getInt(KEY_ARRAY_LEN, 0);
        savedStrings = new ArrayList<>();
        // Retrieve array components
        for (int i = 0; i < arrayLength; i++) {
            savedStrings.add(sharedPref.getString(KEY_ARRAY_ITEM + i, "_Error loading string_"));
        }
    }


    // Dispatches ConnectionService messages to the activity
    public static class IoActivityHandler extends Handler {
        public static final int ACTION_NEW_DATA_MSG = 1;
        public static final int ACTION_NEW_CMD_MSG = 2;
        public static final int ACTION_DEVICE_CONNECTED = 3;
        public static final int ACTION_DEVICE_DISCONNECTED = 4;
        public static final int ACTION_MODE_CHANGED = 5;
        public static final int ACTION_CONNECTION_FAILED = 6;
        public static final int ACTION_QUERY_INPUTS = 7;
        public static final int ACTION_READ_SETTINGS_TIMEOUT = 8;
        public static final int ACTION_UPDATE_IO_TIMEOUT = 9;

        // Protocol related
        public static final int ACTION_WRITE_TO_BLUETOOTH = 10;

        // Constants to help with intents
        public static final String EXTRA_DATA_MSG = "com.talvelix.dt50.demoapp.IoActivity.EXTRA_DATA_MSG";
        public static final String EXTRA_CMD_MSG = "com.talvelix.dt50.demoapp.IoActivity.EXTRA_CMD_MSG";

        // Used for writing output to Bluetooth module
        public static final String EXTRA_BLUETOOTH_MSG = "com.diamodnt.dt50.demoapp.IoActivity.EXTRA_BLUETOOTH_MSG";

        IoActivity activity;

        public IoActivityHandler(IoActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ACTION_DEVICE_CONNECTED) {
                Log.i(TAG, "Device Connected");
                activity.deviceConnected();
            } else if (msg.what == ACTION_DEVICE_DISCONNECTED) {
                activity.deviceDisconnected();
            } else if (msg.what == ACTION_NEW_DATA_MSG) {
                // Missing data arrives as "Error", which dataMessage drops.
                activity.dataMessage(msg.getData().getString(EXTRA_DATA_MSG, "Error"));
            } else if (msg.what == ACTION_CONNECTION_FAILED) {
                activity.connectionFailed();
            } else if (msg.what == ACTION_NEW_CMD_MSG) {
                activity.commandMessage(msg.getData().getString(EXTRA_CMD_MSG, ""));
            } else if (msg.what == ACTION_MODE_CHANGED) {
                activity.modeChanged();
            } else if (msg.what == ACTION_READ_SETTINGS_TIMEOUT) {
                if (activity.readingSettings) {
                    activity.openSettings();
                }
            }
            // Protocol related
            else if (msg.what == ACTION_WRITE_TO_BLUETOOTH) {
                // Writes the string carried in EXTRA_BLUETOOTH_MSG to the connection.
                activity.connService.write(msg.getData().getString(IoActivityHandler.EXTRA_BLUETOOTH_MSG));
            }
        }
    }

    // Bluetooth Broadcast Reciever
    BroadcastReceiver bcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                Toast.makeText(IoActivity.this, "Device Discovery Started", Toast.LENGTH_SHORT).show();
                // Show progress bar
                setProgressBarIndeterminateVisibility(true);
                // Change button text
                btnScanStop.setText(R.string.button_stop);
            } else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                // Only stop bluetooth scanning if user pressed button to stop
                CharSequence stopText = btnScanStop.getText();

                // The button text doubles as the scan state. It reads the search label only after
                // the user pressed stop or started a connection, so any other finish restarts
                // discovery and the device list keeps filling.
                if (!stopText.equals(getResources().getString(R.string.button_search))) {
                    // Discovery has finished but the user didn't stop it, so restart it
                    BluetoothAdapter.getDefaultAdapter().startDiscovery();
                } else {
                    // Hide progress bar
                    setProgressBarIndeterminateVisibility(false);
                }

            } else if (intent.getAction().equals(ACTION_SEND_COMMAND)) {
                // A settings change from SettingsActivity goes to the module
                connService.write(intent.getStringExtra(EXTRA_COMMAND));
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
                Bundle bundle = intent.getExtras();
                BluetoothDevice device = bundle.getParcelable(BluetoothDevice.EXTRA_DEVICE);

                int deviceClass = device.getBluetoothClass().getDeviceClass();
                String deviceName = device.getName();

                // Make sure the device does not already exist in the list, that it has a real device name,
                // and that its device class is 7936 (0x1F00, uncategorized) or 0
                if (!listDevices.contains(device) && deviceName != null && !deviceName.equals("") && (deviceClass == 7936 || deviceClass == 0x0000)) {
                    try {
                        // Device and name are added together so spinner positions stay aligned
                        // with listDevices.
                        listDevices.add(device);
                        listDeviceNames.add(deviceName);
                        devListAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.e("Bluetooth Discovery", "Unable to add BT device to list: " + e.toString());
                    }
                }
            }
        }
    };
}
