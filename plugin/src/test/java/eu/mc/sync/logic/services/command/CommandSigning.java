package eu.mc.sync.logic.services.command;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.function.Supplier;

import eu.mc.sync.logic.model.rest.CommandSignatureTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;
import eu.mc.sync.logic.services.console.ConsoleWindow;
import eu.mc.sync.platform.PlatformAdapter;

/**
 * Test code only: a key pair made here, a CommandSignatureCheck that trusts just that key (through
 * the package-private constructor), a RemoteCommandService built with that check, and commands
 * signed with the key the way the bot signs them.
 */
public final class CommandSigning {

    private final KeyPair pair;
    private final String token;

    /** The token whose hash names the server the commands are signed for. */
    public CommandSigning(String token) throws GeneralSecurityException {
        this.pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        this.token = token;
    }

    /** Trusts only this key (id "test"), nonces kept in memory. */
    public CommandSignatureCheck check() {
        byte[] x509 = pair.getPublic().getEncoded();
        byte[] raw = Arrays.copyOfRange(x509, x509.length - 32, x509.length);
        return new CommandSignatureCheck(Collections.singletonMap("test", raw), () -> token, BotClock.shared(),
                CommandNonceStore.inMemory());
    }

    /** A command service like the plugin's, with {@link #check()} in place of the embedded keys. */
    public RemoteCommandService service(PlatformAdapter platform, CommandTransport transport, ConsoleWindow console,
                                        Supplier<CommandPolicy> policy) {
        return new RemoteCommandService(platform, transport, console, policy, check());
    }

    /** A command signed now, valid for a minute, with a fresh nonce. */
    public ServerCommandTO sign(String id, String command) throws GeneralSecurityException {
        long issued = System.currentTimeMillis() - 1000;
        return sign(id, command, issued, issued + 60_000, "n" + System.nanoTime());
    }

    public ServerCommandTO sign(String id, String command, long issuedAt, long expiresAt, String nonce)
            throws GeneralSecurityException {
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(pair.getPrivate());
        signer.update(CommandSignatureCheck.payload("test", CommandSignatureCheck.server(token), id, command,
                "tester", issuedAt, expiresAt, nonce));
        return new ServerCommandTO(id, command, "tester", new CommandSignatureTO("test", issuedAt, expiresAt, nonce,
                Base64.getEncoder().encodeToString(signer.sign())));
    }
}
