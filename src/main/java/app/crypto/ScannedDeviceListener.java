package app.crypto;

public interface ScannedDeviceListener {
    void onDeviceAdded(ScannedDevice scannedDevice);
    void onDeviceRemoved(ScannedDevice scannedDevice);
    void onDeviceChanged(ScannedDevice scannedDevice);
}
