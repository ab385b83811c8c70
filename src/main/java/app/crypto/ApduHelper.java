package app.crypto;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class ApduHelper {
    
    private ApduHelper() {
    }
    
    private static final byte[] PREFIX_BYTES = HexUtils.toBytes(StringDecoder.decode("", 'Q', '\'', '\0'));
    
    private static final int RESPONSE_LENGTH_TAG = 0x84;
    private static final int FCI_TEMPLATE_TAG = 0x6F;
    
    /**
     * Checks whether the data is longer than the known prefix and starts with it
     * 
     * @param data the APDU
     * @return true if the data starts with the prefix
     */
    public static boolean hasPrefix(byte[] data) {
        return data.length > PREFIX_BYTES.length && Arrays.equals(PREFIX_BYTES, Arrays.copyOf(data, PREFIX_BYTES.length));
    }
    
    /**
     * Wraps data in an FCI template followed by the success status word
     * 
     * @param data the data to wrap
     * @return the wrapped response
     */
    public static ApduResult wrapResponse(byte[] data) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(FCI_TEMPLATE_TAG);
        stream.write(data.length + 2);
        stream.write(RESPONSE_LENGTH_TAG);
        stream.write(data.length);
        stream.write(data, 0, data.length);
        stream.write(StatusWord.NO_ERROR.toBytes(), 0, 2);
        return new ApduResult(stream.toByteArray());
    }
    
    /**
     * Checks whether the data is the Seos applet AID or starts with the known prefix
     * 
     * @param data the data from NFC reader
     * @return true if data is the Seos applet AID or starts with the prefix
     */
    public static boolean isSeosSelectCommand(byte[] data) {
        return Arrays.equals(SeosConstants.getSeosAppletAid(), data) || hasPrefix(data);
    }
}
