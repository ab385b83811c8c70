/*
 * Opens and drives one session with the Seos applet over a secure-element connection. reSelect
 * sends the selection and keeps its result, then, when the keyset has keys, runs two GENERAL
 * AUTHENTICATE steps that seed a secure-messaging handler. execute then sends each command in the
 * clear or wrapped and verified by that handler. The open flag and the handler are the shared
 * state: reSelect clears both before it starts and sets open only once selection and
 * authentication have succeeded.
 */
package com.assaabloy.seos.access;

import app.crypto.AuthTemplate;
import app.crypto.SecureChannelCrypto;
import app.crypto.SecureSessionHandler;
import app.crypto.SessionSeed;
import app.crypto.SessionStateFactory;
import app.crypto.TagEntry;
import app.crypto.TagList;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.auth.PrivacyKeyset;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.Arrays;

/**
 * A session of {@link SeosConnection}. Opening selects, then, with keys, runs mutual authentication (GENERAL
 * AUTHENTICATE 00 87: the applet's nonce, then the host's cryptogram answered by the applet's) whose nonces and key
 * parts seed secure messaging. Secured commands set CLA bits 0C and carry the tags of {@link TagList}.
 */
final class OpenSession implements Session {
    /**
     * Instruction byte of both authentication steps; P1 is 00 and P2 holds the key number.
     */
    private static final int INS_GENERAL_AUTHENTICATE = 0x87;
    /**
     * ORed into the command's class byte when it is sent under secure messaging, so 00 becomes 0C
     * and 80 becomes 8C.
     */
    private static final int CLA_SECURE_MESSAGING = 0x0C;

    private final SecureElementConnection connection;
    private SelectionResult selectionResult;
    private SecureSessionHandler secureMessaging;
    private boolean open;

    /**
     * Opening is the same work as reselecting, so a session object only exists once its first
     * selection has succeeded.
     */
    OpenSession(SecureElementConnection connection, SessionParameters parameters) throws SessionException {
        this.connection = connection;
        reSelect(parameters);
    }

    /**
     * Parameters and their keyset must be set, since the key number is read even when the keyset
     * holds no keys.
     */
    @Override
    public void reSelect(SessionParameters parameters) throws SessionException {
        // Cleared first, so a selection or authentication that throws leaves the session closed
        // and without the old secure-messaging state.
        open = false;
        secureMessaging = null;
        PrivacyKeyset keyset = parameters.privacyKeyset();
        ApduResult selected = transmit(parameters.selection().command(keyset.keyNumber()));
        // Only 9000 counts; any other status, including 61xx, stops the opening.
        if (!StatusWord.NO_ERROR.equals(selected.status())) {
            throw new SessionException("Selection failed: " + selected.status());
        }
        // Kept before authentication, which reads the encryption and hash algorithms from it.
        selectionResult = new SelectionResult(selected.getData());
        // A keyset without keys gives a session that sends plain commands; execute sees this
        // through the null handler.
        if (keyset.keys() != null) {
            try {
                secureMessaging = authenticate(keyset);
            } catch (SeosException e) {
                throw new SessionException("Authentication failed", e);
            }
        }
        open = true;
    }

    /**
     * Step one sends an empty challenge template and reads the applet's nonce from the answer.
     * Step two sends the host's cryptogram, built from the keys, both nonces and a fresh host key
     * part. The applet's answer is verified and decrypted, and the two nonces and the two key
     * parts become the seed of the session state.
     */
    private SecureSessionHandler authenticate(PrivacyKeyset keyset) throws SessionException {
        SymmetricKeyPair keys = keyset.keys();
        byte[] challengeRequest = new AuthTemplate(AuthTemplate.CHALLENGE_TAG, new byte[0]).toBytes();
        byte[] cardNonce = AuthTemplate.parse(authenticateStep(keyset, challengeRequest)).getValue(AuthTemplate.CHALLENGE_TAG);
        byte[] hostNonce = SecureChannelCrypto.createShortChallenge(false);
        byte[] hostKeyPart = SecureChannelCrypto.createChallenge(false);
        byte[] cryptogram = SecureChannelCrypto.buildCryptogram(keys, hostNonce, cardNonce, hostKeyPart).toBytes();
        byte[] answer = SecureChannelCrypto.verifyAndDecryptResponse(authenticateStep(keyset, cryptogram), keys, cardNonce, hostNonce);
        // The applet's key part is whatever follows the first two blocks of the decrypted answer.
        byte[] cardKeyPart = Arrays.copyOfRange(answer, 2 * SecureChannelCrypto.BLOCK_LENGTH, answer.length);
        return SessionStateFactory.create(selectionResult.encryptionAlgorithm(), selectionResult.hashAlgorithm(),
                new SessionSeed(hostNonce, cardNonce, hostKeyPart, cardKeyPart));
    }

    private byte[] authenticateStep(PrivacyKeyset keyset, byte[] template) throws SessionException {
        // Le of 256 is written as 00, so the applet may return any length up to 256 bytes.
        ApduResult result = transmit(new ApduCommand(0x00, INS_GENERAL_AUTHENTICATE, 0x00, keyset.keyNumber().value(), template, 256));
        if (!StatusWord.NO_ERROR.equals(result.status())) {
            throw new SessionException("Authentication refused: " + result.status());
        }
        return result.getData();
    }

    /**
     * I/O failures while opening become the checked SessionException; execute turns them into
     * SeosException instead.
     */
    private ApduResult transmit(ApduCommand command) throws SessionException {
        try {
            return connection.send(command);
        } catch (IOException e) {
            throw new SessionException("Secure element failed", e);
        }
    }

    @Override
    public <T> CommandResult<T> execute(Command<T> command) {
        // A session that was closed, or whose last reselection failed, refuses every command.
        if (!open) {
            throw new SeosException("Session is closed");
        }
        ApduCommand plain = command.apdu();
        try {
            if (secureMessaging == null) {
                ApduResult result = connection.send(plain);
                return result(command, result.status(), result.getData());
            }
            // Header alone, with no data and no Le, is what the handler wraps; the plain data is
            // passed to it apart.
            ApduCommand header = new ApduCommand(plain.getCla() | CLA_SECURE_MESSAGING, plain.getIns(), plain.getP1(), plain.getP2(), null, null);
            TagList tags = secureMessaging.wrapCommand(header, plain.getData(), null);
            // The wrapped tags become the new data field, with the same secured header and Le of
            // 256.
            ApduResult result = connection.send(new ApduCommand(header.getCla(), header.getIns(), header.getP1(), header.getP2(), tags.encode(), 256));
            StatusWord status = result.status();
            // An empty body cannot be verified, so the status is returned with no payload and the
            // handler's state is left untouched.
            if (result.getData().length == 0) {
                // the applet answers errors it meets before secure messaging in the clear
                return new CommandResult<>(status, null);
            }
            TagList responseTags = TagList.parse(result.getData());
            // Verification runs before any decryption, so a response that fails it is never
            // parsed.
            secureMessaging.verifyResponse(responseTags, status);
            TagEntry cryptogram = responseTags.get(TagList.TagType.CRYPTOGRAM);
            // A response without a cryptogram tag gives the command an empty byte array to parse.
            return result(command, status, cryptogram == null ? new byte[0] : secureMessaging.decryptData(cryptogram.value()));
        } catch (IOException e) {
            throw new SeosException("Secure element failed", e);
        }
    }

    /**
     * The command parses its data only on 9000; any other status, including 61xx, gives a null
     * payload with that status.
     */
    private static <T> CommandResult<T> result(Command<T> command, StatusWord status, byte[] data) {
        return new CommandResult<>(status, StatusWord.NO_ERROR.equals(status) ? command.parseResponse(data) : null);
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() {
        // The handler is reset but kept; only a later reSelect replaces it, and until then open
        // stays false.
        if (secureMessaging != null) {
            secureMessaging.reset();
        }
        open = false;
    }

    @Override
    public SelectionResult selectionResult() {
        return selectionResult;
    }
}
