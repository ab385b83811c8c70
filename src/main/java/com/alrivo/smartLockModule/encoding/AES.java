/*
 * Wraps one javax.crypto Cipher and one AES SecretKeySpec so callers can encrypt and decrypt byte
 * arrays with a shared key. A constructor picks the transformation, then generateKey or setKey
 * must set AES_Key before encript or decript, because both re-initialise the same cif with that
 * key on every call.
 */
package com.alrivo.smartLockModule.encoding;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AES {

    public SecretKeySpec AES_Key;
    public Cipher cif;

    public AES(){

        try {
            // If getInstance throws, the exception is only printed and cif stays null; encript and
            // decript then report the resulting error as an IllegalStateException.
            cif = Cipher.getInstance(Padding.AES_ECB_NoPadding.name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AES(String padding){

        try {
            cif = Cipher.getInstance(padding);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public byte[] generateKey(){
        try {
            // Uses the KeyGenerator default key size; on failure the stored key is left unchanged
            // and an empty array is returned.
            KeyGenerator keygen = KeyGenerator.getInstance("AES");
            SecretKey aesKey = keygen.generateKey();
            byte[] key = aesKey.getEncoded();
            setKey(key);
            return key;
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    public void setKey(byte[] key){
        AES_Key = new SecretKeySpec(key, "AES");
    }

    public byte[] encript(byte[] PlainData){
        byte[] EncyptedData;
        try {
            // Initialising on each call lets the one Cipher alternate between encrypting and
            // decrypting; a missing key also ends here as IllegalStateException.
            cif.init(Cipher.ENCRYPT_MODE, AES_Key);
            EncyptedData = cif.doFinal(PlainData);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return EncyptedData;
    }

    public byte[] decript(byte[] EncyptedData){
        byte[] PlainData;
        try {
            cif.init(Cipher.DECRYPT_MODE, AES_Key);
            PlainData = cif.doFinal(EncyptedData);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return PlainData;
    }
}
