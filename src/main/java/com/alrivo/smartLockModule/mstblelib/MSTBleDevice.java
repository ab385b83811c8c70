/*
 * Wraps one scanned Bluetooth LE lock device: the constructor decodes an 8-character Base64 name
 * into 6 bytes, checks their LRC and unpacks the system code, device number, type and power flag.
 * The public byte fields and arrays hold authentication and session state that MSTUtils reads and
 * writes through this instance, with AuthMode choosing which challenge encoder and response
 * decoder runs. encodeSendKeyData must succeed before getKeydataBlk returns real data, since it
 * splits the encoded key data into 17-byte blocks that each start with a header byte.
 */
package com.alrivo.smartLockModule.mstblelib;

import android.bluetooth.BluetoothDevice;
import android.util.Base64;

class MSTBleDevice
{
	private static final String TAG = "SMARTKEY";

	private final BluetoothDevice mDevice;


	/**
	 * Each MSTBleDevice instance keeps the values decoded from its own device's name.
	 */
	private int mDeviceNumber;
	private int mDeviceSystemCode;
	private int mDeviceType;
	private boolean mDevicePowerFlag;
	private boolean mIsLrcCorrect;

	public byte AuthMode;
	public byte AppType;
	public byte AppFlags;
	public byte AppVerHL;
	public byte AppBleHL;

	public byte DevType;
	public byte DevFlags;
	public byte DevVerHi;
	public byte DevVerLo;
	public byte DevBleHL;

	public byte[] authbuf;
	public final byte[] SessionKey;
	public byte[] DevMAC;
	public byte[] DevDT;

	public byte[] dhAuthRandomPrivat;
	public byte[] dhAuthRandomPublic;
	public byte[] dhAuthExternPublic;
	public byte[] dhAuthExternSecret;
	public byte[] dhAuthSharedSecret;
	public byte[] dhAuthSessionExtern;
	public byte[] dhSessionRandomPrivat;
	public byte[] dhSessionRandomPublic;
	public byte[] dhSessionExternPublic;
	public byte[] dhSessionSharedSecret;
	public byte[] dhBlockCipherRRCNT;

	public int CRCauth0,CRCauth1,CRCauth2,CRCauth3,CRCauth4;

	private byte[] sendkey;
	private byte[] kdBlk1;
	private byte[] kdBlk2;
	private byte[] kdBlk3;
	private byte[] kdBlk4;

	public MSTBleDevice(final BluetoothDevice device)
	{
		mDevice = device;

		final String DeviceName = device.getName();

		// Reset first so that a name that fails the checks below leaves zero or false values.
		mIsLrcCorrect = false;
		mDeviceSystemCode = 0;
		mDeviceNumber = 0;
		mDeviceType = 0;
		mDevicePowerFlag = false;

		/* preliminary plausibility check if device is a valid lock device */
		if (DeviceName.length() == 8)
		{
			// The LRC and some information is encoded within the device name (which is base64 encoded)
			// Thus we need a convert function to get back all the data

			byte[] decoded = null;
			try
			{
				decoded = Base64.decode(DeviceName.getBytes(), Base64.DEFAULT);
			}
			catch (IllegalArgumentException | UnknownError e)
			{
				e.printStackTrace();
			}

			// Eight Base64 characters without padding decode to exactly 6 bytes, so any other
			// length skips decoding and the reset values stay.
			if (decoded != null && decoded.length == 6)
			{
				mIsLrcCorrect = checkLRC(decoded);
				mDeviceSystemCode = unwrapSystemCode(decoded);
				mDeviceNumber = unwrapDeviceNumber(decoded);
				mDeviceType = unwrapDeviceType(decoded);
				mDevicePowerFlag = unwrapPowerFlagIndicator(decoded);
			}
		}

		// These buffers are created for every device, even one whose name failed the checks;
		// SessionKey's reference is final, but its 4 bytes can still be written.
		authbuf=new byte[16];
		SessionKey=new byte[4];
		DevMAC=new byte[6];
		DevDT=new byte[6];

		dhAuthRandomPrivat=new byte[4];
		dhAuthRandomPublic=new byte[4];
		dhAuthExternPublic=new byte[4];

		dhAuthExternSecret= new byte[4];
		dhAuthSharedSecret= new byte[4];
		dhAuthSessionExtern = new byte[4];

		dhSessionRandomPrivat=new byte[4];
		dhSessionRandomPublic=new byte[4];
		dhSessionExternPublic=new byte[4];
		dhSessionSharedSecret=new byte[4];
		dhBlockCipherRRCNT=new byte[4];

	}

	private boolean checkLRC(final byte[] message)
	{
		// The seed is XORed with bytes 0 to 4, and the result must equal byte 5.
		byte lrc = (byte) 0xBE;

		// Calculate LRC
		for (int i = 0; i < (message.length - 1); ++i)
		{
			lrc ^= message[i];
		}

		return lrc == message[message.length - 1];
	}


	private int unwrapSystemCode(final byte[] message)
	{
		// Lower 4 bits of byte at index 0 and full byte at index 1
		int sysCode = ((message[0] < 0 ? message[0] + 256 : message[0]) & 0x0F) << 8;
		sysCode += (message[1] < 0 ? message[1] + 256 : message[1]);

		return sysCode;
	}


	private int unwrapDeviceNumber(final byte[] message)
	{
		// Full byte at index 2 (8 bit) and upper 4 bits of byte at index 3 (4 bit)
		int devNum = (message[2] < 0 ? message[2] + 256 : message[2]) << 4;
		devNum += (message[3] < 0 ? message[3] + 256 : message[3]) >> 4;

		return devNum;
	}


	private int unwrapDeviceType(final byte[] message)
	{
		// Device Type is LOWER 4 bit of byte at index 3
		return (message[3] < 0 ? message[3] + 256 : message[3]) & 0x0F;
	}


	private boolean unwrapPowerFlagIndicator(final byte[] message)
	{
		// Power Info is Bit 0 (MSB) of byte at index 4
		return ((message[4] < 0 ? message[4] + 256 : message[4]) & 0x80) == 0x80;
	}


	public boolean getmIsLrcCorrect() {
		return mIsLrcCorrect;
	}


	public int getmDeviceSystemCode() {
		return mDeviceSystemCode;
	}


	public int getmDeviceNumber() {
		return mDeviceNumber;
	}


	public int getmDeviceType() {
		return mDeviceType;
	}


	public boolean getmDevicePowerFlag() {
		return mDevicePowerFlag;
	}


	public BluetoothDevice getDevice()
	{
		return mDevice;
	}

	public boolean checkDeviceChallenge(byte[] chall) {
		return MSTUtils.DecodeDeviceChallenge(this , chall);
	}

	public byte[] getAppResponseChallenge(){
		// If AuthMode is neither 2 nor 3, no encoder runs and authbuf is returned as it stands,
		// behind the same 0 header byte.
		if (AuthMode == 2) MSTUtils.EncodeAppResponseChallengeL2(this);
		if (AuthMode == 3) MSTUtils.EncodeAppResponseChallengeL3(this);

		final byte[] retbuf=new byte[17];
		retbuf[0]=0;
		System.arraycopy(authbuf,0,retbuf,1,16);

		return retbuf;
	}

	public boolean checkDecodeDeviceResponse(byte[] data){
		if (AuthMode == 3){
			// Any other AuthMode, or a failed decode, gives false.
			if (MSTUtils.DecodeDeviceResponseL3(this, data)) return true;
		}
		if (AuthMode == 2){
			if (MSTUtils.DecodeDeviceResponseL2(this, data)) return true;
		}

		return false;
	}

	public boolean encodeSendKeyData(byte[] data){
		sendkey=MSTUtils.EncodeSendKeyData(data, this);
		// A 64-byte result fills four blocks and a 48-byte result fills three with a 1-byte
		// fourth; any other length returns false and leaves earlier blocks unchanged.
		if (sendkey.length==64) {
			kdBlk1=setKeydata(0);
			kdBlk2=setKeydata(1);
			kdBlk3=setKeydata(2);
			kdBlk4=setKeydata(3);
			return true;
		}
		if (sendkey.length==48){
			kdBlk1=setKeydata(0);
			kdBlk2=setKeydata(1);
			kdBlk3=setKeydata(2);
			kdBlk4=new byte[1];
			return true;
		}
		return false;
	}

	private byte[] setKeydata(int i){
		// The header is the base plus the block index, e.g. block 2 of 48 bytes gets 0x22 and
		// block 3 of 64 bytes gets 0x33; the payload is sendkey bytes 16*i to 16*i+15.
		final int blocksize= (sendkey.length<=48) ? 0x20:0x30;
		final byte[] retbuf=new byte[17];

		retbuf[0]=(byte)(blocksize+i);
		System.arraycopy(sendkey,16*i,retbuf,1,16);
		return retbuf;

	}

	public byte[] getKeydataBlk(final int n){

		// The blocks stay null until encodeSendKeyData succeeds, and an index outside 0 to 3 gives
		// a 1-byte array.
		switch (n){
			case 0:
				return(kdBlk1);
			case 1:
				return(kdBlk2);
			case 2:
				return(kdBlk3);
			case 3:
				return(kdBlk4);
		}

		return new byte[1];
	}

}
