/*
 * Fetches the libdatachannel-java binding, slf4j-api when the parent loader lacks it, and the
 * native jar for this os/arch, each checked against a pinned SHA-256 and kept in the cache
 * directory. It then unpacks the native library into a new run folder and loads the binding in its
 * own URLClassLoader. load is the entry point: it allows one attempt at a time under LOCK and
 * records the outcome in loaded or failure, and unsupportedReason reports that failure afterwards.
 * fetch tries the MAVEN bases in order, and deleteOldRuns removes the run folders left by earlier
 * processes.
 */
package eu.mc.sync.logic.services.files.rtc;

import eu.mc.sync.rest.util.Downloads;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads and loads the WebRTC engine: version-pinned, SHA-256-checked
 * artifacts from Maven, loaded into an isolated classloader. A failed attempt
 * is remembered and reported on every later call. Each run unpacks its native
 * library into its own run-xxx folder in the cache directory.
 */
public final class WebRtcLibrary {

    /**
     * Every libdatachannel-java path is built from VERSION, so the API jar and the native jar
     * always come from the same release.
     */
    static final String VERSION = "0.24.1.1";
    /**
     * Bases are tried in this order, and each is joined directly to an artifact path, which is why
     * each ends with a slash.
     */
    static final String[] MAVEN = {"https://repo1.maven.org/maven2/",
            "https://maven-central.storage-download.googleapis.com/maven2/"};
    /**
     * Set to the unpacked library's absolute path before the binding's entry class is initialised.
     */
    static final String NATIVE_PATH_PROPERTY = "libdatachannel.native.datachannel-java.path";

    /** One Maven artifact: its repository path and checksum. */
    static final class Artifact {
        /**
         * path is relative to a mirror base; sha256 is the hex digest the downloaded file must
         * match.
         */
        final String path, sha256;

        Artifact(String path, String sha256) {
            this.path = path;
            this.sha256 = sha256;
        }

        /**
         * Takes the text after the last slash as the cache file name; a path without a slash gives
         * the whole path, since lastIndexOf returns -1.
         */
        String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    /** The binding and its runtime dependency; the native jar depends on the platform. */
    static final Artifact API = new Artifact("tel/schich/libdatachannel-java/" + VERSION
            + "/libdatachannel-java-" + VERSION + ".jar",
            "87c734ba02d97362016a56f64433f0424f39344d53e38a991d85c035a6fd79c5");

    static final Artifact SLF4J = new Artifact("org/slf4j/slf4j-api/2.0.17/slf4j-api-2.0.17.jar",
            "7b751d952061954d5abfed7181c1f645d336091b679891591d63329c622eb832");

    /**
     * Passed as the byte limit, together with the checksum, on every fetch made through the
     * two-argument overload.
     */
    private static final long MAX_DOWNLOAD = 33554432L;

    /** Which native build ships for which os.name/os.arch, with its checksum,
     *  or null when there is none. */
    static Artifact nativeFor(String os, String arch) {
        String osName = os.toLowerCase(Locale.ROOT), archName = arch.toLowerCase(Locale.ROOT);
        boolean x64 = archName.equals("amd64") || archName.equals("x86_64");
        boolean arm64 = archName.equals("aarch64") || archName.equals("arm64");
        String classifier = null, sha256 = null;
        if (osName.contains("linux") && x64) { classifier = "x86_64";
            sha256 = "73cd5c268086c7c1ba333c743a89c40e87b028faabfe2352c766c70263009a07"; }
        else if (osName.contains("linux") && arm64) { classifier = "aarch64";
            sha256 = "c4688bfe1cda432c68a15565fb8b9559303eb3d682ad2b5456ec22826894f47a"; }
        else if (osName.contains("win") && x64) { classifier = "windows-x86_64";
            sha256 = "3473508d0e0824407e8d258bdf2a7ef805f95f096f4948ce80131e0654012e6b"; }
        else if (osName.contains("mac") && arm64) { classifier = "macos-arm64";
            sha256 = "6b85df9d67776c70e038b7c946bfbd51925cfd74c4772546754b5e6e194c6612"; }
        else if (osName.contains("mac") && x64) { classifier = "macos-x86_64";
            sha256 = "a0a0bbf1955ef68a91152cc107ea6ffbee9bb2ebb5284da66417cf5bf79b519e"; }
        // Any pair that matches none of the branches, such as a 32-bit arch, ends here with no
        // classifier.
        if (classifier == null) return null;
        return new Artifact("tel/schich/libdatachannel-java/" + VERSION
                + "/libdatachannel-java-" + VERSION + "-" + classifier + ".jar", sha256);
    }

    /**
     * LOCK serialises load attempts. loaded and failure are volatile, so the fast path in load and
     * unsupportedReason can read them without taking the lock.
     */
    private static final Object LOCK = new Object();
    private static volatile ClassLoader loaded;
    private static volatile String failure;

    private WebRtcLibrary() {
    }

    /**
     * Why WebRTC cannot be offered on this host, or null when it can be
     * attempted: "java" for a Java older than 11, "platform" for an os/arch
     * pair without a native build, or the reason an earlier load failed.
     */
    public static String unsupportedReason() {
        // The Java check comes first, so a host that fails both checks reports "java". A stored
        // failure is only returned once both static checks pass.
        if (javaFeatureVersion() < 11) return "java";
        if (nativeFor(System.getProperty("os.name", ""),
                System.getProperty("os.arch", "")) == null) return "platform";
        return failure;
    }

    /** 8 for "1.8", 11 for "11"; 8 when the version cannot be parsed. */
    static int javaFeatureVersion() {
        // "1.8" gives 8 through the "1." branch and "17" gives 17; a value such as "abc" falls to
        // the catch and gives 8.
        String version = System.getProperty("java.specification.version", "1.8");
        try {
            return version.startsWith("1.") ? Integer.parseInt(version.substring(2))
                    : Integer.parseInt(version);
        } catch (NumberFormatException unknown) {
            return 8;
        }
    }

    /**
     * The isolated classloader holding the binding, or an IOException with a short
     * reason. A failed attempt is not retried: later calls throw the same reason.
     */
    public static ClassLoader load(File cacheDir, ClassLoader parent) throws IOException {
        // Fast path: after a success, later calls return the same loader without locking.
        ClassLoader ready = loaded;
        if (ready != null) return ready;
        synchronized (LOCK) {
            // Read again under the lock, because another thread may have finished loading while
            // this one waited.
            if (loaded != null) return loaded;
            if (failure != null) throw new IOException(failure); // same host, same answer
            // These reasons are recomputed on each call rather than stored in failure. The check
            // also guarantees that loadUnchecked never sees a null native artifact.
            String unsupported = unsupportedReason();
            if (unsupported != null) throw new IOException(unsupported);
            try {
                loaded = loadUnchecked(cacheDir, parent);
                return loaded;
            } catch (IOException e) {
                failure = e.getMessage();
                throw e;
            } catch (LinkageError e) {
                failure = "native: " + e.getMessage();
                throw new IOException(failure, e);
            } catch (Exception e) {
                failure = e.getClass().getSimpleName() + ": " + e.getMessage();
                throw new IOException(failure, e);
            }
        }
    }

    private static ClassLoader loadUnchecked(File cacheDir, ClassLoader parent) throws Exception {
        // Not null here, because load has already checked unsupportedReason before calling this
        // method.
        Artifact natives = nativeFor(System.getProperty("os.name", ""),
                System.getProperty("os.arch", ""));
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs())
            throw new IOException("cannot create " + cacheDir.getName());

        List<URL> urls = new ArrayList<>();
        // The binding jar is always the first classpath entry of the new loader.
        urls.add(fetch(cacheDir, API).toURI().toURL());
        // slf4j-api may already be reachable through the parent classloader
        if (!has(parent, "org.slf4j.LoggerFactory"))
            urls.add(fetch(cacheDir, SLF4J).toURI().toURL());

        File nativeJar = fetch(cacheDir, natives);
        // Named after System.nanoTime in hex, so each load gets a folder that differs from those
        // of earlier runs.
        File runDir = new File(cacheDir, "run-" + Long.toHexString(System.nanoTime()));
        if (!runDir.mkdirs())
            throw new IOException("cannot create " + runDir.getName());
        // the unpacked native library and its folder go away on exit
        runDir.deleteOnExit();
        File nativeLib = extractNative(nativeJar, runDir);
        nativeLib.deleteOnExit();
        // leftovers from previous runs
        deleteOldRuns(cacheDir, runDir);

        // must be set before the binding loads its native library
        System.setProperty(NATIVE_PATH_PROPERTY, nativeLib.getAbsolutePath());
        // The loader delegates to parent first, so classes the parent can already supply are taken
        // from there.
        URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), parent);
        try {
            // The true flag runs the entry class's static initialisers, which is why the property
            // above must already be set. The static initialize() method is then invoked reflectively
            // on that class.
            Class<?> entry = Class.forName("tel.schich.libdatachannel.LibDataChannel", true, loader);
            entry.getMethod("initialize").invoke(null);
        } catch (Exception | LinkageError e) {
            try {
                loader.close();
            } catch (IOException closeFailure) {
                e.addSuppressed(closeFailure);
            }
            throw e;
        }
        return loader;
    }

    private static boolean has(ClassLoader loader, String name) {
        try {
            // Passing false probes for the class without running its static initialisers; a
            // LinkageError also counts as absent.
            Class.forName(name, false, loader);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** @return the artifact, now verified, in the cache directory. */
    static File fetch(File cacheDir, Artifact artifact) throws IOException {
        return fetch(cacheDir, artifact, new Downloads(Downloads.MAVEN_CENTRAL), MAVEN, MAX_DOWNLOAD);
    }

    static File fetch(File cacheDir, Artifact artifact, Downloads downloads,
            String[] mirrors, long maxBytes) throws IOException {
        // The cached file is reused when Downloads.matches accepts it against the same checksum
        // and limit, so an already verified jar skips the network.
        File target = new File(cacheDir, artifact.fileName());
        Downloads.Expected expected = Downloads.Expected.sha256(artifact.sha256, maxBytes);
        if (Downloads.matches(target, expected)) return target;
        List<String> chain = new ArrayList<>();
        // Builds one URL per mirror in MAVEN order, each the base followed by artifact.path.
        for (String base : mirrors) chain.add(base + artifact.path);
        downloads.download(chain, target, expected, null);
        return target;
    }

    private static File extractNative(File jar, File runDir) throws IOException {
        ZipInputStream zip = new ZipInputStream(new FileInputStream(jar));
        try {
            // Only the first non-directory entry under native/ is extracted: an entry "native/x"
            // is written to runDir/x and returned at once.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                if (entry.isDirectory() || !name.startsWith("native/")) continue;
                File target = new File(runDir, name.substring("native/".length()));
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[65536];
                    // read returns -1 at the end of the current entry, which ends the copy.
                    for (int n; (n = zip.read(buffer)) > 0; ) out.write(buffer, 0, n);
                } finally {
                    out.close();
                }
                return target;
            }
        } finally {
            zip.close();
        }
        // Reached only when no entry under native/ was found.
        throw new IOException("no native in " + jar.getName());
    }

    /** Deletes every run-xxx folder except the current one, with its files. */
    private static void deleteOldRuns(File cacheDir, File keep) {
        File[] entries = cacheDir.listFiles();
        // listFiles returns null when the directory cannot be listed, and then nothing is removed.
        if (entries == null) return;
        for (File entry : entries) {
            if (!entry.isDirectory() || !entry.getName().startsWith("run-") || entry.equals(keep))
                continue;
            // Only files one level inside a run folder are removed before the folder itself.
            File[] children = entry.listFiles();
            if (children != null)
                for (File child : children) delete(child);
            delete(entry);
        }
    }

    /** Deletes now, or on exit when the file cannot be deleted yet. */
    private static void delete(File file) {
        // When delete fails, the file is registered for removal at JVM exit instead.
        if (file.exists() && !file.delete()) file.deleteOnExit();
    }
}
