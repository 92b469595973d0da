/*
 * Stands in for the bot API's public TLS certificate: a self-signed one for api.bridge-relay.example
 * and localhost, made with the JDK's own keytool, and the truststore that lets the plugin's JVM
 * trust it.
 */
package standin.bot;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Creates, on first use, the stand-in's keystore and the matching truststore in one folder.
 *
 * <p>A JVM reads its default truststore once, when its first HTTPS connection is made. The
 * truststore must therefore exist before any HTTPS call in a JVM that both runs the stand-in and
 * calls it (a test run), which {@link BotStandIn#start} takes care of by calling this first.</p>
 */
final class Certificates {

    /** The password of the keystore, and of the truststore unless the JVM names another. */
    static final String PASSWORD = "changeit";

    /** The certificate's subject and names. */
    static final String HOST = "api.bridge-relay.example";

    private Certificates() {
    }

    /**
     * The folder to keep the certificates in when none is given: the system property
     * {@code standin.bot.dir}, else the folder of {@code javax.net.ssl.trustStore}, else
     * {@code bot-tls} in the working directory.
     */
    static Path defaultFolder() {
        String folder = System.getProperty("standin.bot.dir");
        if (folder != null && !folder.isBlank()) {
            return Paths.get(folder);
        }
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        if (trustStore != null && !trustStore.isBlank()) {
            Path parent = Paths.get(trustStore).toAbsolutePath().getParent();
            if (parent != null) {
                return parent;
            }
        }
        return Paths.get("bot-tls");
    }

    /**
     * The truststore file: exactly {@code javax.net.ssl.trustStore} when that is set, so the JVM
     * that calls the stand-in reads it, else {@code bot-truststore.p12} in the folder.
     */
    static Path trustStore(Path folder) {
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        return trustStore != null && !trustStore.isBlank()
                ? Paths.get(trustStore) : folder.resolve("bot-truststore.p12");
    }

    /**
     * Makes what is missing in the folder, then returns a server TLS context holding the key.
     * A new key pair always comes with a new truststore.
     */
    static SSLContext serverContext(Path folder) throws IOException {
        Path keys = folder.resolve("bot-keystore.p12");
        Path trust = trustStore(folder);
        Files.createDirectories(folder);
        if (!Files.exists(keys)) {
            keytool("-genkeypair", "-alias", "bot", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=" + HOST,
                    "-ext", "SAN=dns:" + HOST + ",dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", keys.toString(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD);
            Files.deleteIfExists(trust);
        }
        if (!Files.exists(trust)) {
            Path certificate = folder.resolve("bot-certificate.pem");
            keytool("-exportcert", "-rfc", "-alias", "bot", "-file", certificate.toString(),
                    "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", PASSWORD);
            Path parent = trust.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            String password = System.getProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            // Written without integrity check and encryption, so a JVM given only the
            // javax.net.ssl.trustStore path, and no password, can read the certificate.
            keytool("-J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE",
                    "-J-Dkeystore.pkcs12.macAlgorithm=NONE",
                    "-importcert", "-noprompt", "-alias", "bot", "-file", certificate.toString(),
                    "-storetype", "PKCS12", "-keystore", trust.toString(), "-storepass", password);
        }
        try (InputStream in = Files.newInputStream(keys)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, PASSWORD.toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(store, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot use the keystore " + keys + ": " + e, e);
        }
    }

    /** Runs the JDK's keytool and fails with its output when it does. */
    private static void keytool(String... arguments) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(Arrays.asList(arguments));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool " + arguments[0] + " failed: " + output.trim());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while keytool ran", e);
        }
    }
}
