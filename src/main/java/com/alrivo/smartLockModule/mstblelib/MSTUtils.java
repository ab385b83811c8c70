package com.alrivo.smartLockModule.mstblelib;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import com.alrivo.smartLockModule.encoding.HexUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Constants, byte helpers and the authentication codec of the MS lock's BLE exchange.
 *
 * The exchange rests on a 32-bit Diffie-Hellman (safe prime DH_PRIME, generator DH_GENERATOR, numbers as 4 bytes
 * high byte first) and on the smart key's four static values (dhAuthStaticValues, from its "a3", which the locks of
 * the system know too). St0..St3 below are those values, ^ is XOR, CRC(seed, bytes) is MSTbleCalcCRC16, stored low
 * byte first.
 * - Device challenge (16): 01 mode(02 L2 | 03 L3) DevType DevFlags DevMAC[6] A[4] CRC0, where A = g^a of the lock
 *   and CRC0 = CRC(FFFF, bytes 0..13).
 * - App response L2 (16): 01 02 AppType AppFlags AppVerHL AppBleHL X[4] P[4] CRC1;
 *   L3 (16): 01 03 X[4] Y[4] P[4] CRC1. X = g^x, S = A^x, P = S ^ St0, Y = g^y (L3 session key), CRC1 = CRC(CRC0, 0..13).
 * - Device response L2 (11): 01 04 DevVerHi DevVerLo DevBleHL Q[4] CRC2;
 *   L3 (16): 01 06 DevVerHi DevVerLo DevBleHL DevFlags B[4] Q[4] CRC2. Q = S ^ St1 proves the lock knows the
 *   system's values, B = g^b is the lock's session key, CRC2 = CRC(CRC1, all but the CRC).
 * - Session: shared secret S (L2) or T = B^y (L3); SessionKey = secret ^ St2; counter RRCNT = St3 ^ (CRC1, CRC2).
 * - Key data: L2 sends the first 46 bytes of the 56 + CRC3 (48 bytes), L3 all 56 + CRC3 + 6 zeros (64 bytes),
 *   CRC3 = CRC(CRC2, data); word i is XORed with (RRCNT + i + 1)^SessionKey.
 */
public class MSTUtils
{
	public static final UUID MSTPrivateServiceUUID = UUID.fromString("4d535400-0001-4c4f-434b-4d5354424c45");
	public static final UUID MSTReadCharacteristicUUID = UUID.fromString("4d535400-0002-4c4f-434b-4d5354424c45");
	public static final UUID MSTWriteCharacteristicUUID = UUID.fromString("4d535400-0003-4c4f-434b-4d5354424c45");
	public static final UUID MSTNotifyDescriptorUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * p = 2^32 - 209. Any two values below p multiply to less than 2^64, which fits an unsigned
	 * long.
	 */
	public static final long DH_PRIME = 0xFFFFFF2FL;
	public static final long DH_GENERATOR = 5;

	/** St0..St3, overwritten from the smart key's "a3". */
	public static byte[][] dhAuthStaticValues = new byte[4][4];

	private static final byte APP_TYPE = 0x01, APP_FLAGS = 0x00, APP_VER_HL = 0x10, APP_BLE_HL = 0x42;
	private static final SecureRandom random = new SecureRandom();

	public static int ByteAsInt(byte b)
	{
		// Java bytes are signed. The mask turns 0xFF into 255, not -1.
		return b & 0xFF;
	}

	public static byte IntAsByte(int i)
	{
		return (byte) i;
	}

	public static int BytesToWordLH(byte[] b, int off)
	{
		// Low byte first: {0x34, 0x12} gives 0x1234.
		return ByteAsInt(b[off]) | (ByteAsInt(b[off + 1]) << 8);
	}

	/** CRC-16 (polynomial 0x1021) starting at seed over len bytes of data from offset. */
	public static int MSTbleCalcCRC16(int seed, byte[] data, int len, int offset)
	{
		// The mask keeps the seed at 16 bits, e.g. when it is a CRC held in an int.
		int crc = seed & 0xFFFF;
		for (int i = offset; i < offset + len; i++)
		{
			// MSB-first: each byte enters the high 8 bits before eight shift steps.
			crc ^= ByteAsInt(data[i]) << 8;
			for (int k = 0; k < 8; k++)
				crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
		}
		return crc;
	}

	/** base^exp mod DH_PRIME, all as 4 bytes high byte first. */
	public static byte[] DH32powmod(byte[] base, byte[] exp)
	{
		// The base is reduced first so squares fit 64 bits unsigned. The exponent is used as it
		// is.
		long b = toLong(base) % DH_PRIME;
		long e = toLong(exp);
		long r = 1;
		while (e > 0)
		{
			// r and b stay below p, so r*b < 2^64 but can exceed Long.MAX_VALUE. remainderUnsigned
			// reads the product as unsigned. Example: 5^2 mod p = 25.
			if ((e & 1) != 0) r = Long.remainderUnsigned(r * b, DH_PRIME);
			b = Long.remainderUnsigned(b * b, DH_PRIME);
			e >>= 1;
		}
		// An exponent of 0 gives 1, i.e. 00 00 00 01.
		return toBytes(r);
	}

	public static String md5(String s)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return HexUtils.bytesToHex(digest).toLowerCase(Locale.US);
		} catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static byte[] hexStringToByteArray(String s)
	{
		// An odd length drops the last digit, and a non-hex digit throws NumberFormatException.
		// "01ff" gives {0x01, (byte) 0xFF}.
		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return data;
	}

	/** "yyyy-MM-ddTHH:mm:ss" (or its date alone), else null. */
	public static Date parseDateTime(String s)
	{
		// More than 10 characters means date and time. It is read in the device's default time
		// zone, and trailing text is ignored.
		String format = s.length() > 10 ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd";
		try
		{
			return new SimpleDateFormat(format, Locale.US).parse(s);
		} catch (ParseException e)
		{
			return null;
		}
	}

	public static byte[] getByteArrayFromJsonArray(JSONArray arr) throws JSONException
	{
		byte[] data = new byte[arr.length()];
		// Values outside -128..255 wrap. getInt throws JSONException for an element that is not a
		// number.
		for (int i = 0; i < data.length; i++) data[i] = (byte) arr.getInt(i);
		return data;
	}

	/** The text before the first 0x00 or 0xFF byte, trimmed. */
	public static String byteArrToTxtString(byte[] b)
	{
		int end = 0;
		while (end < b.length && b[end] != 0 && b[end] != (byte) 0xFF) end++;
		return new String(b, 0, end, StandardCharsets.UTF_8).trim();
	}

	public static boolean DecodeDeviceChallenge(MSTBleDevice d, byte[] chall)
	{
		// The 0xFE mask lets mode 02 or 03 through. A short array or a wrong lead byte is refused
		// before any field is set.
		if (chall.length < 16 || chall[0] != 0x01 || (chall[1] & 0xFE) != 0x02) return false;
		// CRC0 is kept because it seeds CRC1.
		int crc = MSTbleCalcCRC16(0xFFFF, chall, 14, 0);
		if (crc != BytesToWordLH(chall, 14)) return false;
		d.AuthMode = chall[1];
		d.DevType = chall[2];
		d.DevFlags = chall[3];
		System.arraycopy(chall, 4, d.DevMAC, 0, 6);
		System.arraycopy(chall, 10, d.dhAuthExternPublic, 0, 4);
		d.CRCauth0 = crc;
		return true;
	}

	public static void EncodeAppResponseChallengeL2(MSTBleDevice d)
	{
		// Each response gets a new x, so a retry sends a new X and P.
		newAuthKeys(d);
		d.AppType = APP_TYPE;
		d.AppFlags = APP_FLAGS;
		d.AppVerHL = APP_VER_HL;
		d.AppBleHL = APP_BLE_HL;
		byte[] a = d.authbuf;
		a[0] = 0x01;
		a[1] = 0x02;
		a[2] = d.AppType;
		a[3] = d.AppFlags;
		a[4] = d.AppVerHL;
		a[5] = d.AppBleHL;
		System.arraycopy(d.dhAuthRandomPublic, 0, a, 6, 4);
		System.arraycopy(xor(d.dhAuthSharedSecret, dhAuthStaticValues[0]), 0, a, 10, 4);
		// CRC1 chains from CRC0 and later seeds the check of the device response.
		d.CRCauth1 = putCRC(d.CRCauth0, a, 14);
	}

	public static void EncodeAppResponseChallengeL3(MSTBleDevice d)
	{
		newAuthKeys(d);
		// newAuthKeys must run first, because P needs its dhAuthSharedSecret.
		d.dhSessionRandomPrivat = randomExponent();
		d.dhSessionRandomPublic = DH32powmod(toBytes(DH_GENERATOR), d.dhSessionRandomPrivat);
		byte[] a = d.authbuf;
		a[0] = 0x01;
		a[1] = 0x03;
		System.arraycopy(d.dhAuthRandomPublic, 0, a, 2, 4);
		System.arraycopy(d.dhSessionRandomPublic, 0, a, 6, 4);
		System.arraycopy(xor(d.dhAuthSharedSecret, dhAuthStaticValues[0]), 0, a, 10, 4);
		d.CRCauth1 = putCRC(d.CRCauth0, a, 14);
	}

	public static boolean DecodeDeviceResponseL2(MSTBleDevice d, byte[] data)
	{
		if (!checkResponse(d, data, 11, 0x04)) return false;
		d.DevVerHi = data[2];
		d.DevVerLo = data[3];
		d.DevBleHL = data[4];
		// L2 uses S as the session secret. It is copied into the existing array, which must hold 4
		// bytes.
		System.arraycopy(d.dhAuthSharedSecret, 0, d.dhSessionSharedSecret, 0, 4);
		startSession(d);
		return true;
	}

	public static boolean DecodeDeviceResponseL3(MSTBleDevice d, byte[] data)
	{
		if (!checkResponse(d, data, 16, 0x06)) return false;
		d.DevVerHi = data[2];
		d.DevVerLo = data[3];
		d.DevBleHL = data[4];
		d.DevFlags = data[5];
		System.arraycopy(data, 6, d.dhSessionExternPublic, 0, 4);
		// T = B^y mod p.
		d.dhSessionSharedSecret = DH32powmod(d.dhSessionExternPublic, d.dhSessionRandomPrivat);
		startSession(d);
		return true;
	}

	public static byte[] EncodeSendKeyData(byte[] keydata, MSTBleDevice d)
	{
		// Only AuthMode 3 is L3; any other mode takes the L2 sizes. L3: 56 + 2 CRC + 6 zeros = 64.
		// L2: 46 + 2 = 48.
		int dataLen = d.AuthMode == 3 ? 56 : 46;
		byte[] out = new byte[d.AuthMode == 3 ? 64 : 48];
		// keydata must hold at least dataLen bytes, or arraycopy throws.
		System.arraycopy(keydata, 0, out, 0, dataLen);
		// CRC3 sits right behind the data and is encrypted with it.
		d.CRCauth3 = putCRC(d.CRCauth2, out, dataLen);
		for (int i = 0; i < out.length; i += 4)
		{
			// The counter is advanced before each 4-byte word and wraps at 2^32, e.g. RRCNT
			// 0xFFFFFFFF gives 0 for word 0. The device keeps the advanced value.
			long count = (toLong(d.dhBlockCipherRRCNT) + 1) & 0xFFFFFFFFL;
			d.dhBlockCipherRRCNT = toBytes(count);
			// Keystream word = counter^SessionKey mod p.
			byte[] stream = DH32powmod(d.dhBlockCipherRRCNT, d.SessionKey);
			for (int k = 0; k < 4; k++) out[i + k] ^= stream[k];
		}
		return out;
	}

	/** The lock's response has the given length and mode, its CRC2 and its proof Q = S ^ St1. */
	private static boolean checkResponse(MSTBleDevice d, byte[] data, int len, int mode)
	{
		// Length and mode are checked first so the CRC and Q reads stay in bounds. The mask also
		// lets through 05 for L2 and 07 for L3.
		if (data.length < len || data[0] != 0x01 || (data[1] & 0xFE) != mode) return false;
		int crc = MSTbleCalcCRC16(d.CRCauth1, data, len - 2, 0);
		if (crc != BytesToWordLH(data, len - 2)) return false;
		// Q is the 4 bytes before the CRC: bytes 5..8 in L2 and 10..13 in L3.
		System.arraycopy(data, len - 6, d.dhAuthExternSecret, 0, 4);
		if (!Arrays.equals(d.dhAuthExternSecret, xor(d.dhAuthSharedSecret, dhAuthStaticValues[1])))
			return false;
		// CRC2 is kept only once Q matches.
		d.CRCauth2 = crc;
		return true;
	}

	private static void startSession(MSTBleDevice d)
	{
		System.arraycopy(xor(d.dhSessionSharedSecret, dhAuthStaticValues[2]), 0, d.SessionKey, 0, 4);
		// CRC1 then CRC2, each low byte first.
		byte[] crcs = {IntAsByte(d.CRCauth1), IntAsByte(d.CRCauth1 >> 8), IntAsByte(d.CRCauth2), IntAsByte(d.CRCauth2 >> 8)};
		d.dhBlockCipherRRCNT = xor(crcs, dhAuthStaticValues[3]);
	}

	private static void newAuthKeys(MSTBleDevice d)
	{
		d.dhAuthRandomPrivat = randomExponent();
		d.dhAuthRandomPublic = DH32powmod(toBytes(DH_GENERATOR), d.dhAuthRandomPrivat);
		d.dhAuthSharedSecret = DH32powmod(d.dhAuthExternPublic, d.dhAuthRandomPrivat);
	}

	/** 2 .. DH_PRIME - 2. */
	private static byte[] randomExponent()
	{
		// nextLong mod (p - 3) gives 0..p-4. Adding 2 gives 2..p-2, leaving out 0, 1 and p-1.
		return toBytes(2 + Long.remainderUnsigned(random.nextLong(), DH_PRIME - 3));
	}

	/** Puts the CRC (seeded with seed) of buf's first len bytes behind them, low byte first, and returns it. */
	public static int putCRC(int seed, byte[] buf, int len)
	{
		int crc = MSTbleCalcCRC16(seed, buf, len, 0);
		// buf needs room for len + 2 bytes.
		buf[len] = IntAsByte(crc);
		buf[len + 1] = IntAsByte(crc >> 8);
		return crc;
	}

	private static byte[] xor(byte[] a, byte[] b)
	{
		byte[] r = new byte[4];
		for (int i = 0; i < 4; i++) r[i] = (byte) (a[i] ^ b[i]);
		return r;
	}

	private static long toLong(byte[] b)
	{
		// Byte 0 is cast before its shift, so values from 0x80000000 up stay positive.
		return ((long) ByteAsInt(b[0]) << 24) | (ByteAsInt(b[1]) << 16) | (ByteAsInt(b[2]) << 8) | ByteAsInt(b[3]);
	}

	private static byte[] toBytes(long v)
	{
		// Keeps the low 32 bits, high byte first.
		return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
	}
}
