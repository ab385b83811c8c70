package app.crypto;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.assaabloy.mobilekeys.api.ble.util.GattErrors;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GattCallback extends BluetoothGattCallback {
    private static final Logger LOG = LoggerFactory.getLogger(GattCallback.class);

    private void checkStatus(int status, String tag) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Integer.valueOf(status);
            GattErrors.gattStatusToMessage(status);
            final String msg = new StringBuilder(StringDecoder.decodeChars("", '\u00be', '\u0001')).append(tag).append(StringDecoder.decodeString("", 'q', '\u00d8', '\u0002')).append(status).append(StringDecoder.decodeString("", '\u00da', '\u00d2', '\u0001')).append(GattErrors.gattStatusToMessage(status)).append(StringDecoder.decodeChars("", '\u00d2', '\u0005')).toString();
            throw new RecoverableException(msg, false);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        characteristic.toString();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        characteristic.toString();
        GattErrors.gattStatusToMessage(status);
        checkStatus(status, StringDecoder.decodeString("", '\u00fe', '\u001b', '\0'));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        HexUtils.toHex(characteristic.getValue());
        GattErrors.gattStatusToMessage(status);
        checkStatus(status, StringDecoder.decodeChars("", 'A', '\u0002'));
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        GattErrors.connectionStateToString(newState);
        GattErrors.gattConnectionStatusToMessage(status);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        descriptor.toString();
        GattErrors.gattStatusToMessage(status);
        checkStatus(status, StringDecoder.decodeChars("", '\n', '\u0005'));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        descriptor.toString();
        GattErrors.gattStatusToMessage(status);
        checkStatus(status, StringDecoder.decodeString("", '*', '\u000e', '\u0003'));
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Integer.valueOf(mtu);
        GattErrors.gattStatusToMessage(status);
        checkStatus(status, StringDecoder.decodeChars("", '%', '\u0001'));
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        Integer.valueOf(rssi);
        GattErrors.gattStatusToMessage(status);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        GattErrors.gattStatusToMessage(status);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        GattErrors.gattStatusToMessage(status);
        checkStatus(status, StringDecoder.decodeString("", '\u0087', '\u0088', '\u0003'));
    }
}
