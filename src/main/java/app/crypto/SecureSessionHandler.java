package app.crypto;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

public interface SecureSessionHandler {

    SessionEstablishmentResult establishSession();

    void handleStatus(TagList tagList, StatusWord status);

    byte[] encryptData(byte[] data);

    void closeSession();

    byte[] decryptData(byte[] data);

    TagList buildCommand(ApduCommand command, byte[] data, Byte value);

    void setKeyPair(SymmetricKeyPair pair);

    byte[] deriveKey(byte[] seed, byte[] context);

    void loadKek(KekProtected kekProtected);

    byte[] protectKey(byte[] key);
}
