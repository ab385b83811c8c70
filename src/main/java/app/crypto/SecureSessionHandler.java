/*
 * Declares the operations of a secure messaging session: setting the symmetric key pair, wrapping
 * and encrypting commands, verifying and decrypting responses, KEK protection and reset. Only the
 * contract is defined here, and the interface enforces no call order.
 */
package app.crypto;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

public interface SecureSessionHandler {

    SessionEstablishmentResult getSessionEstablishmentResult();

    void verifyResponse(TagList tagList, StatusWord status);

    byte[] encryptData(byte[] data);

    void reset();

    byte[] decryptData(byte[] data);

    /**
     * The boxed Byte may be passed as null.
     */
    TagList wrapCommand(ApduCommand command, byte[] data, Byte value);

    void setKeyPair(SymmetricKeyPair pair);

    byte[] encryptCommand(byte[] header, byte[] data);

    void protectWithKek(KekProtected kekProtected);

    byte[] encryptResponse(byte[] data);
}
