/*
 * Verifies an Ed25519 signature (RFC 8032) with the JDK's own implementation. The raw 32-byte key
 * is wrapped into its X.509 form first, since that is what the JDK's key factory reads.
 */
package eu.mc.sync.logic.services.command;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Ed25519 signature verification for signed commands and file requests.
 */
final class Ed25519 {

    /** The fixed start of an Ed25519 public key in X.509 (SubjectPublicKeyInfo) encoding. */
    private static final byte[] X509_PREFIX = {
            0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00
    };

    private Ed25519() {
    }

    /**
     * True only when {@code signature} is a valid signature of {@code message} under the raw
     * 32-byte {@code publicKey32}. A key or signature of the wrong length, or one the JDK cannot
     * read, gives false rather than an exception.
     */
    static boolean verify(byte[] publicKey32, byte[] message, byte[] signature) {
        if (publicKey32 == null || publicKey32.length != 32 || message == null
                || signature == null || signature.length != 64) {
            return false;
        }
        byte[] encoded = new byte[X509_PREFIX.length + 32];
        System.arraycopy(X509_PREFIX, 0, encoded, 0, X509_PREFIX.length);
        System.arraycopy(publicKey32, 0, encoded, X509_PREFIX.length, 32);
        try {
            PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded));
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(message);
            return verifier.verify(signature);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }
}
