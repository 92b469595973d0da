/*
 * Builds a set of hidden real paths and an optional shared-config folder once, at construction,
 * then answers every path question against them: whether a request string may become a path,
 * whether a path is visible, whether a name or relative path is code, and whether a subtree holds
 * something hidden. Comparisons run on real paths from real(), which resolves links through the
 * deepest existing ancestor, so targets not yet created are judged too. relative() keeps the
 * caller's spelling, while realRelative() follows links and lowercases, and the policy checks use
 * both. Fixed secret paths and masking are left to SecretFiles.
 */
package eu.mc.sync.logic.services.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The file manager's only way to a path.
 *
 * <p>Every dashboard request names its target as a string relative to the live server directory,
 * and reaches the disk through {@code resolve}. Everything path-shaped — traversal, symlink
 * escapes, hidden paths, code-file classification — is decided here.
 *
 * <p>The accepted risk is the classic check-then-use window between a {@code resolve} and the
 * later operation on the returned path.
 */
public final class FileSandbox {

    /**
     * Matched as lowercase suffixes of the bare name, so Plugin.JAR counts. Archives are not
     * listed because they count only inside plugins/, through isCodePath.
     */
    private static final String[] CODE_EXTENSIONS = {
            ".jar", ".class", ".sh", ".bash", ".bat", ".cmd", ".ps1", ".exe", ".dll", ".so",
            ".dylib", ".jnilib", ".command", ".py", ".jsa", ".sk", ".zs", ".js", ".mjs", ".cjs",
            ".dsc", ".groovy", ".kts", ".lua", ".mca", ".mcr", ".mcc" };

    /** Archive types that count as code inside plugins/. */
    private static final String[] ARCHIVE_EXTENSIONS = {
            ".zip", ".7z", ".rar", ".tar", ".gz", ".tgz", ".xz", ".bz2", ".zst" };

    /**
     * Matched only as the first path component, so mods/x.txt is code but config/mods/x.txt is not
     * by this rule.
     */
    private static final String[] CODE_FOLDERS = {
            "mods", "libraries", "versions", "bundler", "kubejs", "scripts" };

    /**
     * Matched only as exact top-level names, so plugins/server.properties is not code by this
     * rule.
     */
    private static final String[] CODE_FILES = {
            "server.properties", "ops.json", "fabric-server-launcher.properties", "spigot.yml",
            "bukkit.yml", "commands.yml", "permissions.yml", "purpur.yml", "pufferfish.yml" };

    /** Data directories of permission and scripting plugins, treated as code with their whole subtree. */
    private static final String[] PRIVILEGE_FOLDERS = {
            "plugins/luckperms", "config/luckperms", "plugins/permissionsex",
            "plugins/groupmanager", "plugins/skript/scripts", "plugins/denizen/scripts" };

    /** The web server configuration of the BlueMap plugin. */
    private static final String[] MAP_SERVER_FILES = {
            "plugins/bluemap/webserver.conf", "config/bluemap/webserver.conf" };

    /**
     * Absolute and normalized but with links unresolved. It anchors the spelled checks in resolve
     * and the output of relative().
     */
    private final Path root;
    /**
     * The root after following links. Every real-path comparison uses it, so a root that is itself
     * a link still contains its real files.
     */
    private final Path realRoot;
    /** The shared config folder when the data directory is {@code config} or {@code config/mc-sync}. */
    private final Path sharedConfig;
    /** Directories the client must not wander into, as real paths. */
    private final List<Path> hidden;

    /** @param root          the server directory
     *  @param dataDirectory this client's own data directory, sealed off from the file manager
     *  @param extra         the plugin's {@code files.hidden} entries, relative to the root */
    public FileSandbox(final File root, final File dataDirectory, final List<String> extra)
            throws IOException {
        this(root, dataDirectory, extra, Collections.emptyList());
    }

    /** Additionally hides a store directory, which may lie outside the root. */
    public FileSandbox(final File root, final File dataDirectory, final File store,
            final List<String> extra) throws IOException {
        this(root, dataDirectory, extra, store == null
                ? Collections.emptyList() : Collections.singletonList(store));
    }

    /** Hides the given files and directories. */
    public FileSandbox(final File root, final List<File> hiddenFiles) throws IOException {
        this(root, null, Collections.emptyList(), hiddenFiles);
    }

    private FileSandbox(final File root, final File dataDirectory, final List<String> extra,
            final List<File> outside) throws IOException {
        this.root = root.toPath().toAbsolutePath().normalize();
        // toRealPath needs the root to exist, so construction fails with IOException when it is
        // missing.
        this.realRoot = this.root.toRealPath();
        final List<Path> paths = new ArrayList<>();
        Path sharedConfig = null;
        if (dataDirectory != null) {
            final Path own = real(dataDirectory.toPath().toAbsolutePath().normalize());
            // A plain data directory is hidden whole. A data directory that is a shared config
            // folder stays visible; only its mc-sync entries hide.
            if ("config".equalsIgnoreCase(dataDirectory.getName())) {
                sharedConfig = own;
            } else {
                // Stored in real form, so the data directory stays hidden when reached through a
                // link.
                paths.add(own);
                // An mc-sync folder inside a config folder also hides its mc-sync siblings there.
                final File parent = dataDirectory.getAbsoluteFile().getParentFile();
                if ("mc-sync".equalsIgnoreCase(dataDirectory.getName()) && parent != null
                        && "config".equalsIgnoreCase(parent.getName())) {
                    // For example, a data directory config/mc-sync hides itself and, through the
                    // prefix rule in isHidden, any sibling such as config/mc-sync-old.
                    sharedConfig = real(parent.toPath().toAbsolutePath().normalize());
                }
            }
        }
        for (final String entry : extra) {
            if (entry != null && !entry.trim().isEmpty()) {
                // Blank entries are ignored, and backslashes act as separators. An entry that
                // normalizes outside the root still hides that real path.
                paths.add(real(this.root.resolve(entry.trim().replace('\\', '/'))
                        .normalize()));
            }
        }
        for (final File outsider : outside) {
            if (outsider != null) {
                // A relative outside path is made absolute from the working directory, not from
                // the root.
                paths.add(real(outsider.toPath().toAbsolutePath().normalize()));
            }
        }
        this.sharedConfig = sharedConfig;
        // Unmodifiable, so the list the checks read cannot change after construction.
        this.hidden = Collections.unmodifiableList(paths);
    }

    public Path root() {
        return this.root;
    }

    /**
     * Translates a dashboard-supplied relative path into a filesystem path, refusing anything that
     * escapes the root, anything that resolves outside it through a symbolic link, and anything
     * that resolves into a hidden directory.
     *
     * @throws FileAccessException with reason {@code forbidden} or {@code bad-request}
     */
    public Path resolve(final String requestPath) throws FileAccessException {
        // Leading slashes are tolerated and read as relative.
        String relative = requestPath == null ? "" : requestPath.replace('\\', '/').trim();
        // For example, \plugins\x becomes /plugins/x and then plugins/x, and //a becomes a.
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        // A drive prefix is refused only where colons mean drives; on POSIX they are ordinary
        // name characters.
        if (relative.indexOf(0) >= 0 || (File.separatorChar == '\\'
                && relative.contains(":"))) {
            // A NUL character is refused on every platform.
            throw new FileAccessException("forbidden", requestPath);
        }
        final Path candidate;
        try {
            // An empty request, or one of only slashes, names the root itself.
            candidate = relative.isEmpty() ? this.root
                    : this.root.resolve(relative).normalize();
        } catch (final InvalidPathException e) {
            throw new FileAccessException("bad-request", requestPath);
        }
        // Checked on the normalized spelling first: a/../../x normalizes outside the root and is
        // refused before any disk access.
        if (!candidate.startsWith(this.root)) {
            throw new FileAccessException("forbidden", requestPath);
        }
        final Path real = real(candidate);
        // The real form then catches a link inside the root that points elsewhere, and a hidden
        // target reached under another name.
        if (!real.startsWith(this.realRoot) || isHidden(real)) {
            throw new FileAccessException("forbidden", requestPath);
        }
        // The spelled candidate is returned rather than the real one, so later operations act on
        // the path as named and relative() reports that spelling.
        return candidate;
    }

    /** Whether a path really lies inside the root and outside every hidden path. */
    public boolean isVisible(final Path path) {
        // Applies the same test as the end of resolve to an existing Path, with no traversal check
        // needed because the real path is compared.
        final Path real = real(path);
        return real.startsWith(this.realRoot) && !isHidden(real);
    }

    /** The dashboard-facing form of a resolved path: relative to the root, slash-separated, empty for the root. */
    public String relative(final Path path) {
        // Relativizes against the spelled root, so a path spelled outside it yields a form with ..
        // components.
        final Path relative = this.root.relativize(path.toAbsolutePath().normalize());
        final String text = relative.toString().replace(File.separatorChar, '/');
        return text.equals(".") ? "" : text;
    }

    /** Classifies a bare file name as code. */
    public static boolean isCode(final String name) {
        // For example, Start.BAT lowercases to start.bat and matches .bat.
        final String lower = name.toLowerCase(Locale.ROOT);
        for (final String extension : CODE_EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Classifies a relative path as code by where it lives or by its exact name. Matching is
     * case-insensitive, so a folder spelled {@code Mods} counts too.
     */
    public static boolean isCodePath(final String relative) {
        String lower = relative.replace('\\', '/').toLowerCase(Locale.ROOT);
        // Leading slashes are tolerated like resolve() tolerates them.
        while (lower.startsWith("/")) {
            lower = lower.substring(1);
        }
        final String[] parts = lower.split("/");
        final String name = parts[parts.length - 1];
        for (final String folder : CODE_FOLDERS) {
            // Only the first component counts, so a top-level mods folder is code but a nested one
            // is not.
            if (parts[0].equals(folder)) {
                return true;
            }
        }
        for (final String part : parts) {
            // datapacks counts at any depth, for example world/datapacks/pack/data.json.
            if (part.equals("datapacks")) {
                return true;
            }
        }
        // Archives anywhere under plugins/.
        if (parts[0].equals("plugins")) {
            // For example, plugins/Backups/old.tar.gz counts, while a .zip at the top level does
            // not.
            for (final String extension : ARCHIVE_EXTENSIONS) {
                if (name.endsWith(extension)) {
                    return true;
                }
            }
        }
        // Launch argument files and Paper's configuration files.
        if (name.endsWith("_args.txt") || (name.startsWith("paper") && name.endsWith(".yml"))) {
            // Applies at any depth: jvm_args.txt and paper-global.yml both match.
            return true;
        }
        for (final String fixed : MAP_SERVER_FILES) {
            // Exact paths only, with no folder prefix.
            if (lower.equals(fixed)) {
                return true;
            }
        }
        for (final String folder : PRIVILEGE_FOLDERS) {
            // Folder-boundary only: a plugin named luckpermsBackup is its own plugin.
            if (lower.equals(folder) || lower.startsWith(folder + "/")) {
                return true;
            }
        }
        // Top-level files only.
        if (parts.length == 1) {
            for (final String fixed : CODE_FILES) {
                if (name.equals(fixed)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A name ending in a dot, space or tab, which Windows trims silently, so the file created is not
     * the one named; {@code .} and {@code ..} excepted.
     */
    public static boolean isAmbiguousName(final String name) {
        // For example, notes.txt. and a name ending in a space are ambiguous, while . and .. are
        // left to normalization.
        return !name.isEmpty() && (name.endsWith(".") || name.endsWith(" ") || name.endsWith("\t"))
                && !name.equals(".") && !name.equals("..");
    }

    /**
     * True when the path is the root, lies outside it, or holds a hidden or secret path at or
     * below it — such a path must not be deleted or moved.
     */
    public boolean holdsHidden(final Path path) {
        final Path real = real(path);
        // The root, and anything outside it, count as holding hidden content, so neither can be
        // removed or moved.
        if (!real.startsWith(this.realRoot) || real.equals(this.realRoot)) {
            return true;
        }
        // Reversed from isHidden: this asks whether the hidden entry lies at or below the path, so
        // removing config or config/mc-sync itself is refused.
        if (this.sharedConfig != null && this.sharedConfig.resolve("mc-sync").startsWith(real)) {
            return true;
        }
        for (final Path directory : this.hidden) {
            // For example, with a hidden directory at /srv/plugins/mc-sync, removing /srv/plugins
            // gives true because the hidden directory starts with it.
            if (directory.startsWith(real)) {
                return true;
            }
        }
        // The fixed secret paths count too.
        final String relative = relativeLower(real);
        for (final String hiddenPath : SecretFiles.fixedPaths()) {
            // Compared as strings with a slash boundary, so plug does not match a secret under
            // plugins/.
            if (hiddenPath.equals(relative) || hiddenPath.startsWith(relative + "/")) {
                return true;
            }
        }
        return false;
    }

    /** Whether the dashboard must see the masked copy of this file rather than its own content. */
    public boolean isMasked(final Path path) {
        final Path real = real(path);
        // Only paths inside the real root can be masked, judged by their lowercase real relative
        // path.
        return real.startsWith(this.realRoot)
                && SecretFiles.isMasked(relativeLower(real));
    }

    /**
     * The canonical relative path, lowercased, for policy tests. {@link #relative} reports what
     * the caller spelled, which a symbolic link can lead elsewhere.
     */
    String realRelative(final Path path) {
        // For example, a link named mylink pointing to mods makes relative() report mylink/x.jar,
        // while this gives mods/x.jar.
        return relativeLower(real(path));
    }

    private String relativeLower(final Path real) {
        // Works on real paths against realRoot, and lowercasing makes every policy test built on
        // it case-insensitive.
        final String relative = this.realRoot.relativize(real).toString()
                .replace(File.separatorChar, '/');
        return (relative.equals(".") ? "" : relative).toLowerCase(Locale.ROOT);
    }

    private boolean isHidden(final Path real) {
        // A prefix test, so anything at or below a hidden directory is hidden.
        for (final Path directory : this.hidden) {
            if (real.startsWith(directory)) {
                return true;
            }
        }
        // Entries starting with mc-sync inside a shared config folder; other entries stay visible.
        if (this.sharedConfig != null && real.startsWith(this.sharedConfig)
                && real.getNameCount() > this.sharedConfig.getNameCount()
                && real.getName(this.sharedConfig.getNameCount()).toString()
                        .toLowerCase(Locale.ROOT).startsWith("mc-sync")) {
            // For example, with sharedConfig at /srv/config, /srv/config/MC-Sync-old/x is hidden
            // but /srv/config/other/mc-sync is not, since only the first component below
            // sharedConfig is tested.
            return true;
        }
        // Secret-path rules need a relative form, so they apply only inside the root.
        if (!real.startsWith(this.realRoot)) {
            return false;
        }
        return SecretFiles.isHidden(relativeLower(real));
    }

    /**
     * Resolves symlinks through the deepest existing ancestor, so that paths which are about to be
     * created are resolved the way their components will behave once they exist.
     */
    static Path real(final Path path) {
        Path existing = path;
        final List<Path> missing = new ArrayList<>();
        // Walks up until an ancestor exists, adding missing names at the front so they are later
        // reapplied in order. NOFOLLOW_LINKS makes a dangling link count as existing, so
        // toRealPath below then fails for it.
        while (existing != null && !Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) {
            missing.add(0, existing.getFileName());
            existing = existing.getParent();
        }
        if (existing == null) {
            // When not even a root exists, the path comes back unchanged.
            return path;
        }
        Path real;
        try {
            // The filesystem-root fallback lies outside realRoot unless the server root is the
            // filesystem root, so resolve and isVisible refuse such paths.
            real = existing.toRealPath();
        } catch (final IOException e) {
            // An ancestor that exists but cannot be resolved, such as a broken symlink, falls back
            // to the filesystem root.
            return existing.getRoot() == null ? path : existing.getRoot();
        }
        for (final Path component : missing) {
            // Missing components are appended by name, and normalize afterwards folds any .. among
            // them.
            real = real.resolve(component.toString());
        }
        return real.normalize();
    }
}
