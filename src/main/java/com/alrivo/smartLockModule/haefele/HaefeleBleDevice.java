/*
 * Holds per-lock state for a Bluetooth LE authentication exchange: a device number read from the
 * Base64 advertised name, an auth version, a chain of CRC seeds and a session key. createAnswer
 * builds a 17-byte checksummed reply seeded with crcAuth1 and two fresh random session bytes.
 * buildSendKey then wraps a user key, signed with a CRC for auth version 2, and splits it into
 * numbered parts that callers read back through getKeydataBlk. The CRC seeds come from the
 * setters, and any seed left unset is 0.
 */
package com.alrivo.smartLockModule.haefele;

import android.bluetooth.BluetoothDevice;
import android.util.Base64;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;

class HaefeleBleDevice {

    private static final String TAG = HaefeleBleDevice.class.getSimpleName();

    private final BluetoothDevice bluetoothDevice;
    private final int deviceNumber;
    private int authVersion;
    private int crcAuth0;
    private int crcAuth1;
    private int crcAuth2;
    private int crcAuth3;
    private int crcAuth4;
    private ArrayList<byte[]> keydataBulk;

    private final byte[] sessionKey;


    public HaefeleBleDevice(BluetoothDevice bluetoothDevice){
        super();

        this.bluetoothDevice = bluetoothDevice;
        // The first two decoded name bytes form a big-endian number; bytes 0x12 0x34 give 4660,
        // which also seeds crcAuth0.
        this.deviceNumber = HaefeleUtils.unwrapDeviceNumber(Base64.decode(bluetoothDevice.getName().getBytes(), Base64.DEFAULT));
        this.crcAuth0 = getDeviceNumber();
        this.keydataBulk = new ArrayList<>();
        // Only indexes 0 and 1 are set by createAnswer; indexes 2 and 3 stay zero unless written
        // through the array that getSessionKey returns.
        this.sessionKey = new byte[4];
    }

    public byte[] createAnswer(){

        int value;
        byte[] answer = new byte[17];
        byte[] checkdata = new byte[15];

        // Each call draws new random bytes, replacing the session half sent in any earlier answer.
        sessionKey[0] = HaefeleUtils.intAsByte( new SecureRandom().nextInt(256) );
        sessionKey[1] = HaefeleUtils.intAsByte( new SecureRandom().nextInt(256) );

        checkdata[0] = 0x00;
        checkdata[1] = 0x01;
        checkdata[2] = 0x02;
        checkdata[3] = 0x00;
        checkdata[4] = 0x01;
        checkdata[5] = 0x00;
        checkdata[6] = HaefeleUtils.intAsByte(getAuthVersion());
        checkdata[7] = 0x01;
        checkdata[8] = 0x01;
        checkdata[9] = 0x01;
        checkdata[10] = 0x01;
        checkdata[11] = 0x01;
        checkdata[12] = 0x01;
        checkdata[13] = sessionKey[0];
        checkdata[14] = sessionKey[1];

        // calculateCRC16 starts at index 1, so checkdata[0] is not covered; the CRC goes low byte
        // at 15, high byte at 16.
        value = HaefeleUtils.calculateCRC16( getCrcAuth1(), checkdata, checkdata.length);
        answer[15] = HaefeleUtils.intAsByte(value & 0xFF);
        answer[16] = HaefeleUtils.intAsByte(value >> 8);

        // The data is copied after the CRC is placed, giving 15 data bytes followed by 2 CRC
        // bytes.
        System.arraycopy(checkdata, 0, answer, 0, 15);

        return answer;
    }

    public void buildSendKey(byte[] userkey){

        // Version 2 checks the layout 0x00, crcAuth2 low/high, 4 session bytes, crcAuth3 low/high,
        // user key. That CRC, seeded with crcAuth1, is kept as crcAuth4 and prefixed low/high to
        // the key, so a 16-byte key gives an 18-byte signature.
        if(getAuthVersion() == 2){
            int value;
            byte[] signature = new byte[userkey.length + 2];
            byte[] checkcode = new byte[userkey.length + 9];

            checkcode[0] = 0x00;
            checkcode[1] = HaefeleUtils.intAsByte(getCrcAuth2() & 0xFF);
            checkcode[2] = HaefeleUtils.intAsByte(getCrcAuth2() >> 8);
            for(int i = 0; i < 4; i++){
                checkcode[3+i] = sessionKey[i];
            }
            checkcode[7] = HaefeleUtils.intAsByte(getCrcAuth3() & 0xFF);
            checkcode[8] = HaefeleUtils.intAsByte(getCrcAuth3() >> 8);
            for(int i = 0; i < userkey.length; i++){
                checkcode[9+i] = userkey[i];
            }

            value = HaefeleUtils.calculateCRC16( getCrcAuth1(), checkcode, checkcode.length);
            this.crcAuth4 = value;
            Log.d(TAG, "CRC4: " + getCrcAuth4());

            signature[0] = HaefeleUtils.intAsByte(value & 0xFF);
            signature[1] = HaefeleUtils.intAsByte(value >> 8);
            for(int i = 0; i < userkey.length; i++){
                signature[2+i] = userkey[i];
            }

            Log.d(TAG, "sendKey: " + signature.length + " bytes");

            createKeyParts(signature);
        }else{
            // Other versions use 8 zero bytes, the user key, and one trailing zero byte, because
            // the length is key length plus 9; a 16-byte key gives 25 bytes.
            byte[] signature = new byte[userkey.length + 9];

            for(int i = 0; i < 8; i++){
                signature[i] = 0x00;
            }

            for(int i = 0; i < userkey.length; i++){
                signature[8 + i] = userkey[i];
            }

            createKeyParts(signature);
        }
    }

    /**
     * splits the key data into numbered parts of up to 16 bytes, added from the last part to the first
     */
    private void createKeyParts(byte[] keydata){
        int partialKeyNumber;
        byte[] keyPart;
        // A new list replaces any parts from an earlier call.
        keydataBulk = new ArrayList<>();

        // With 25 bytes, parts becomes 2 and rest is 9. Part 1 is added first as 10 bytes [0x01,
        // bytes 16..24], then part 0 as 17 bytes [0x00, bytes 0..15]. An empty input adds nothing.
        int parts = keydata.length / 16;
        int rest = keydata.length % 16;

        if(rest != 0)
            parts++;

        for (int i = parts -1; i >= 0; i--){
            if((i == parts -1) && (rest != 0)){
                keyPart = new byte[rest + 1];
                partialKeyNumber = i + 0x00;

                keyPart[0] = HaefeleUtils.intAsByte(partialKeyNumber);
                System.arraycopy(keydata, i*16, keyPart, 1, rest);

                keydataBulk.add(keyPart);

            }else{
                keyPart = new byte[17];
                partialKeyNumber = i + 0x00;

                keyPart[0] = HaefeleUtils.intAsByte(partialKeyNumber);
                System.arraycopy(keydata, i*16, keyPart, 1, 16);

                keydataBulk.add(keyPart);
            }
        }
    }

    public int getDeviceNumber(){
        return deviceNumber;
    }


    public BluetoothDevice getDevice(){
        return bluetoothDevice;
    }

    /**
     * get key part, pos 0 holds the last part
     */
    public byte[] getKeydataBlk(int pos){
        // Throws IndexOutOfBoundsException when pos is at or beyond getKeydataBlkSize, including
        // before any buildSendKey call.
        return keydataBulk.get(pos);
    }

    public int getKeydataBlkSize(){
        return keydataBulk.size();
    }

    public void setAuthVersion( int authversion ){
        this.authVersion = authversion;
    }

    public int getAuthVersion(){
        return authVersion;
    }

    public int getCrcAuth0() {
        return crcAuth0;
    }

    public void setCrcAuth0(int crcAuth0) {
        this.crcAuth0 = crcAuth0;
    }

    public int getCrcAuth1() {
        return crcAuth1;
    }

    public void setCrcAuth1(int crcAuth1) {
        this.crcAuth1 = crcAuth1;
    }

    public int getCrcAuth2() {
        return crcAuth2;
    }

    public void setCrcAuth2(int crcAuth2) {
        this.crcAuth2 = crcAuth2;
    }

    public int getCrcAuth3() {
        return crcAuth3;
    }

    public void setCrcAuth3(int crcAuth3) {
        this.crcAuth3 = crcAuth3;
    }

    public int getCrcAuth4() {
        return crcAuth4;
    }

    public void setCrcAuth4(int crcAuth4) {
        this.crcAuth4 = crcAuth4;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

}
