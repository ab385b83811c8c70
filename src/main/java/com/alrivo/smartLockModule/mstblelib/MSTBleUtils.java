package com.alrivo.smartLockModule.mstblelib;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class MSTBleUtils
{
	private final Activity mActivity;
	private static final int REQUEST_ENABLE_BT = 2001;
	private final BluetoothAdapter mBluetoothAdapter;
	/**
	 * These levels are static, so every MSTBleUtils instance shares them, and each construction or
	 * setter call replaces them for all instances.
	 */
	private static int RSSI_Batt, RSSI_12V;

	public MSTBleUtils(final Activity activity, int rsi_batt, int rsi_12v)
	{
		RSSI_Batt = rsi_batt;
		RSSI_12V = rsi_12v;

		mActivity = activity;
		// Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
		// BluetoothAdapter through BluetoothManager.
		final BluetoothManager mBluetoothManager = (BluetoothManager) mActivity
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
	}

	/**
	 * This does nothing on hardware without Bluetooth LE. The user's answer comes back to the
	 * activity's onActivityResult with request code 2001.
	 */
	public void askUserToEnableBluetoothIfNeeded()
	{
		if (isBluetoothLeSupported())
		{
			// Ensures Bluetooth is available on the device and it is enabled. If not,
			// displays a dialog requesting user permission to enable Bluetooth.
			if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
			{
				final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				mActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
		}
	}

	public BluetoothAdapter getBluetoothAdapter()
	{
		return mBluetoothAdapter;
	}

	public boolean isBluetoothLeSupported()
	{
		return mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * A missing adapter counts as off.
	 */
	public boolean isBluetoothOn()
	{
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public int getRSSI_Batt(){
		return RSSI_Batt;
	};

	public int getRSSI_12V(){
		return RSSI_12V;
	}

	public void setRSSI_Batt(int level){
		RSSI_Batt=level;
	};

	public void setRSSI_12V(int level){
		RSSI_12V=level;
	}
}
