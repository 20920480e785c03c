/*
 * Shows a device's settings, filled in from the launching intent's extras, and turns each change
 * the user makes into AT command text that is broadcast with IoActivity.ACTION_SEND_COMMAND to
 * this app's own package. onCreate loads the preference screen from XML, finds each preference by
 * key, registers this class as its change or click listener, and then fills in values and
 * summaries from the extras. onPreferenceChange picks a label for the summary and calls one helper
 * that builds one command. A serial change resends all five serial fields in one AT*AMRS command.
 * The two multidrop preferences open dialogs that send a sequence of commands, and the device type
 * from the extras decides which PIN command is sent.
 */
package com.talvelix.dt50.demoapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talvelix.bluetooth.Dt50Device;
import com.talvelix.dt50.R;
import com.talvelix.filters.InputFilterMinMax;

public class SettingsActivity extends PreferenceActivity implements
		Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener
{
	public static final String TAG = "SettingsActivity";

	/**
	 * Read from EXTRA_DEVICE_TYPE in onCreate, with -1 when the extra is absent. setPIN sends only
	 * for TYPE_CLASSIC or TYPE_LE, so -1 leads to the error toast.
	 */
	int deviceType;

	/**
	 * Read as a comma-separated list in the order baud, data bits, stop bits, parity, flow, which
	 * is how populateSerialSettings splits it. A missing extra arrives as "Err".
	 */
	public static final String EXTRA_SERIAL_SETTINGS = "com.talvelix.dt50.demoapp.SettingsActivity.EXTRA_SERIAL_SETTINGS";
	public static final String EXTRA_SECURITY_SETTINGS = "com.talvelix.dt50.demoapp.SettingsActivity.EXTRA_SECURITY_SETTINGS";
	public static final String EXTRA_DEVICE_NAME = "com.talvelix.dt50.demoapp.SettingsActivity.EXTRA_DEVICE_NAME";
	public static final String EXTRA_DEVICE_TYPE = "com.talvelix.dt50.demoapp.SettingsActivity.EXTRA_DEVICE_TYPE";

	// -----------------------BAUD
	// PREFS-----------------------------------------------------------------------------
	ListPreference baud;

	// -----------------------PARITY
	// PREFS--------------------------------------------------------------------------
	ListPreference parity;

	// -----------------------FLOW
	// PREFS--------------------------------------------------------------------------
	ListPreference flow;

	// -----------------------DATA
	// PREFS--------------------------------------------------------------------------
	ListPreference data;

	// -----------------------STOP
	// PREFS--------------------------------------------------------------------------
	ListPreference stop;

	// -----------------------MULTIDROP
	// PREFS-----------------------------------------------------------------------
	Preference multidropMaster;
	Preference multidropSlave;

	// -----------------------SECURITY
	// PREFS--------------------------------------------------------------------------
	ListPreference secOptions;
	EditTextPreference devName;
	EditTextPreference enterPin;

	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		// The preference hierarchy must be loaded before the findPreference calls below, or they
		// find nothing and the casts and listener setup fail.
		addPreferencesFromResource(R.xml.settings);

		baud = (ListPreference) findPreference("prefBaud");
		baud.setOnPreferenceChangeListener(this);

		parity = (ListPreference) findPreference("prefParity");
		parity.setOnPreferenceChangeListener(this);

		flow = (ListPreference) findPreference("prefFlow");
		flow.setOnPreferenceChangeListener(this);

		data = (ListPreference) findPreference("prefDataBits");
		data.setOnPreferenceChangeListener(this);

		stop = (ListPreference) findPreference("prefStopBits");
		stop.setOnPreferenceChangeListener(this);

		multidropMaster = findPreference("prefWirelessMaster");
		multidropMaster.setOnPreferenceClickListener(this);

		multidropSlave = findPreference("prefWirelessSlave");
		multidropSlave.setOnPreferenceClickListener(this);

		secOptions = (ListPreference) findPreference("prefSecurityMode");
		secOptions.setOnPreferenceChangeListener(this);

		devName = (EditTextPreference) findPreference("prefName");
		devName.setOnPreferenceChangeListener(this);

		enterPin = (EditTextPreference) findPreference("prefSecurityPin");
		enterPin.setOnPreferenceChangeListener(this);

		// The "Err" default lets populateSerialSettings tell a missing extra apart and show a
		// toast instead of parsing it.
		populateSerialSettings(extras.getString(EXTRA_SERIAL_SETTINGS, "Err"));
		secOptions.setValue(extras.getString(EXTRA_SECURITY_SETTINGS, "Err"));
		// Finds the label by position: the index of the matching entry in securityOptionsValues
		// selects the same index in securityOptions. If nothing matches, the summary stays as it
		// was.
		String[] values = getResources().getStringArray(R.array.securityOptionsValues);
		for (int ind = 0; ind < values.length; ind++)
		{
			if (values[ind].equals(extras.getString(EXTRA_SECURITY_SETTINGS, "Err")))
			{
				secOptions.setSummary(getResources().getStringArray(R.array.securityOptions)[ind]);
			}
		}

		devName.setText(extras.getString(EXTRA_DEVICE_NAME, "Err"));
		// Unlike setText above, the summary falls back to readable text rather than "Err" when the
		// extra is missing.
		devName.setSummary(extras.getString(EXTRA_DEVICE_NAME, "Public name of Device"));
		deviceType = extras.getInt(EXTRA_DEVICE_TYPE, -1);
		setupActionBar();
	}

	private void populateSerialSettings(String serialSettings)
	{
		if (!serialSettings.equals("Err"))
		{
			// For example, "a,b,c,d,e" gives indexes 0 to 4. With only three fields, baud, data
			// and stop are set, then index 3 throws, and the catch below shows a toast while the
			// fields already set keep their new values.
			String[] preferences = serialSettings.split(",");
			try
			{
				baud.setValue(preferences[0]);
				// getEntry gives the display label for the value just set, so every summary
				// follows its value.
				baud.setSummary(baud.getEntry());
				data.setValue(preferences[1]);
				data.setSummary(data.getEntry());
				stop.setValue(preferences[2]);
				stop.setSummary(stop.getEntry());
				parity.setValue(preferences[3]);
				parity.setSummary(parity.getEntry());
				flow.setValue(preferences[4]);
				flow.setSummary(flow.getEntry());
			} catch (Exception ex)
			{
				Log.e(TAG, ex.toString());
				Toast.makeText(this, "Unable to read all Serial Settings from device", Toast.LENGTH_SHORT).show();
			}

		} else
		{
			Toast.makeText(this, "Unable to read Serial Settings from device", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDestroy()
	{

		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar()
	{
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_settings, menu);
		return true;
	}

	/**
	 * Up finishes this screen like back does, so the same I/O screen returns with its link open.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		} else if (item.getItemId() == R.id.action_about)
		{
			displayAboutDialog();
			return true;
		}
		// Any other menu item goes to the default handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// Keys are compared with the preferences found in onCreate, so a click from any other
		// preference opens no dialog.
		if (preference.getKey().equals(multidropMaster.getKey()))
		{
			AlertDialog.Builder prompt = new AlertDialog.Builder(this);
			View promptView = View.inflate(this, R.layout.popup_multidrop_master, null);
			prompt.setView(promptView);
			prompt.setTitle("Multidrop Master");
			prompt.setPositiveButton("Set", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The count is read when Set is pressed, from the dialog's own view tree.
					EditText numSlaves = ((AlertDialog) dialog).findViewById(R.id.et_numSlaves);
					// All five commands go in one extra, each ending in \r. The typed count is
					// used twice: entering 3 gives "AT*AGB=3\r" and "AT*ADWM=3,0,1\r".
					String commands = "AT*AGMSP=0,1\r";
					commands += "AT*AGB=" + numSlaves.getText().toString() + "\r";
					commands += "AT*ADWM=" + numSlaves.getText().toString() + ",0,1\r";
					commands += "AT*ADDSP=14,1\r";
					commands += "AT*ADDCP=255,1\r";
					Intent sendIntent = new Intent();
					// setPackage keeps the broadcast inside this app.
					sendIntent.setAction(IoActivity.ACTION_SEND_COMMAND);
					sendIntent.putExtra(IoActivity.EXTRA_COMMAND, commands);
					sendIntent.setPackage(getPackageName());
					sendBroadcast(sendIntent);
				}
			});
			prompt.setNegativeButton("Cancel", null);
			AlertDialog notice = prompt.create();
			notice.show();
			// The filter is attached after show(), because the dialog's views can only be found
			// once show() has installed its content. The bounds are given as the strings "1" and
			// "7".
			EditText numSlaves = notice.findViewById(R.id.et_numSlaves);
			numSlaves.setFilters(new InputFilter[]
			{new InputFilterMinMax("1", "7")});
		} else if (preference.getKey().equals(multidropSlave.getKey()))
		{
			AlertDialog.Builder prompt = new AlertDialog.Builder(this);
			View promptView = View.inflate(this, R.layout.popup_multidrop_slave, null);
			prompt.setView(promptView);
			prompt.setTitle("Multidrop Slave");
			prompt.setPositiveButton("Set", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					EditText masterAddr = ((AlertDialog) dialog).findViewById(R.id.et_masterAddr);
					// Only a length under 12 is rejected. An 11-character entry shows the toast
					// and sends nothing, while 12 or more characters go through as typed.
					if (masterAddr.getText().toString().length() < 12)
					{
						Toast.makeText(getBaseContext(), "Valid Address must be 12 characters long", Toast.LENGTH_SHORT).show();
					} else
					{
						// The doublequote resource string is placed into the command between "0,"
						// and ", 1".
						String qmark = getResources().getString(R.string.doublequote);
						String commands = "AT*ADWDRP=0," + masterAddr.getText().toString() + ",258,0," + qmark + ", 1\r";
						Intent sendIntent = new Intent();
						sendIntent.setAction(IoActivity.ACTION_SEND_COMMAND);
						// The fixed commands are placed in front of the address command in the
						// same extra, so they are sent first, in this order.
						sendIntent.putExtra(IoActivity.EXTRA_COMMAND, "AT*ADDCP=14,1\rAT*ADNRP=1,1\rAT*ADWM=0,0,1\rAT*AGMSP=1,1\r" + commands);
						sendIntent.setPackage(getPackageName());
						sendBroadcast(sendIntent);
					}
				}
			});
			prompt.setNegativeButton("Cancel", null);
			AlertDialog notice = prompt.create();
			notice.show();
		}
		// Returning false leaves the click open to the framework's default handling.
		return false;
	}

	private void displayAboutDialog()
	{
		AlertDialog.Builder aboutDialog = new AlertDialog.Builder(this);
		View aboutView = View.inflate(this, R.layout.popup_about, null);
		aboutDialog.setTitle(getResources().getString(R.string.dialog_about_title));
		aboutDialog.setView(aboutView);
		// The dialog cannot be cancelled, so only the OK button closes it. The empty listener
		// still dismisses it, because pressing a dialog button closes the dialog.
		aboutDialog.setCancelable(false);
		aboutDialog.setPositiveButton(getResources().getString(R.string.dialog_about_ok), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});
		AlertDialog about = aboutDialog.create();
		about.show();
		// Looked up after show() for the same reason as the count field. The movement method makes
		// links in this text respond to taps.
		TextView linkText = about.findViewById(R.id.txt_link);
		linkText.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * The parameters come in a different order from the command, which is built as baud, data,
	 * stop, parity, flow. That is the same order populateSerialSettings reads.
	 */
	private void setSerialPref(String baud, String parity, String flow, String data, String stop)
	{
		Log.w("baud", baud);
		Log.w("parity", parity);
		Log.w("flow", flow);
		Log.w("data", data);
		Log.w("stop", stop);

		// For example, baud "9600", data "8", stop "1", parity "0" and flow "0" give
		// "AT*AMRS=9600,8,1,0,0,1,1\r".
		String command = "AT*AMRS=" + baud + "," + data + "," + stop + "," + parity + "," + flow + ",1,1\r";
		Intent sendIntent = new Intent();
		sendIntent.setAction(IoActivity.ACTION_SEND_COMMAND);
		sendIntent.putExtra(IoActivity.EXTRA_COMMAND, command);
		sendIntent.setPackage(getPackageName());
		sendBroadcast(sendIntent);
	}

	private void setDeviceName(String pName)
	{
		// The name is put inside double quotes as typed.
		String command = "AT*AGLN=\"" + pName + "\",1\r";
		Intent sendIntent = new Intent();
		sendIntent.setAction(IoActivity.ACTION_SEND_COMMAND);
		sendIntent.putExtra(IoActivity.EXTRA_COMMAND, command);
		sendIntent.setPackage(getPackageName());
		sendBroadcast(sendIntent);
	}

	private void setSecurityMode(String pMode)
	{
		// Sends the mode value chosen in the list as it stands, without translating it.
		String command = "AT*AGSM=" + pMode + ",1\r";
		Intent sendIntent = new Intent();
		sendIntent.setAction(IoActivity.ACTION_SEND_COMMAND);
		sendIntent.putExtra(IoActivity.EXTRA_COMMAND, command);
		sendIntent.setPackage(getPackageName());
		sendBroadcast(sendIntent);
	}

	/**
	 * Builds AT*AGFP for classic or dual devices and AT*AGFP2 for LE devices, with the PIN in
	 * quotes. The PIN preference's summary is never changed.
	 */
	private void setPIN(String number)
	{
		// These are the same TYPE_CLASSIC (classic or dual) and TYPE_LE codes that
		// ConnectionService assigns. Each type gets its own PIN command.
		if (deviceType == Dt50Device.TYPE_CLASSIC)
		{
			String command = "AT*AGFP=\"" + number + "\",1\r";
			Intent sendIntent = new Intent();
			sendIntent.setAction(IoActivity.ACTION_SEND_COMMAND);
			sendIntent.putExtra(IoActivity.EXTRA_COMMAND, command);
			sendIntent.setPackage(getPackageName());
			sendBroadcast(sendIntent);

		} else if (deviceType == Dt50Device.TYPE_LE)
		{
			String command = "AT*AGFP2=\"" + number + "\",1\r";
			Intent sendIntent = new Intent();
			sendIntent.setAction(IoActivity.ACTION_SEND_COMMAND);
			sendIntent.putExtra(IoActivity.EXTRA_COMMAND, command);
			sendIntent.setPackage(getPackageName());
			sendBroadcast(sendIntent);
		} else
		{
			Toast.makeText(this, "Unable to set PIN. Cannot determine device type!", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// This listener runs before the new value is stored, so getValue() on the changed
		// preference would still return the old value. That is why each branch passes newValue for
		// its own field and reads the other fields from their preferences. Returning true lets the
		// preference store the value.
		if (preference.getKey().equals("prefBaud"))
		{
			String[] values = getResources().getStringArray(R.array.baudRateValues);
			for (int ind = 0; ind < values.length; ind++)
			{
				if (values[ind].equals(newValue))
				{
					preference.setSummary(getResources().getStringArray(R.array.baudRate)[ind]);
				}
			}
			setSerialPref((String) newValue, parity.getValue(), flow.getValue(), data.getValue(), stop.getValue());
			return true;
		} else if (preference.getKey().equals("prefParity"))
		{
			String[] values = getResources().getStringArray(R.array.parityValues);
			for (int ind = 0; ind < values.length; ind++)
			{
				if (values[ind].equals(newValue))
				{
					preference.setSummary(getResources().getStringArray(R.array.parity)[ind]);
				}
			}
			setSerialPref(baud.getValue(), (String) newValue, flow.getValue(), data.getValue(), stop.getValue());
			return true;
		} else if (preference.getKey().equals("prefFlow"))
		{
			String[] values = getResources().getStringArray(R.array.flowControlValues);
			for (int ind = 0; ind < values.length; ind++)
			{
				if (values[ind].equals(newValue))
				{
					preference.setSummary(getResources().getStringArray(R.array.flowControl)[ind]);
				}
			}
			setSerialPref(baud.getValue(), parity.getValue(), (String) newValue, data.getValue(), stop.getValue());
			return true;

		} else if (preference.getKey().equals("prefDataBits"))
		{
			String[] values = getResources().getStringArray(R.array.dataBitsValues);
			for (int ind = 0; ind < values.length; ind++)
			{
				if (values[ind].equals(newValue))
				{
					preference.setSummary(getResources().getStringArray(R.array.dataBits)[ind]);
				}
			}
			setSerialPref(baud.getValue(), parity.getValue(), flow.getValue(), (String) newValue, stop.getValue());
			return true;

		} else if (preference.getKey().equals("prefStopBits"))
		{
			// Stop bits have no label lookup, so the summary shows the raw value.
			preference.setSummary((String) newValue);
			setSerialPref(baud.getValue(), parity.getValue(), flow.getValue(), data.getValue(), (String) newValue);
			return true;

		} else if (preference.getKey().equals("prefName"))
		{
			preference.setSummary((String) newValue);
			setDeviceName((String) newValue);
			return true;

		} else if (preference.getKey().equals("prefSecurityMode"))
		{
			String[] values = getResources().getStringArray(R.array.securityOptionsValues);
			for (int ind = 0; ind < values.length; ind++)
			{
				if (values[ind].equals(newValue))
				{
					preference.setSummary(getResources().getStringArray(R.array.securityOptions)[ind]);
				}
			}
			setSecurityMode((String) newValue);
			return true;

		} else if (preference.getKey().equals("prefSecurityPin"))
		{
			// Unlike the other branches, this one leaves the summary unchanged, so the PIN is not
			// shown on screen.
			setPIN((String) newValue);

			return true;

		}
		// A key that is not handled above returns false, which rejects the change and leaves the
		// stored value as it was.
		return false;
	}

}
