package eu.mc.sync.logic.services.command;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

/**
 * Test code only: a key pair made here, a FileSignatureCheck that trusts just that key (through
 * the package-private constructor), and file request frames signed with it the way the bot signs.
 */
public final class FileRequestSigning {

    private final KeyPair pair;
    private final String token;

    public FileRequestSigning(String token) throws GeneralSecurityException {
        this.pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        this.token = token;
    }

    public FileSignatureCheck check() {
        byte[] x509 = pair.getPublic().getEncoded();
        byte[] raw = Arrays.copyOfRange(x509, x509.length - 32, x509.length);
        return new FileSignatureCheck(Collections.singletonMap("test", raw), () -> token, BotClock.shared(),
                CommandNonceStore.inMemory());
    }

    /** The frame of a header (a JSON object with at least one field) and a body, signed for the request id. */
    public byte[] sign(String requestId, String header, byte[] body) throws GeneralSecurityException {
        byte[] unsigned = header.getBytes(StandardCharsets.UTF_8);
        long issued = System.currentTimeMillis() - 1000;
        long expires = issued + 60_000;
        String nonce = "n" + System.nanoTime();
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(pair.getPrivate());
        signer.update(FileSignatureCheck.payload("test", CommandSignatureCheck.server(token), requestId,
                FileSignatureCheck.sha256(unsigned, 0, unsigned.length), FileSignatureCheck.sha256(body, 0, body.length),
                issued, expires, nonce));
        byte[] signed = (header.substring(0, header.length() - 1) + ",\"sig\":{\"keyId\":\"test\",\"issuedAt\":"
                + issued + ",\"expiresAt\":" + expires + ",\"nonce\":\"" + nonce + "\",\"value\":\""
                + Base64.getEncoder().encodeToString(signer.sign()) + "\"}}").getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(4 + signed.length + body.length).putInt(signed.length).put(signed).put(body).array();
    }
}
