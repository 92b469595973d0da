/*
 * Keeps config.yml in step with the config.yml resource inside the plugin jar and saves API tokens
 * into it, with every writer holding FILE_LOCK. run first moves timelapse settings out of
 * mc-sync-files.properties, then merges in shipped settings the file lacks; when the move fails,
 * timelapse entries are held out of the merge. Every write follows one order: parse the current
 * text, build the new text, and reject it unless it parses and keepsEveryValue confirms no
 * existing value changed. Only then is an existing file backed up through FileConfig and the new
 * text written owner-only. A file that does not parse is never written; unreadable and yamlProblem
 * turn its parse error into a one-line message for the operator.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.config.ApiToken;
import eu.mc.sync.config.ConfigToken;
import eu.mc.sync.config.FileConfig;
import eu.mc.sync.config.TimelapseSettings;
import eu.mc.sync.config.TimelapseSettingsMove;
import eu.mc.sync.config.TokenSave;
import eu.mc.sync.config.YamlConfigUpdate;
import eu.mc.sync.logic.services.command.DenyDefaultsNotice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps {@code config.yml} complete and current on a Bukkit server: first the timelapse settings a
 * legacy {@code mc-sync-files.properties} still carries are moved in and the old file retired,
 * then default entries are added for any setting of the shipped file that the file lacks —
 * nothing that is already written is changed, and the previous file is kept as a backup. See
 * {@link YamlConfigUpdate}, {@link TimelapseSettingsMove} and {@link FileConfig}.
 */
final class BukkitConfigUpdate {

    private static final Pattern POSITION = Pattern.compile("line (\\d+), column \\d+");

    /**
     * One lock for every {@code config.yml} writer, so that one writer's read, merge and write
     * cannot interleave with another's.
     */
    static final Object FILE_LOCK = new Object();

    private BukkitConfigUpdate() {
    }

    /**
     * The complaint to show when {@code config.yml} does not read as YAML, naming the file and the
     * failing line; {@code null} when it reads, when there is no file, or when it cannot be read
     * from disk.
     */
    static String unreadable(final JavaPlugin plugin) {
        File file = new File(plugin.getDataFolder(), "config.yml");
        if (!file.isFile()) {
            return null;
        }
        try {
            // The bytes are decoded as UTF-8 and only a YAML parse problem produces a message; an
            // IO failure returns null, so nothing is shown then.
            String problem = yamlProblem(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            if (problem == null) {
                return null;
            }
            return file.getName() + " cannot be read (" + problem + "), so MC-Sync runs without its"
                    + " settings and API token, and /mcsync connect cannot save one."
                    + " Fix that line (often a comment missing its #) or delete " + file.getName() + " and restart.";
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** @return the parse failure in one line with its position, or {@code null} when it reads as YAML. */
    static String yamlProblem(final String text) {
        try {
            new YamlConfiguration().loadFromString(text);
            return null;
        } catch (final InvalidConfigurationException e) {
            String message = e.getMessage() == null ? "" : e.getMessage();
            int end = message.indexOf('\n');
            String what = (end < 0 ? message : message.substring(0, end)).trim();
            if (what.isEmpty()) {
                what = "not valid YAML";
            }
            Matcher position = POSITION.matcher(message);
            return position.find() ? "line " + position.group(1) + ": " + what : what;
        }
    }

    /**
     * Migrates {@code config.yml} against the shipped template, if present.
     *
     * @return {@code true} if the file was changed
     */
    static boolean run(final JavaPlugin plugin) {
        File file = new File(plugin.getDataFolder(), "config.yml");
        if (!file.isFile()) {
            // There is nothing on disk to migrate yet.
            return false;
        }
        try {
            String shipped = shipped(plugin);
            // A jar without a config.yml resource leaves the file as it is and reports no change.
            return shipped != null && run(plugin.getDataFolder(), shipped, plugin.getLogger());
        } catch (final IOException e) {
            plugin.getLogger().warning("Could not add missing settings to config.yml: " + e.getMessage());
            return false;
        }
    }

    /**
     * Folder-based worker behind {@link #run(JavaPlugin)}.
     */
    static boolean run(final File folder, final String shipped, final Logger log) {
        synchronized (FILE_LOCK) {
            File file = new File(folder, "config.yml");
            if (!file.isFile()) {
                return false;
            }
            // A null moved means the move failed. Passing moved != null keeps timelapse defaults
            // out of the merge; were they added, a later move would find those keys present and
            // keep the defaults over the old file's values.
            Boolean moved = moveTimelapseSettings(folder, log);
            // addMissing reads the file again, so it merges into whatever text the move just
            // wrote.
            boolean added = addMissing(file, shipped, moved != null, log);
            return added || Boolean.TRUE.equals(moved);
        }
    }

    /**
     * Moves the timelapse settings from {@code mc-sync-files.properties} into {@code config.yml},
     * retiring the old file, and reports what happened. Settings that {@code config.yml} already
     * has are kept as they are there.
     *
     * @return {@code true} when settings were written into {@code config.yml}, {@code false} when
     *         there was nothing to write, {@code null} when the move could not be done
     */
    static Boolean moveTimelapseSettings(final File folder, final Logger log) {
        File old = new File(folder, "mc-sync-files.properties");
        File file = new File(folder, "config.yml");
        TimelapseSettingsMove.Found found =
                TimelapseSettingsMove.find(old.toPath());
        // No legacy values, or no config.yml to put them in, counts as nothing to write and leaves
        // the old file alone.
        if (found.isEmpty() || !file.isFile()) {
            return Boolean.FALSE;
        }
        Consumer<String> info = log::info;
        Consumer<String> warn = log::warning;
        try {
            String current = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            YamlConfiguration before = new YamlConfiguration();
            try {
                before.loadFromString(current);
            } catch (InvalidConfigurationException e) {
                // A config.yml that does not parse cannot be checked, so the move fails without
                // retiring the old file, which stays for a later run.
                return null;
            }
            List<String> moved = new ArrayList<>();
            List<String> kept = new ArrayList<>();
            Map<String, String> missing = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : found.values().entrySet()) {
                // A key config.yml already has keeps its config.yml value and is only reported as
                // kept; the rest are collected in the old file's order for the merge.
                if (before.contains(entry.getKey())) {
                    kept.add(entry.getKey());
                    continue;
                }
                missing.put(entry.getKey(), entry.getValue());
                moved.add(entry.getKey());
            }
            String backup = null;
            if (!missing.isEmpty()) {
                YamlConfigUpdate.Result result = YamlConfigUpdate.merge(current,
                        TimelapseSettingsMove.yamlSection(missing), path -> before.contains(path));
                // All three checks must pass before writing: the merge added every missing key, no
                // earlier value changed, and each moved value reads back as YAML would read it.
                // Any failure leaves both files as they were.
                if (!result.added().containsAll(missing.keySet())
                        || !BukkitConfigUpdate.keepsEveryValue(before, result.text())
                        || !readsAs(result.text(), missing)) {
                    warn.accept("The timelapse settings in mc-sync-files.properties ("
                            + String.join(", ", missing.keySet())
                            + ") could not be moved into config.yml safely: its timelapse section is written in a"
                            + " form that cannot be changed line by line. Move them by hand; until then they keep"
                            + " their defaults.");
                    return null;
                }
                // The backup comes before the write, and its file name is carried into the report.
                backup = String.valueOf(FileConfig.keepBackup(file.toPath()).getFileName());
                FileConfig.writeOwnerOnly(file.toPath(), result.text().getBytes(StandardCharsets.UTF_8));
            }
            // This also runs when every key was kept, so the old file is retired with backup still
            // null even though config.yml was not written.
            TimelapseSettingsMove.retireAndReport(old.toPath(), found, moved, kept, "config.yml", backup, warn,
                    info);
            return !missing.isEmpty();
        } catch (final IOException e) {
            warn.accept("Could not move the timelapse settings from mc-sync-files.properties to config.yml: "
                    + e.getMessage() + ". mc-sync-files.properties stays as it is; the next start tries again.");
            return null;
        }
    }

    /**
     * @return {@code true} when {@code text} parses and every one of {@code values} reads back as
     *         YAML would read the moved value
     */
    static boolean readsAs(final String text, final Map<String, String> values) {
        // Values are compared as text: String.valueOf of what was parsed against what yamlReadsAs
        // gives for the moved text, so a value that parses as the integer 30 is compared as "30".
        // A missing key or text that does not parse fails.
        YamlConfiguration after = new YamlConfiguration();
        try {
            after.loadFromString(text);
        } catch (InvalidConfigurationException e) {
            return false;
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            Object is = after.get(entry.getKey());
            if (is == null || !TimelapseSettingsMove.yamlReadsAs(entry.getValue()).equals(String.valueOf(is))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The timelapse settings written in the YAML {@code file}, as text values keyed by their
     * setting path.
     */
    static Properties timelapseKeys(final File file) throws IOException {
        // Only keys listed by TimelapseSettings.keys are read, each stored as its String.valueOf
        // text; keys the file lacks are simply absent from the result.
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8));
        } catch (InvalidConfigurationException e) {
            // Reported as a read failure instead of guessed at.
            throw new IOException(e.getMessage(), e);
        }
        Properties keys = new Properties();
        for (String key : TimelapseSettings.keys()) {
            Object value = yaml.get(key);
            // A key written as a whole section holds no single value and is skipped.
            if (value != null && !(value instanceof ConfigurationSection)) {
                keys.setProperty(key, String.valueOf(value));
            }
        }
        return keys;
    }

    /**
     * Writes the merged text only if the merge added something and kept every existing value. Its
     * predicate is true for paths config.yml already holds and, when timelapse is false, for
     * timelapse and everything under it, which holds those back. Parse, safety and IO failures all
     * return false.
     */
    private static boolean addMissing(final File file,
                                      final String shipped,
                                      final boolean timelapse,
                                      final Logger log) {
        try {
            String current = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            YamlConfiguration before = new YamlConfiguration();
            try {
                before.loadFromString(current);
            } catch (InvalidConfigurationException e) {
                // unreadable() names the line for the operator; the file is left untouched here.
                return false;
            }
            // After a failed timelapse move the timelapse settings are not added either.
            YamlConfigUpdate.Result result = YamlConfigUpdate.merge(current, shipped, path ->
                    before.contains(path) || (!timelapse && (path.equals("timelapse") || path.startsWith("timelapse."))));
            // An unchanged merge means nothing was missing, so the file is not rewritten and no
            // backup is made.
            if (!result.changed()) {
                return false;
            }
            if (!BukkitConfigUpdate.keepsEveryValue(before, result.text())) {
                // Leave the file unchanged rather than risk altering a value it already has.
                log.warning("config.yml is missing settings (" + join(result) + "), but adding them could"
                        + " not be done safely. Add them by hand; the shipped file shows them with their defaults.");
                return false;
            }
            Path backup = FileConfig.keepBackup(file.toPath());
            FileConfig.writeOwnerOnly(file.toPath(), result.text().getBytes(StandardCharsets.UTF_8));
            log.info("Added missing settings to config.yml with their defaults: " + join(result)
                    + ". The previous file is " + backup.getFileName() + '.');
            // The notice uses commands.mode as it stood before the merge, together with the keys
            // just added; a null notice means there is nothing to warn about.
            String notice = DenyDefaultsNotice.afterUpdate(before.getString("commands.mode"),
                    result.added(), file.getName());
            if (notice != null) {
                log.warning(notice);
            }
            return true;
        } catch (final IOException e) {
            log.warning("Could not add missing settings to config.yml: " + e.getMessage());
            return false;
        }
    }

    /**
     * Saves an API token into {@code config.yml}, backing up an existing file first.
     */
    static TokenSave saveToken(final JavaPlugin plugin, final String token) {
        synchronized (FILE_LOCK) {
            return saveToken(plugin.getDataFolder(), token);
        }
    }

    private static TokenSave saveToken(final File folder, final String token) {
        File file = new File(folder, "config.yml");
        try {
            // A missing file counts as empty text, so the token goes into a new config.yml once
            // its folder exists.
            String current = file.isFile()
                    ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                    : "";
            YamlConfiguration before = new YamlConfiguration();
            try {
                before.loadFromString(current);
            } catch (InvalidConfigurationException e) {
                // A file that does not parse stays untouched.
                return TokenSave.failed(file.getName(), "it is not valid YAML, " + yamlProblem(current));
            }
            String updated = ConfigToken.inYaml(current, token);
            // The new text must read back with exactly this token and with every other value
            // unchanged; api.token is the one key allowed to differ.
            if (updated == null || !reads(updated, token)
                    || !BukkitConfigUpdate.keepsEveryValue(before, updated, "api.token")) {
                return TokenSave.failed(file.getName(), "its api section is written in a form that cannot be changed safely");
            }
            // Only an existing file is backed up; otherwise the folder is created so the write can
            // succeed.
            if (file.isFile()) {
                FileConfig.keepBackup(file.toPath());
            } else {
                Files.createDirectories(folder.toPath());
            }
            FileConfig.writeOwnerOnly(file.toPath(), updated.getBytes(StandardCharsets.UTF_8));
            // Whether a token was already configured before this save.
            return TokenSave.saved(file.getName(), ApiToken.isConfigured(before.getString("api.token", "")));
        } catch (final IOException e) {
            // The reason starts with the exception's simple class name, followed by its message.
            return TokenSave.failed(file.getName(), e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Confirms the new text parses and that api.token reads back as a string equal to the token.
     */
    private static boolean reads(final String text, final String token) {
        YamlConfiguration after = new YamlConfiguration();
        try {
            after.loadFromString(text);
        } catch (InvalidConfigurationException e) {
            return false;
        }
        return token.equals(after.getString("api.token"));
    }

    /**
     * @return {@code true} when {@code merged} still contains every non-section value of
     *         {@code before}, unchanged
     */
    static boolean keepsEveryValue(final YamlConfiguration before, final String merged) {
        return keepsEveryValue(before, merged, null);
    }

    /**
     * @param except a setting that {@code merged} is allowed to carry another value for
     * @return {@code true} when {@code merged} still contains every non-section value of
     *         {@code before}, unchanged
     */
    static boolean keepsEveryValue(final YamlConfiguration before, final String merged, final String except) {
        // Walks every nested key of before, skipping sections because their leaves are checked one
        // by one. Each value is compared with equals, so type counts: a port of 8080 that now
        // reads as the string "8080" fails. A key missing after the merge fails too, and so does
        // text that does not parse.
        YamlConfiguration after = new YamlConfiguration();
        try {
            after.loadFromString(merged);
        } catch (InvalidConfigurationException e) {
            return false;
        }
        for (String key : before.getKeys(true)) {
            if (before.isConfigurationSection(key) || key.equals(except)) {
                continue;
            }
            Object was = before.get(key);
            Object is = after.get(key);
            if (was == null ? is != null : !was.equals(is)) {
                return false;
            }
        }
        return true;
    }

    /** @return the template shipped with the plugin, not a file copied into the data folder. */
    private static String shipped(final JavaPlugin plugin) throws IOException {
        // getResource reads the jar's own copy, taken whole in 4096-byte chunks and decoded as
        // UTF-8; the stream is closed on every path.
        InputStream in = plugin.getResource("config.yml");
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * The added keys in the order the merge reports them, joined with ", "; empty when none were
     * added.
     */
    private static String join(final YamlConfigUpdate.Result result) {
        StringBuilder joined = new StringBuilder();
        for (String key : result.added()) {
            if (joined.length() > 0) {
                joined.append(", ");
            }
            joined.append(key);
        }
        return joined.toString();
    }
}
