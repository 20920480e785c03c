package com.talvelix.dt50.demoapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talvelix.bluetooth.Dt50Classic;
import com.talvelix.bluetooth.Dt50Device;
import com.talvelix.bluetooth.Dt50LowEnergy;
import com.talvelix.bluetooth.DummyDevice;

import java.io.IOException;
import java.util.Calendar;

/**
 * Owns at most one connect attempt (connThread) and one live device loop (devThread). It reports
 * to uiHandler with IoActivityHandler's codes: on connect, on disconnect, on a failed connect and
 * after a mode switch.
 */
public class ConnectionService
{
	/**
	 * Every outgoing write passes through this handler's queue, so chunks go out one at a time and
	 * in order. SERVICE is set by each ConnectionService constructor, so messages always reach the
	 * most recently built instance.
	 */
	public static class ConnectionServiceHandler extends Handler
	{
		public static final int BUFFER_MESSAGE = 1;
		public static final String BUFFERED_MESSAGE = "com.talvelix.dt50.demoapp.ConnectionServiceHandler.LE_MESSAGE";
		public static ConnectionService SERVICE;
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case BUFFER_MESSAGE:
					String chunk = msg.getData().getString(BUFFERED_MESSAGE);
					// Dropped, as write() drops it, when the link closed after the chunk was queued
					if (SERVICE.devThread != null)
						SERVICE.devThread.write(chunk);
					break;
			}
		}
	}

	Context context;


	Handler mHandler;


	int mode;
	int deviceType;
	boolean isConnected;

	ConnectThread connThread;
	DeviceThread devThread;

	Handler uiHandler;

	public ConnectionService(Context context, Handler uiHandler)
	{
		this.context = context;
		this.uiHandler = uiHandler;
		// Built without a Looper argument, so it binds to the constructing thread's looper, and
		// queued writes run on that thread.
		this.mHandler = new ConnectionServiceHandler();
		ConnectionServiceHandler.SERVICE = this;
		this.deviceType = -1;
		isConnected = false;
	}

	/**
	 * Returns the type of device that is currently connected.
	 */
	public int getDeviceType()
	{
		return deviceType;
	}

	public void confirmDataMode()
	{
		if (devThread != null)
			devThread.confirmDataMode();
	}

	public int getMode()
	{
		if (devThread != null)
			return devThread.getMode();
		else
			return Dt50Device.MODE_DISCONNECTED;
	}

	/**
	 * Requests the Thread that is in control of the connected (if any) device to switch to data mode.
	 */
	public void setDataMode()
	{
		if (devThread != null)
			devThread.setDataMode();
	}

	/**
	 * Requests the Thread that is in control of the connected (if any) device to switch to command mode.
	 */
	public void setCmdMode()
	{
		if (devThread != null)
			devThread.setCommandMode();
	}

	/**
	 * Does nothing while a connect attempt is still running. Devices that are not classic, dual or
	 * LE leave all state unchanged.
	 */
	public void Connect(BluetoothDevice btDevice)
	{
		if (connThread == null)
		{

			BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
			mAdapter.cancelDiscovery();
			if (btDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL || btDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC)
			{
				if (devThread != null)
				{
					devThread.cancel();
				}
				devThread = null;
				connThread = new ConnectThread(new Dt50Classic(btDevice));
				connThread.start();
				// TYPE_CLASSIC marks classic or dual devices and TYPE_LE marks LE devices. write(),
				// the read loop and SettingsActivity.setPIN all branch on these two values.
				deviceType = Dt50Device.TYPE_CLASSIC;
			}
			else if (btDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE)
			{
				if (devThread != null)
				{
					devThread.cancel();
				}
				devThread = null;
				connThread = new ConnectThread(new Dt50LowEnergy(btDevice, context));
				connThread.start();
				deviceType = Dt50Device.TYPE_LE;
			}

		}
	}

	public void Disconnect()
	{
		if (connThread != null)
		{
			Log.w("conn", "Conn thread was cancelled");
			connThread.cancel();
			connThread = null;
		}
		if (devThread != null)
		{
			Log.w("conn", "Device thread was canceled");
			devThread.cancel();
			devThread = null;
		}
		isConnected = false;
		// MODE_DISCONNECTED is also what getMode reports when no device thread exists.
		this.mode = Dt50Device.MODE_DISCONNECTED;
		uiHandler.sendEmptyMessage(IoActivity.IoActivityHandler.ACTION_DEVICE_DISCONNECTED);
	}

	public boolean dbgConnect(BluetoothDevice btDevice)
	{
		BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
		mAdapter.cancelDiscovery();
		if (connThread == null)
		{
			if (devThread != null)
			{
				devThread.cancel();
				devThread = null;
			}
			devThread = null;
			connThread = new ConnectThread(new DummyDevice(btDevice));
			connThread.start();
			return true;
		}
		return false;
	}

	private void connectionFailed()
	{
		if (connThread != null)
		{
			connThread.cancel();
			connThread = null;
		}

		uiHandler.sendEmptyMessage(IoActivity.IoActivityHandler.ACTION_CONNECTION_FAILED);
		isConnected = false;
	}

	/**
	 * Dropped silently when no device thread exists.
	 */
	public void write(String message)
	{
		if (devThread != null)
		{
			// Low energy devices get the message in chunks of 20 characters
			if (deviceType == Dt50Device.TYPE_LE &&
					message.length() > 20)
			{
				// A 45-character message gives chunks 0-20, 20-40 and 40-45. A 40-character
				// message gives two chunks, with the last taken by the else branch. A message of
				// exactly 20 is not split.
				for (int ind = 0; ind < message.length(); ind += 20)
				{
					String buffer = "";
					if (ind + 20 < message.length())
						buffer = message.substring(ind, ind + 20);
					else
					{
						buffer = message.substring(ind);
						ind = message.length();
					}
					Bundle data = new Bundle();
					data.putString(ConnectionServiceHandler.BUFFERED_MESSAGE, buffer);
					Message msg = new Message();
					msg.setData(data);
					msg.what = ConnectionServiceHandler.BUFFER_MESSAGE;
					mHandler.sendMessage(msg);
				}
			}
			else
			{
				Bundle data = new Bundle();
				data.putString(ConnectionServiceHandler.BUFFERED_MESSAGE, message);
				Message msg = new Message();
				msg.setData(data);
				msg.what = ConnectionServiceHandler.BUFFER_MESSAGE;
				mHandler.sendMessage(msg);
			}
		}
	}

	private void deviceDisconnected()
	{
		Log.w("dev", "DeviceDisconnected");
		if (connThread != null)
		{
			connThread.cancel();
			connThread = null;
		}
		if (devThread != null)
		{
			devThread.cancel();
			devThread = null;
		}
		uiHandler.sendEmptyMessage(IoActivity.IoActivityHandler.ACTION_DEVICE_DISCONNECTED);
		isConnected = false;
	}

	/**
	 * ConnectThread.cancel only drops its own reference and does not disconnect, so the device
	 * handed to DeviceThread stays open.
	 */
	private void connectionSucceeded(Dt50Device btDevice)
	{
		isConnected = true;
		if (connThread != null)
		{
			connThread.cancel();
			connThread = null;
		}
		devThread = new DeviceThread(btDevice);
		devThread.start();
		uiHandler.sendEmptyMessage(IoActivity.IoActivityHandler.ACTION_DEVICE_CONNECTED);
	}

	private class CmdModeThread extends Thread
	{
		Dt50Device btDevice;

		public CmdModeThread(Dt50Device btDevice)
		{
			this.btDevice = btDevice;
		}

		public void run()
		{

			synchronized (this.btDevice)
			{
				try
				{
					// mode changes only when the switch reports success, but the UI hears of a
					// mode change either way.
					if (btDevice.setCommandMode())
						mode = btDevice.getMode();
					uiHandler.sendEmptyMessage(IoActivity.IoActivityHandler.ACTION_MODE_CHANGED);
				} catch (IOException e)
				{
					deviceDisconnected();
				}
			}
		}
	}

	/**
	 * Its isConnected field shadows the outer one. cancel() clears it to end the read loop.
	 */
	private class DeviceThread extends Thread
	{
		Dt50Device btDevice;
		boolean setCommandMode;
		boolean isConnected;

		public DeviceThread(Dt50Device btDevice)
		{
			this.isConnected = true;
			this.setCommandMode = false;
			this.btDevice = btDevice;
			// Each new connection starts in MODE_DATA. In that mode incoming text goes to the UI as
			// data, and in any other mode as command text.
			mode = Dt50Device.MODE_DATA;
		}

		@Override
		public void run()
		{
			while (isConnected)
			{
				try
				{
					String incoming = "";
					if (btDevice != null)
						incoming = btDevice.read();

					if (incoming != null)
					{
						if (!incoming.equals(""))
						{
							if (mode == Dt50Device.MODE_DATA)
							{
								Message msg = new Message();
								msg.what = IoActivity.IoActivityHandler.ACTION_NEW_DATA_MSG;
								Bundle data = new Bundle();
								data.putString(IoActivity.IoActivityHandler.EXTRA_DATA_MSG, incoming);
								msg.setData(data);
								uiHandler.sendMessage(msg);
							} else
							{
								Message msg = new Message();
								msg.what = IoActivity.IoActivityHandler.ACTION_NEW_CMD_MSG;
								Bundle data = new Bundle();
								data.putString(IoActivity.IoActivityHandler.EXTRA_CMD_MSG, incoming);
								msg.setData(data);
								uiHandler.sendMessage(msg);
							}
						}
					}
					// The LE read loop pauses 50 ms between reads.
					if (deviceType == Dt50Device.TYPE_LE)
						Thread.sleep(50L);

				} catch (Exception ioEx)
				{
					// Any failure ends the connection, including an interrupted sleep.
					// deviceDisconnected cancels this thread, which stops the loop.
					deviceDisconnected();
				}
			}
		}

		public void write(String message)
		{
			try
			{
				// Locking the device keeps writes and mode switches from interleaving. If cancel()
				// has already set btDevice to null, synchronized throws NullPointerException,
				// which is handled below as a disconnect.
				synchronized (btDevice)
				{
					boolean sendSuccessful = btDevice.write(message);
					if (!sendSuccessful)
					{
						deviceDisconnected();
					}
				}
			} catch (IOException ioEx)
			{
				deviceDisconnected();
			} catch (NullPointerException npEx)
			{
				deviceDisconnected();
			}
		}

		public void confirmDataMode()
		{
			btDevice.mode = Dt50Device.MODE_DATA;
			mode = btDevice.getMode();
			uiHandler.sendEmptyMessage(IoActivity.IoActivityHandler.ACTION_MODE_CHANGED);
		}

		public int getMode()
		{
			if (btDevice != null)
			{
				return mode;
			}
			return Dt50Device.MODE_DISCONNECTED;
		}

		public void setCommandMode()
		{
			// The command-mode switch runs on its own thread, while setDataMode blocks the caller.
			CmdModeThread thread = new CmdModeThread(btDevice);
			thread.start();
		}

		public void setDataMode()
		{
			try
			{
				synchronized (btDevice)
				{
					boolean modeSwitchSuccessful = btDevice.setDataMode();
					if (modeSwitchSuccessful)
						mode = btDevice.getMode();
				}
			} catch (IOException error)
			{
				deviceDisconnected();
			}

		}

		public void cancel()
		{
			isConnected = false;
			if (btDevice != null)
			{
				btDevice.disconnect();
				btDevice = null;
			}
		}
	}

	private class ConnectThread extends Thread
	{
		Dt50Device btDevice;

		public ConnectThread(Dt50Device btDevice)
		{
			this.btDevice = btDevice;
		}

		public void run()
		{
			// cancel() may clear the field while connect() or the wait below still runs
			Dt50Device btDevice = this.btDevice;
			Log.i("ConnSer", "Running Connector");
			boolean success = btDevice.connect();
			Log.i("ConnThread", "Success connect: " + success);
			// Only the seconds field is compared. For example, starting at second 55 and reading
			// second 3 gives 3 - 55 + 60 = 8, which exceeds 7 and fails the attempt. The wait
			// therefore lasts about 8 seconds at most.
			int secondsCatch = Calendar.getInstance().get(Calendar.SECOND);
			while (success && this.btDevice != null)
			{
				if (btDevice.isConnected())
					break;
				int currentseconds = Calendar.getInstance().get(Calendar.SECOND);
				int elapsed = currentseconds - secondsCatch;
				// the seconds field wraps around at the full minute
				if (elapsed < 0)
					elapsed += 60;
				Log.i("thread", "" + elapsed);
				if (elapsed > 7)
				{
					Log.i("Thread", "Connection Failed");
					break;
				}
			}
			if (this.btDevice != null && btDevice.isConnected())
				connectionSucceeded(btDevice);
			else
			{
				// A failed or cancelled attempt closes what connect() opened. Disconnect has
				// already told the UI of a cancelled one.
				btDevice.disconnect();
				if (this.btDevice != null)
					connectionFailed();
			}
		}

		public void cancel()
		{
			btDevice = null;
		}
	}
}
