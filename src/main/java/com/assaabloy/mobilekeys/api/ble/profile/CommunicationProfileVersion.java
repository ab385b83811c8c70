package com.assaabloy.mobilekeys.api.ble.profile;

/**
 * Version of the protocol a reader speaks over BLE.
 */
public enum CommunicationProfileVersion {
    V0,
    V1,
    V1NA
}
