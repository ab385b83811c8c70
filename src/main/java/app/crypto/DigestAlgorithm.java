/*
 * Adapts Bouncy Castle digests to the byte-and-short hashing interface of its parent class. The
 * constructor picks SHA-1, SHA-256, RIPEMD-160 or MD5 from an algorithm id, and the other methods
 * forward to that digest. Callers feed data through hashUpdate and finish with hashFinal, whose
 * doFinal call also resets the digest for reuse.
 */
package app.crypto;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.GeneralDigest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;

public class DigestAlgorithm extends app.crypto.Digest {
    private byte algorithmId;
    private Digest digest;

    public DigestAlgorithm(byte digestAlgorithm) {
        this.algorithmId = digestAlgorithm;
        byte id = this.algorithmId;
        GeneralDigest digest;
        if (id == ALG_SHA1) {
            digest = new SHA1Digest();
        } else if (id == ALG_SHA256) {
            digest = new SHA256Digest();
        } else if (id == ALG_RIPEMD160) {
            digest = new RIPEMD160Digest();
        } else if (id == ALG_MD5) {
            digest = new MD5Digest();
        } else {
            // Any id outside the four known ones goes to CodeException.throwStatus with status 3,
            // and no digest is assigned.
            CodeException.throwStatus((short) 3);
            return;
        }
        this.digest = digest;
    }

    @Override
    public void resetDigest() {
        this.digest.reset();
    }

    @Override
    public byte getAlgorithmId() {
        return this.algorithmId;
    }

    @Override
    public byte getDigestSize() {
        // The byte cast holds for these four digests, whose largest output, SHA-256, is 32 bytes.
        return (byte) this.digest.getDigestSize();
    }

    @Override
    public short hashFinal(byte[] input, short inputOffset, short inputLength, byte[] output, short outputOffset) {
        this.digest.update(input, inputOffset, inputLength);
        return (short) this.digest.doFinal(output, outputOffset);
    }

    @Override
    public void hashUpdate(byte[] input, short inputOffset, short inputLength) {
        this.digest.update(input, inputOffset, inputLength);
    }
}
