package app.crypto;

import com.assaabloy.mobilekeys.api.ble.Device;

public final class DeviceAddressUtil {

    public static final String addressOf(Device device) {
        if (device != null) {
            String address = device.address();
            if (address != null) {
                return address;
            }
        }
        return StringDecoder.decodeChars("", 'E', '\u0001');
    }
}
