package eu.mc.sync.logic.services.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Only a signature made with the matching private key over the same bytes passes; junk gives false. */
class Ed25519Test {

    @Test
    void acceptsGoodAndRefusesBadSignatures() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] encoded = pair.getPublic().getEncoded();
        byte[] raw = Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
        byte[] payload = "mc-sync/command/v1 say hi".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(pair.getPrivate());
        signer.update(payload);
        byte[] signature = signer.sign();

        assertTrue(Ed25519.verify(raw, payload, signature));

        byte[] otherPayload = "mc-sync/command/v1 say ho".getBytes(StandardCharsets.UTF_8);
        assertFalse(Ed25519.verify(raw, otherPayload, signature));
        byte[] flipped = signature.clone();
        flipped[10] ^= 1;
        assertFalse(Ed25519.verify(raw, payload, flipped));
        byte[] otherKey = pair.getPublic().getEncoded();
        byte[] stranger = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic().getEncoded();
        assertFalse(Ed25519.verify(Arrays.copyOfRange(stranger, 12, 44), payload, signature));
        assertFalse(Ed25519.verify(raw, payload, Arrays.copyOf(signature, 63)));
        assertFalse(Ed25519.verify(Arrays.copyOf(raw, 31), payload, signature));
        assertFalse(Ed25519.verify(otherKey, payload, signature), "the X.509 form is not a raw key");
    }
}
