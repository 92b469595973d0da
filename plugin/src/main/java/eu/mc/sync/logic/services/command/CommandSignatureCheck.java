/*
 * Decides whether a server command may run. It checks that every signature field is present, finds
 * the public key by its id, decodes the Base64 value and derives this server's identity from the
 * API token. It then rebuilds the exact bytes the bot signed and verifies them with Ed25519. Only
 * a command that passes all of this reaches the replay window, which owns the clock and the nonce
 * store and judges the nonce and the validity period. A command whose signature fails therefore
 * never uses up a nonce. The result is either null or a message that can be shown to the user.
 */
package eu.mc.sync.logic.services.command;

import eu.mc.sync.logic.model.rest.CommandSignatureTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;
import eu.mc.sync.platform.LogText;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Refuses commands that cannot be proven to come from the MC-Sync bot.
 * <p>
 * A command is accepted when its signature verifies against a trusted public
 * key and it carries this server's identity, an unused nonce and a validity
 * window that is currently open.
 */
public final class CommandSignatureCheck {

    static final long CLOCK_TOLERANCE_MILLIS = 120_000L;

    static final long MAX_LIFETIME_MILLIS = 600_000L;

    /**
     * Handed to the replay window as its capacity. An unrecognised verdict from the window becomes
     * BUSY in the mapping below.
     */
    static final int REPLAY_CAPACITY = 10_000;

    /**
     * Written first into every payload, so these bytes can never equal a payload built for another
     * purpose, such as the file domain "mc-sync/files/v1".
     */
    static final String DOMAIN = "mc-sync/command/v1";

    static final String MISSING = "This server only runs commands signed by the MC-Sync bot,"
            + " and this one is not signed.";

    static final String INVALID = "The command signature is invalid, or the command was meant"
            + " for another server.";

    static final String VALIDITY = "The command signature has an impossible validity period.";

    static final String FUTURE = "The command is dated in the future. Check this server's clock.";

    static final String EXPIRED = "The command has expired. If this keeps happening,"
            + " check this server's clock.";

    static final String FUTURE_BY_BOT_TIME = "The command is dated later than the bot's own time."
            + " Try again in a few minutes.";

    static final String EXPIRED_BY_BOT_TIME = "The command took too long to reach this server"
            + " and has expired. Send it again.";

    static final String REPLAYED = "This command was delivered once already and does not run again.";

    static final String BUSY = "Too many signed commands at once; try again in a few minutes.";

    private static final int KEY_ID_SHOWN = 32;

    /**
     * Maps a key id to the public key bytes handed to Ed25519.verify. A key id not in the map gets
     * its own refusal instead of INVALID.
     */
    private final Map<String, byte[]> keys;

    /**
     * Read on every check, so a changed API token changes the server identity that the next
     * payload binds to.
     */
    private final Supplier<String> token;

    private final ReplayWindow window;

    /** Trusts the embedded keys and writes the replay journal below the platform's storage directory. */
    public CommandSignatureCheck(PlatformAdapter platform) {
        // Uses the process-wide BotClock and a nonce journal on disk, so nonces outlive a restart.
        this(TrustedCommandKeys.embedded(), platform::getApiToken, BotClock.shared(),
                new CommandNonceStore(platform.storageDirectory(), platform::logSevere));
        // Passes the platform's severe logger to the shared clock.
        BotClock.shared().warnThrough(platform::logSevere);
    }

    CommandSignatureCheck(Map<String, byte[]> keys, Supplier<String> token, LongSupplier clock) {
        // Wraps a plain wall-clock supplier in a BotClock, with System::nanoTime as its second
        // source.
        this(keys, token, new BotClock(clock, System::nanoTime));
    }

    CommandSignatureCheck(Map<String, byte[]> keys, Supplier<String> token, BotClock clock) {
        // Nonces are kept only in memory here, so they are lost when the object is dropped.
        this(keys, token, clock, CommandNonceStore.inMemory());
    }

    CommandSignatureCheck(Map<String, byte[]> keys, Supplier<String> token, BotClock clock,
                          CommandNonceStore store) {
        this.keys = keys;
        this.token = token;
        // Each check owns its own window, so command nonces and file nonces are counted apart.
        this.window = new ReplayWindow(clock, store, REPLAY_CAPACITY);
    }

    /**
     * Returns {@code null} when {@code command} may run, and the reason for refusing
     * it otherwise.
     */
    public String refusal(ServerCommandTO command) {
        CommandSignatureTO signature = command.getSignature();
        if (signature == null) {
            return MISSING;
        }
        // A signature object that is present but incomplete counts as INVALID, not MISSING.
        if (signature.getKeyId() == null || signature.getIssuedAt() == null
                || signature.getExpiresAt() == null || signature.getNonce() == null
                || signature.getValue() == null) {
            return INVALID;
        }
        byte[] key = keys.get(signature.getKeyId());
        if (key == null) {
            // The key id comes from the request, so it is shortened and put on one line before it
            // goes into the message.
            return "The command was signed with a key this plugin does not know ("
                    + shown(signature.getKeyId()) + "). Update MC-Sync.";
        }
        final byte[] value;
        try {
            // Malformed Base64 throws IllegalArgumentException and is refused like a bad
            // signature.
            value = Base64.getDecoder().decode(signature.getValue());
        } catch (IllegalArgumentException wrongSize) {
            return INVALID;
        }
        // The identity is the hash of this server's own token, so a command signed for another
        // server fails verification below.
        String server = server(token.get());
        if (server == null) {
            return INVALID;
        }
        long issuedAt = signature.getIssuedAt();
        long expiresAt = signature.getExpiresAt();
        // The field order must match what the bot signed byte for byte. Reordering fields or
        // adding one makes every valid signature fail.
        byte[] payload = payload(signature.getKeyId(), server, command.getId(),
                command.getCommand(), command.getIssuedBy(), issuedAt, expiresAt,
                signature.getNonce());
        if (!Ed25519.verify(key, payload, value)) {
            return INVALID;
        }
        // The nonce and the times are judged only after the signature proves them authentic.
        return refusal(window.judge(signature.getNonce(), issuedAt, expiresAt));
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

    /** The bytes the bot signed. */
    static byte[] payload(String keyId, String server, String commandId, String command,
                          String issuedBy, long issuedAt, long expiresAt, String nonce) {
        // Every string has a length prefix, so "ab","c" and "a","bc" give different bytes. For
        // example, "ab" is written as 00 00 00 02 61 62.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            text(out, DOMAIN);
            text(out, keyId);
            text(out, server);
            text(out, commandId);
            text(out, command);
            text(out, issuedBy);
            out.writeLong(issuedAt);
            out.writeLong(expiresAt);
            text(out, nonce);
            out.flush();
        } catch (IOException cannotHappen) {
            // ByteArrayOutputStream does not throw IOException, so this only wraps an impossible
            // case.
            throw new IllegalStateException(cannotHappen);
        }
        return bytes.toByteArray();
    }

    /** Appends {@code value} with a 32 bit length. {@code null} has a length of {@code -1}. */
    static void text(DataOutputStream out, String value) throws IOException {
        if (value == null) {
            // The -1 keeps null apart from the empty string, which is written with length 0.
            out.writeInt(-1);
            return;
        }
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(utf8.length);
        out.write(utf8);
    }

    /** Lower case hex of the SHA-256 of the sent bearer token. */
    static String server(String token) {
        if (token == null) {
            return null;
        }
        // The token is treated as the value of a bearer header. Trailing whitespace is trimmed
        // off, so the token "abc " hashes the bytes of "abc".
        String header = ("Bearer " + token).trim();
        String sent = header.startsWith("Bearer ")
                ? header.substring("Bearer ".length()) : header;
        if (sent.isEmpty()) {
            return null;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(sent.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Each byte gives two hex digits, high nibble first. The & 0xF undoes sign
                // extension, so the byte 0xA5 gives "a5", and the 32-byte hash gives 64
                // characters.
                hex.append(Character.forDigit((b >> 4) & 0xF, 16))
                        .append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException cannotHappen) {
            throw new IllegalStateException(cannotHappen);
        }
    }

    /** A key id in a refusal is one line of at most {@code KEY_ID_SHOWN} characters plus an ellipsis. */
    static String shown(String keyId) {
        String line = LogText.oneLine(keyId);
        // A 40-character id is shown as its first 32 characters followed by "...".
        return line.length() <= KEY_ID_SHOWN ? line : line.substring(0, KEY_ID_SHOWN) + "...";
    }
}
