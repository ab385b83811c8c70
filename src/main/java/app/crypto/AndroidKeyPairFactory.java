/*
 * Generates a key pair in a key store under a caller-chosen alias and returns only the encoded
 * public key. The single static method builds a generator spec from the alias and a 30-year
 * validity window, then generates the pair. The key store type, subject prefix, algorithm and
 * provider names all come from StringDecoder. The private key is never returned.
 */
package app.crypto;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Calendar;

import javax.security.auth.x500.X500Principal;

public class AndroidKeyPairFactory {
    public  static final String LABEL_CONSTANT =  StringDecoder.decodeChars("", (char) 0xd7, (char) 0x3);

    /**
     * Generate a new key pair entry under the given alias and return its encoded public key.
     */
    public static byte[] generateAndroidPublicKey(final Context context,
                                                  final String keyAlias
                                          ) throws NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException,
                                                   InvalidAlgorithmParameterException, IOException, CertificateException {


        KeyStore keyStore = KeyStore.getInstance(StringDecoder.decodeChars("", (char) 0xba, (char) 0x2));
        keyStore.load(null);
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The validity window runs from the current time to the same instant 30 calendar years
        // later.
        end.add(Calendar.YEAR, 30);
        // The subject is the decoded prefix followed directly by the alias. The serial number is
        // fixed at 1, so every alias gets the same serial.
        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(keyAlias)
                .setSubject(new X500Principal(new StringBuilder(StringDecoder.decodeString("", (char) 0xfa, (char) 0x6c, (char) 0x0)).append(keyAlias).toString()))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(StringDecoder.decodeString("", (char) 0x4, (char) 0xdf, (char) 0x1), StringDecoder.decodeString("", (char) 0xd2, (char) 0x31, (char) 0x1));
        // The generator must be initialized with the spec before generateKeyPair, or it has no
        // alias or subject to create the entry with.
        kpg.initialize(spec);
        KeyPair kp = kpg.generateKeyPair();

        return kp.getPublic().getEncoded();
    }
}
