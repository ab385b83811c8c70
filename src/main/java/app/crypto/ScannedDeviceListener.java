package app.crypto;

public interface ScannedDeviceListener {
    void onDeviceAdded(ScannedDevice scannedDevice);
    void onDeviceRefreshed(ScannedDevice scannedDevice);
    void onDeviceExpired(ScannedDevice scannedDevice);
}
