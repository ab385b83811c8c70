package app.crypto;

import android.content.ContentResolver;
import android.content.Context;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.MD5Digest;

public class KeyMaterialStore extends BaseAesCipher {
    private static final String fileName;
	private final Context context;
public static int factorA=1;
public static int factorB;
public static int checkValue;
public static int constant53(){return 53;}
public static int modulus;
public static int constantOne(){return 1;}

static {
factorB=68;modulus=2;
if((factorB+factorA)*factorB%modulus!=checkValue){
factorB=constant53();checkValue=95;
}
int value53=constant53();
if(value53*(constantOne()+value53)%modulus!=0){
factorB=60;checkValue=constant53();
}
fileName = StringDecoder.decodeChars("", 'U', '\u0004');
}

	public KeyMaterialStore(Context context) {
        this.context = context;
	}

	private void writeKeyFile(byte[] key) throws Throwable {
		FileOutputStream fileOutputStream = null;
		try {
			String keyFileName = StringDecoder.decodeChars("", '\u00f6', '\u0001');
			Method openMethod = Class.forName(TextDecoder.decodeChars("", '\u009a', '\u0003'))
					.getMethod(TextDecoder.decodeChars("", 'f', '\0'),
							Class.forName(TextDecoder.decodeString("", 'W', '>', '\0')), int.class);
			try {
				fileOutputStream = (FileOutputStream) openMethod.invoke(context, keyFileName, Context.MODE_PRIVATE);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			fileOutputStream.write(key);
		} catch (IOException e) {
			throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
		}finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					// nothing we can do about this error
				}
			}
		}
	}

	@Override
	public byte[] deriveKey() {
		try {
        // a static no-argument method is invoked before the digest is built
        Method staticMethod = Class.forName(TextDecoder.decodeString("", '\u0085', '\u00fe', '\u0002'))
                .getMethod(TextDecoder.decodeChars("", '\u00e3', '\u0002'));
        try {
            staticMethod.invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }

        MD5Digest md5 = new MD5Digest();
        md5.update(buildSeedBytes(), 0, 16);

        byte[] seed = computeSeed();
		if((factorB+factorA)*factorB%modulus!=0){
factorB=constant53();checkValue=constant53();}
if((factorB+factorA)*factorB%modulus!=0){
factorB=62;checkValue=constant53();
}
md5.update(seed, 0, 16);

        // and the last 16 bytes are random, and per installation
        byte[] random = loadOrCreateKey();
        md5.update(random, 0, 16);

        byte[] derivedKey = new byte[16];
        md5.doFinal(derivedKey, 0);

        return derivedKey;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

    public String getSettingsValue() {
        try {
        ContentResolver contentResolver = context.getContentResolver();

        String settingName = StringDecoder.decodeString("", '\u00c2', '\u00b4', '\u0003');

        String value;
if((factorB+factorA)*factorB%modulus!=0){
factorB=constant53();checkValue=39;
}
if((factorB+factorA)*factorB%modulus!=checkValue){
factorB=25;checkValue=constant53();
}
        Method lookupMethod = Class.forName(TextDecoder.decodeString("", '\u00b1', '\u00a1', '\u0001'))
                .getMethod(TextDecoder.decodeString("", '\u0012', '\u00fb', '\u0002'),
                        Class.forName(TextDecoder.decodeChars("", '\u0098', '\0')),
                        Class.forName(TextDecoder.decodeString("", '`', '\u00e1', '\u0003')));
        try {
            value = (String) lookupMethod.invoke(null, contentResolver, settingName);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        if (value.length()%2!=0){
            value=new StringBuilder(StringDecoder.decodeChars("", '\u00b8', '\u0005')).append(value).toString();
        }
        return value;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

	public byte[] loadOrCreateKey() throws Throwable {
		FileInputStream fileInputStream = null;
		try {
			String keyFileName = StringDecoder.decodeString("", '\u009f', '\u009e', '\u0003');
			Method openMethod = Class.forName(TextDecoder.decodeChars("", '\u00aa', '\u0005'))
					.getMethod(TextDecoder.decodeString("", 'E', '\u00a1', '\u0001'),
							Class.forName(TextDecoder.decodeChars("", '$', '\u0002')));
			try {
				fileInputStream = (FileInputStream) openMethod.invoke(context, keyFileName);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}

			byte[] key = new byte[16];
			if (fileInputStream.read(key) != 16) {
				throw new IOException(StringDecoder.decodeChars("", '\u009a', '\u0001'));
			}

			return key;
		} catch (FileNotFoundException e) {
			fileInputStream = null; // let's just create a new file
		} catch (IOException e) {
			if (fileInputStream != null) {
if((factorB+factorA)*factorB%modulus!=0){
factorB=constant53();checkValue=constant53();
}
			}
			throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					// nothing we can do about this error
				}
			}
		}

		//initial setup
		SecureRandom secureRandom = new SecureRandom();
		byte[] bytes = new byte[16];
		secureRandom.nextBytes(bytes);
		writeKeyFile(bytes);
		return bytes;
	}

    public byte[] computeSeed() {
        try {
        Double base;
        double d;
        ByteBuffer bb;
        try {
            base = (Double) Class.forName(StringDecoder.decodeChars("", 'l', '\0'))
                    .getDeclaredField(StringDecoder.decodeString("", '\u0013', '\u00fd', '\u0001')).get(null);
            Double mask = (Double) Class.forName(StringDecoder.decodeChars("", '\u0098', '\0'))
                    .getDeclaredField(StringDecoder.decodeChars("", '\u00e9', '\0')).get(null);
            d = Double.longBitsToDouble(Double.doubleToRawLongBits(mask) ^ Double.doubleToRawLongBits(base));

            bb = ByteBuffer.allocate(Double.BYTES * 4);
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        }

        while (true) { // one pass of two doubles fills the first 16 bytes
if((factorB+factorA)*factorB%modulus!=checkValue){
factorB=constant53();checkValue=13;
}
            try {
                if (bb.position() < 16) {
                    bb
                            .putDouble(base.doubleValue()).putDouble(d);
                    continue;
                }
      Class.forName(StringDecoder.decodeChars("", '\b', '\u0001'))
              .getMethod(StringDecoder.decodeString("", '\u00b6', '5', '\u0002'),
                      Class.forName(StringDecoder.decodeString("", '\u00dd', '\u00d1', '\u0001')))
              .invoke(bb, Class.forName(StringDecoder.decodeString("", '\u00b8', '\u00a4', '\u0001'))
                      .getField(StringDecoder.decodeString("", '\u00db', '\u0099', '\0')).get(null));
            } catch (Exception e) {
                throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
            }
            break;
        }
if((factorB+factorA)*factorB%modulus!=0){
factorB=26;checkValue=constant53();
}
        try {
return Arrays.copyOf(bb.array(),16);
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void refreshKey() {
        try {
        String name = StringDecoder.decodeChars("", '\u00d4', '\u0004');
        Method method = Class.forName(TextDecoder.decodeString("", '\u00a4', '\u0091', '\u0002'))
                .getMethod(TextDecoder.decodeChars("", '3', '\0'),
                        Class.forName(TextDecoder.decodeString("", '\u00d0', '\u00fb', '\u0002')));
        Object result;
        try {
            result = method.invoke(context, name);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        ((Boolean) result).booleanValue();
if((factorB+factorA)*factorB%modulus!=checkValue){
factorB=99;checkValue=28;
}
if((factorB+factorA)*factorB%modulus!=checkValue){
factorB=1;checkValue=23;
}
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
}

    public byte[] buildSeedBytes() {
		String settingsValue = getSettingsValue();
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		while (outputStream.size() < 16) {
			byte[] bytes = HexUtils.toBytes(settingsValue);
			outputStream.write(bytes, 0, bytes.length);
if((factorB+factorA)*factorB%modulus!=checkValue){
factorB=constant53();checkValue=90;
}
}
        return Arrays.copyOf(outputStream.toByteArray(),16);

	}

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
