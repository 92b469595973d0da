/*
 * Decides whether a file request may be answered. It reads the big-endian header length, decodes
 * the JSON header and finds its last "sig" object, which must match a strict pattern. It then
 * looks up the key, rebuilds the header bytes without the sig field, and hashes that header and
 * the body separately. These hashes go into a payload with the server identity, the request id,
 * the times and the nonce, and the payload is verified with Ed25519. Only a verified request
 * reaches this class's own replay window. Byte encoding, server identity and key-id display come
 * from CommandSignatureCheck.
 */
package eu.mc.sync.logic.services.command;

import eu.mc.sync.platform.PlatformAdapter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Refuses file requests that cannot be proven to come from the MC-Sync bot.
 * <p>
 * A request is answered when its signature verifies against a trusted public key and
 * it carries this server's identity, an unused nonce and a validity window that is
 * currently open. The signature covers the JSON header of the received frame without
 * its signature field, and the body.
 */
public final class FileSignatureCheck {

    /**
     * Separates file payloads from command payloads, so a signature made for one kind never
     * verifies as the other.
     */
    static final String DOMAIN = "mc-sync/files/v1";

    static final int REPLAY_CAPACITY = 50_000;

    /**
     * File nonces are kept in their own journal, apart from command nonces.
     */
    static final String FILE_NAME = "file-nonces.txt";

    private static final String MARK = "\"sig\":{";

    /**
     * The pattern requires sig to be the last member, with its fields in a fixed order and no
     * whitespace. The final "}}" closes both sig and the header. The pattern allows only ASCII
     * characters.
     */
    private static final Pattern SIGNATURE = Pattern.compile(
            "\"sig\":\\{\"keyId\":\"([A-Za-z0-9._-]{1,64})\","
                    + "\"issuedAt\":(-?[0-9]{1,19}),\"expiresAt\":(-?[0-9]{1,19}),"
                    + "\"nonce\":\"([A-Za-z0-9_-]{1,128})\","
                    + "\"value\":\"([A-Za-z0-9+/=]{1,128})\"\\}\\}");

    public static final String MISSING =
            "This server only accepts file requests signed by the MC-Sync bot, and this one is not"
            + " signed. The bot needs an update.";

    static final String INVALID = "The file request signature is invalid, or the request was"
            + " meant for another server.";

    static final String VALIDITY = "The file request signature has an impossible validity period.";

    static final String FUTURE = "The file request is dated in the future."
            + " Check this server's clock.";

    static final String EXPIRED = "The file request has expired. If this keeps happening,"
            + " check this server's clock.";

    static final String FUTURE_BY_BOT_TIME = "The file request is dated later than the bot's own time.";

    static final String EXPIRED_BY_BOT_TIME = "The file request took too long to reach this server"
            + " and has expired.";

    static final String REPLAYED = "This file request was delivered once already and is not"
            + " answered again.";

    static final String BUSY = "Too many signed file requests at once; try again in a few minutes.";

    private final Map<String, byte[]> keys;

    private final Supplier<String> token;

    private final ReplayWindow window;

    /** Trusts the embedded keys and writes the replay journal below the platform's storage directory. */
    public FileSignatureCheck(PlatformAdapter platform) {
        this(TrustedCommandKeys.embedded(), platform::getApiToken, BotClock.shared(),
                new CommandNonceStore(platform.storageDirectory(), FILE_NAME,
                        "signed file requests", platform::logSevere));
    }

    FileSignatureCheck(Map<String, byte[]> keys, Supplier<String> token, BotClock clock,
                       CommandNonceStore store) {
        this.keys = keys;
        this.token = token;
        this.window = new ReplayWindow(clock, store, REPLAY_CAPACITY);
    }

    /**
     * Returns {@code null} when the request may be answered, and the reason for
     * refusing it otherwise.
     *
     * @param frame a 4 byte big-endian header length, the JSON header and then the body
     */
    public String refusal(String requestId, byte[] frame) {
        // The first four bytes are read big-endian. For example, 00 00 01 02 gives a header length
        // of 258.
        int headerLength = (frame[0] & 0xFF) << 24 | (frame[1] & 0xFF) << 16
                | (frame[2] & 0xFF) << 8 | (frame[3] & 0xFF);
        String header = new String(frame, 4, headerLength, StandardCharsets.UTF_8);
        // When there is no match, the result is -1. A match at index 0 has no '{' or ',' in front
        // of it, so both cases count as unsigned.
        int start = header.lastIndexOf(MARK);
        if (start < 1) {
            return MISSING;
        }
        Matcher sig = SIGNATURE.matcher(header);
        // The region runs from the mark to the end of the header, so anything after the sig object
        // makes the request count as unsigned.
        if (!sig.region(start, header.length()).matches()) {
            return MISSING;
        }
        byte[] key = keys.get(sig.group(1));
        if (key == null) {
            return "The file request was signed with a key this plugin does not know ("
                    + CommandSignatureCheck.shown(sig.group(1)) + "). Update MC-Sync.";
        }
        // The tail from the mark matched an ASCII-only pattern, so its character count equals its
        // byte count and can be used as a byte offset into the frame.
        byte[] signedHeader = signedHeader(frame, headerLength,
                header.length() - start);
        String server = CommandSignatureCheck.server(token.get());
        if (signedHeader == null || server == null) {
            return INVALID;
        }
        final long issuedAt;
        final long expiresAt;
        final byte[] value;
        try {
            // A 19-digit value above Long.MAX_VALUE throws NumberFormatException. That exception,
            // like a Base64 error, is an IllegalArgumentException and becomes INVALID.
            issuedAt = Long.parseLong(sig.group(2), 10);
            expiresAt = Long.parseLong(sig.group(3), 10);
            value = Base64.getDecoder().decode(sig.group(5));
        } catch (IllegalArgumentException wrongSize) {
            return INVALID;
        }
        // The header and the body are signed through their SHA-256 hashes. The body is everything
        // after the header.
        byte[] payload = payload(sig.group(1), server, requestId,
                sha256(signedHeader, 0, signedHeader.length),
                sha256(frame, 4 + headerLength, frame.length - 4 - headerLength),
                issuedAt, expiresAt, sig.group(4));
        if (!Ed25519.verify(key, payload, value)) {
            return INVALID;
        }
        // The nonce is judged only after the signature holds, so a request that fails verification
        // never uses up a slot.
        return refusal(window.judge(sig.group(4), issuedAt, expiresAt));
    }

    private static String refusal(ReplayWindow.Verdict verdict) {
        switch (verdict) {
            case OK:
                return null;
            case VALIDITY:
                return VALIDITY;
            case FUTURE:
                return FUTURE;
            case EXPIRED:
                return EXPIRED;
            case FUTURE_BY_BOT_TIME:
                return FUTURE_BY_BOT_TIME;
            case EXPIRED_BY_BOT_TIME:
                return EXPIRED_BY_BOT_TIME;
            case REPLAYED:
                return REPLAYED;
            default:
                return BUSY;
        }
    }

    /**
     * Returns the header without its trailing {@code sig} field: the separator in front
     * of the field is dropped and the closing brace is put back. Returns {@code null}
     * when the field follows neither {@code '{'} nor {@code ','}.
     */
    static byte[] signedHeader(byte[] frame, int headerLength, int signatureLength) {
        // Here end is the frame index of the quote that opens "sig". For {"a":1,"sig":{…}}, the
        // comma is kept and overwritten with '}', which gives {"a":1}. For {"sig":{…}}, the quote
        // is overwritten with '}', which gives {}.
        int end = 4 + headerLength - signatureLength;
        byte before = frame[end - 1];
        if (before == ',') {
            end = end - 1;
        } else if (before != '{') {
            return null;
        }
        byte[] signed = Arrays.copyOfRange(frame, 4, end + 1);
        signed[signed.length - 1] = '}';
        return signed;
    }

    /** The bytes the bot signed. */
    static byte[] payload(String keyId, String server, String requestId, byte[] headerHash,
                          byte[] bodyHash, long issuedAt, long expiresAt, String nonce) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            CommandSignatureCheck.text(out, DOMAIN);
            CommandSignatureCheck.text(out, keyId);
            CommandSignatureCheck.text(out, server);
            CommandSignatureCheck.text(out, requestId);
            // Each hash is written with its length first, in the same way text() writes strings.
            out.writeInt(headerHash.length);
            out.write(headerHash);
            out.writeInt(bodyHash.length);
            out.write(bodyHash);
            out.writeLong(issuedAt);
            out.writeLong(expiresAt);
            CommandSignatureCheck.text(out, nonce);
            out.flush();
        } catch (IOException cannotHappen) {
            throw new IllegalStateException(cannotHappen);
        }
        return bytes.toByteArray();
    }

    static byte[] sha256(byte[] bytes, int offset, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Hashes only the given slice. An empty body has length 0 and gives the hash of empty
            // input.
            digest.update(bytes, offset, length);
            return digest.digest();
        } catch (NoSuchAlgorithmException cannotHappen) {
            throw new IllegalStateException(cannotHappen);
        }
    }
}
