/*
 * Keeps the plugin's settings file as java.util.Properties. loadOrCreate either writes a commented
 * template with every default on first start, or reads the existing file and appends the settings
 * it lacks; the getters then read the in-memory Properties with their own fallbacks. Every rewrite
 * goes through keepBackup first, which copies the file to a timestamped .bak- sibling and prunes
 * to the newest few. Whole-file writes go through writeOwnerOnly, which follows symbolic links,
 * writes a temporary sibling and moves it into place. Touched files are tightened to owner
 * read/write where POSIX permissions exist, and file errors come back through callbacks or result
 * objects rather than exceptions.
 */
package eu.mc.sync.config;

import eu.mc.sync.logic.services.batch.QueueSettings;
import eu.mc.sync.logic.services.command.DenyDefaultsNotice;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

// Reads, writes and upgrades mc-sync/config.txt: Properties for the contents,
// NIO for the many-failure-mode file handling.
@SuppressWarnings("checkstyle:ExecutableStatementCount")
public final class FileConfig {

	private static final String TOKEN_KEY = "api.token";
	private static final String DEV_MODE_KEY = "dev.mode";
	private static final String UPDATE_MODE_KEY = "update.mode";
	private static final String COMMAND_MODE_KEY = "commands.mode";
	private static final String COMMAND_ALLOW_KEY = "commands.allow";
	private static final String COMMAND_DENY_KEY = "commands.deny";
	private static final String COMMAND_DENY_DEFAULTS_KEY = "commands.denyDefaults";
	private static final String CONSOLE_LIVE_KEY = "console.live";
	private static final String PLAYER_DATA_KEY = "data.players";
	private static final String PERFORMANCE_REPORT_KEY = "performance.report";
	private static final String ERROR_REPORT_KEY = "error.report";
	private static final String QUEUE_MAX_AGE_KEY = "queue.maxAgeMinutes";
	private static final String QUEUE_MAX_EVENTS_KEY = "queue.maxEvents";
	private static final String QUEUE_MAX_SIZE_KEY = "queue.maxSizeMb";
	private static final String TOKEN_PLACEHOLDER = "YOUR_API_TOKEN";

	/** A fresh install is told about new builds but never installs them. */
	private static final String UPDATE_MODE_DEFAULT = "notify";

	// Fail closed for fresh installs and existing configs that gain the key alike.
	private static final String COMMAND_MODE_DEFAULT = "whitelist";

	/** The settings a config file can contain, in the order they are written. */
	private static final String[][] SETTINGS = {
			{ TOKEN_KEY, TOKEN_PLACEHOLDER, null },
			{ DEV_MODE_KEY, "false", null },
			{ UPDATE_MODE_KEY, UPDATE_MODE_DEFAULT,
					"update.mode: notify (default) reports new builds in the log and in /mcsync status, off disables the check. Updates are never installed automatically -- replace the jar by hand." },
			{ COMMAND_MODE_KEY, COMMAND_MODE_DEFAULT,
					"commands.mode: commands the Discord bot may run. off, whitelist (default, only /whitelist), allow (whitelist plus commands.allow) or all." },
			{ COMMAND_ALLOW_KEY, "",
					"commands.allow: extra commands for commands.mode=allow, comma separated, e.g. say,kick" },
			{ COMMAND_DENY_KEY, "",
					"commands.deny: commands that never run from Discord, in any mode, comma separated, e.g. lp user * permission (recommended with commands.mode=all)" },
			{ COMMAND_DENY_DEFAULTS_KEY, "true",
					"commands.denyDefaults: with commands.mode=all, never run op, deop, stop, restart and reload from Discord (true/false, default true)." },
			{ CONSOLE_LIVE_KEY, "true",
					"console.live: let Discord admins view this console in the dashboard (true/false). Player IPs, login passwords and private messages are hidden." },
			{ PLAYER_DATA_KEY, "true",
					"data.players: let Discord read player inventories, ender chests and player files (true/false). commands.mode=off switches this off too." },
			{ PERFORMANCE_REPORT_KEY, "true",
					"performance.report: send TPS, memory, chunks, entities and uptime once a minute (true/false)." },
			{ ERROR_REPORT_KEY, "true",
					"error.report: send a report to the MC-Sync developers when MC-Sync itself fails -- no config, network or player data (true/false)." },
			{ QUEUE_MAX_AGE_KEY, String.valueOf(5),
					"queue.maxAgeMinutes: how long an event may wait for Discord before it is dropped (1-15, default 5)." },
			{ QUEUE_MAX_EVENTS_KEY, String.valueOf(10000),
					"queue.maxEvents: at most this many events wait, the oldest are dropped first (default 10000)." },
			{ QUEUE_MAX_SIZE_KEY, String.valueOf(10),
					"queue.maxSizeMb: at most this many MB of waiting events in mc-sync/queue/ (default 10)." }
	};

	/** At most this many copies of the file are kept beside it. */
	static final int KEPT_BACKUPS = 3;

	/**
	 * Every setting this template knows about: its own {@link #SETTINGS}, plus
	 * those of {@link TimelapseSettings}.
	 */
	static List<String[]> settings() {
		// A fresh list per call, so adding the timelapse rows never touches the static array;
		// those rows come after this class's own.
		final List<String[]> all = new ArrayList<>(Arrays.asList(SETTINGS));
		all.addAll(Arrays.asList(TimelapseSettings.SETTINGS));
		return all;
	}

	/**
	 * Holds the file's values after loading, plus any defaults added for missing keys. The getters
	 * read only from here, never from disk.
	 */
	private final Properties properties;

	private FileConfig(final Properties properties) {
		this.properties = properties;
	}

	/**
	 * Loads the config file, adding missing settings to an existing file and
	 * writing a fresh one with defaults on first start. File problems are
	 * reported through onError and default values are used instead.
	 */
	public static FileConfig loadOrCreate(final Path file, final Consumer<String> onError) {
		// Notices about automatic changes go to the same callback as errors.
		return loadOrCreate(file, onError, onError);
	}

	/**
	 * As {@link #loadOrCreate(Path, Consumer)}, with notices about changes this
	 * plugin made to the file on its own reported through onInfo.
	 */
	public static FileConfig loadOrCreate(final Path file, final Consumer<String> onError,
			final Consumer<String> onInfo) {
		final Properties properties = new Properties();
		try {
			if (Files.exists(file)) {
				// Tightened before reading, so a file left readable by others is tightened on
				// every start even when nothing is added.
				ownerOnly(file);
				// The text is decoded by readText and passed as a Reader. Properties.load from an
				// InputStream would assume ISO-8859-1 and garble UTF-8 values.
				properties.load(new StringReader(readText(file)));
				// Timelapse settings found here are handed over; the keys
				// returned are not added back as defaults below.
				final Set<String> pending = TimelapseSettingsMove.intoProperties(file, properties,
						onError, onInfo);
				// pending holds the keys of settings just handed over elsewhere. Passing them as
				// skip keeps addMissing from writing their defaults back into this file.
				addMissing(file, properties, onError, onInfo, pending);
			} else {
				Files.createDirectories(file.getParent());
				final StringBuilder header = new StringBuilder(
						"MC-Sync configuration. Set up a chat sync in Discord (bot: https://chatbridge.example/invite) or in the dashboard at https://chatbridge.example/dashboard and run the /mcsync connect command it shows -- or paste the token into api.token."
								+ System.lineSeparator()
								+ "While Discord cannot be reached, chat, joins and deaths wait in mc-sync/queue/ and survive a restart or crash; the limits are the queue.* settings below.");
				// Defaults go into properties before the write, so even if writing fails, the
				// returned config carries every default.
				for (final String[] setting : settings()) {
					properties.setProperty(setting[0], setting[1]);
					if (setting[2] != null)
						header.append(System.lineSeparator()).append(setting[2]);
				}
				// Timelapse settings found elsewhere are gathered before the
				// template is written and moved once it exists.
				final TimelapseSettingsMove.Found moved =
						TimelapseSettingsMove.beforeTemplate(file, properties);
				try (final BufferedWriter writer = Files.newBufferedWriter(file)) {
					// store writes each line of the header as a # comment line ahead of the
					// key=value lines.
					properties.store(writer, header.toString());
				}
				// Tightened only once the file exists, since ownerOnly skips a missing file.
				ownerOnly(file);
				TimelapseSettingsMove.afterTemplate(file, moved, onError, onInfo);
			}
		} catch (IOException e) {
			// Whatever was loaded before the failure stays in properties, and any key still absent
			// falls back to its getter's default.
			onError.accept("Could not read " + file + ": " + e.getMessage());
		}
		return new FileConfig(properties);
	}

	/**
	 * Appends the current defaults for settings that did not exist when the file
	 * was written, so an existing install notices new abilities (such as
	 * commands.mode) as readable text. A no-op when every setting is present.
	 */
	static List<String> addMissing(final Path file, final Properties properties,
			final Consumer<String> onError, final Consumer<String> onInfo) {
		// An empty skip set, so every missing setting is added.
		return addMissing(file, properties, onError, onInfo, Collections.emptySet());
	}

	/**
	 * As the four-argument form, but without the keys in {@code skip}: a setting
	 * whose value was just moved into another file must not be handed straight
	 * back as a default.
	 */
	static List<String> addMissing(final Path file, final Properties properties,
			final Consumer<String> onError, final Consumer<String> onInfo,
			final Set<String> skip) {
		final List<String> added = new ArrayList<>();
		final StringBuilder text = new StringBuilder();
		final String newline = System.lineSeparator();
		for (final String[] setting : settings()) {
			// A key counts as missing only when it is absent from the file entirely; a key present
			// with an empty value is left alone.
			if (!properties.containsKey(setting[0]) && !skip.contains(setting[0])) {
				added.add(setting[0]);
				if (setting[2] != null)
					text.append("# ").append(setting[2]).append(newline);
				text.append(setting[0]).append('=').append(setting[1]).append(newline);
			}
		}
		// When nothing is missing, the file is neither backed up nor touched.
		if (added.isEmpty())
			return added;
		try {
			// Back up the old content, tighten the file's rights, then append --
			// this preserves everything the user wrote.
			final Path backup = keepBackup(file);
			ownerOnly(file);
			final byte[] old = Files.readAllBytes(file);
			// Decides whether the old last line needs ending first: a file ending in neither
			// newline byte gets one extra line separator, and an empty file gets none. For a file
			// holding just a=1, the block begins with two separators, ending that line and leaving
			// a blank line before the marker comment.
			final boolean endsWithNewline = old.length > 0 && (old[old.length - 1] == '\n' || old[old.length - 1] == '\r');
			final String block = (endsWithNewline || old.length == 0 ? "" : newline)
					+ newline + "# Added by MC-Sync: settings that did not exist when this file was written." + newline
					+ text;
			// APPEND writes after the existing bytes, so the comments, order and formatting the
			// user wrote stay as they were.
			Files.write(file, block.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
			// Properties are updated only after the append succeeded, so memory never shows
			// defaults that the file lacks.
			for (final String[] setting : settings())
				if (added.contains(setting[0]))
					properties.setProperty(setting[0], setting[1]);
			onInfo.accept("Added missing settings to " + file.getFileName()
					+ " with their defaults: " + String.join(", ", added)
					+ ". The previous file is " + backup.getFileName() + '.');
			// An extra notice about the added settings, when there is one to give.
			final String updateNotice = DenyDefaultsNotice
					.afterUpdate(properties.getProperty(COMMAND_MODE_KEY), added,
							String.valueOf(file.getFileName()));
			if (updateNotice != null)
				onInfo.accept(updateNotice);
		} catch (IOException e) {
			onError.accept("Could not add missing settings to " + file + ": " + e.getMessage());
			// Cleared so the caller sees that no setting was added, which matches the unchanged
			// properties.
			added.clear();
		}
		return added;
	}


	/**
	 * Writes {@code token} into {@code file}, after keeping a backup of the
	 * previous file when there is one.
	 */
	public static TokenSave saveToken(final Path file, final String token) {
		final String name = String.valueOf(file.getFileName());
		try {
			// Stays empty for a new file, so ConfigToken builds content from nothing and hasToken
			// reports that no earlier token existed.
			String old = "";
			if (Files.exists(file)) {
				old = readText(file);
				keepBackup(file);
			} else if (file.getParent() != null) {
				Files.createDirectories(file.getParent());
			}
			// Written through writeOwnerOnly, so a symlinked config keeps its link and the written
			// file gets owner-only rights.
			writeOwnerOnly(file, ConfigToken.inProperties(old, token).getBytes(StandardCharsets.UTF_8));
			return TokenSave.saved(name, ConfigToken.hasToken(old));
		} catch (IOException e) {
			// Failures come back inside the TokenSave rather than as an exception, described by
			// the exception's simple class name and message.
			return TokenSave.failed(name, e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}


	/**
	 * Reads a text file as UTF-8. A file whose bytes are not valid UTF-8 is read
	 * as ISO-8859-1 instead of failing.
	 */
	static String readText(final Path file) throws IOException {
		final byte[] bytes = Files.readAllBytes(file);
		try {
			// REPORT makes invalid bytes throw instead of being silently replaced, and that is
			// what triggers the fallback below.
			return StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			// ISO-8859-1 maps every byte to one character, so this decode cannot fail. A file
			// saved in a single-byte encoding still loads, with its ASCII keys intact.
			return new String(bytes, StandardCharsets.ISO_8859_1);
		}
	}


	/**
	 * Tightens a file that already exists: owner read/write only (0600). The
	 * file holds a secret, so it must not be readable by other users.
	 *
	 * A no-op where POSIX permissions do not exist.
	 */
	public static void ownerOnly(final Path file) {
		try {
			// The file store is asked first, because setting POSIX permissions on a store without
			// that view throws UnsupportedOperationException.
			if (Files.exists(file)
					&& Files.getFileStore(file).supportsFileAttributeView(PosixFileAttributeView.class))
				Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
		} catch (IOException | UnsupportedOperationException | SecurityException e) {
			// Best-effort hardening: a filesystem that cannot express these perms,
			// or an OS denial, must never break saving or reading the file.
		}
	}


	/**
	 * Copies {@code file} alongside itself, for a write that rewrites it.
	 *
	 * At most {@value #KEPT_BACKUPS} copies are kept. The returned path is the
	 * copy this call made.
	 *
	 * @throws IOException if the copy itself fails; the write must not follow it.
	 *                     Pruning old copies never makes this fail.
	 */
	public static Path keepBackup(final Path file) throws IOException {
		// The name is picked before any writing. writeNew refuses an existing name, so an earlier
		// copy is never overwritten.
		final Path backup = backupOf(file);
		writeNew(backup, Files.readAllBytes(file));
		// Pruning runs after the new copy exists, so it counts among the kept ones; with
		// KEPT_BACKUPS at 3, a fourth copy removes the oldest.
		pruneBackups(file, KEPT_BACKUPS);
		return backup;
	}


	/**
	 * Writes {@code content} through the file a symbolic link points at, rather
	 * than replacing the link.
	 *
	 * The new content is written beside the link's target and then moved over
	 * it -- atomically where the filesystem allows. The temporary file is
	 * removed on every path out of this method.
	 */
	public static void writeOwnerOnly(final Path link, final byte[] content) throws IOException {
		// Writing to the resolved target rather than the link path is what leaves the link itself
		// in place after the move.
		final Path file = linkTarget(link);
		// The temporary file sits in the target's own directory, so the move is a rename within
		// one filesystem. The hex nanoTime suffix makes a clash with a leftover name unlikely, and
		// writeNew fails rather than reuse one.
		final Path temp = file.resolveSibling(file.getFileName() + ".tmp-"
				+ Long.toHexString(System.nanoTime()));
		writeNew(temp, content);
		try {
			try {
				// REPLACE_EXISTING lets the move overwrite the target; with ATOMIC_MOVE, readers
				// see either the whole old file or the whole new one.
				Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE,
						StandardCopyOption.REPLACE_EXISTING);
			} catch (AtomicMoveNotSupportedException e) {
				// A target the filesystem will not rename into atomically.
				Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			// After a successful move the temporary name no longer exists and this does nothing.
			// After a failed move it removes the written copy before the exception leaves.
			Files.deleteIfExists(temp);
		}
		// Applied to the target after the move, so the final file is tightened whichever way the
		// move went.
		ownerOnly(file);
	}


	/**
	 * The file a symbolic link ultimately points at. A plain file is itself.
	 * Each link's target is resolved against the directory of that link; more
	 * than 40 links in a chain is an error.
	 */
	public static Path linkTarget(final Path file) throws IOException {
		Path current = file;
		// Stops after 40 hops, so a cycle of links cannot loop forever.
		for (int hops = 0; hops < 40 && Files.isSymbolicLink(current); hops++) {
			final Path target = Files.readSymbolicLink(current);
			final Path parent = current.toAbsolutePath().getParent();
			// A relative target is resolved from the link's own directory, not the working
			// directory, while an absolute target is returned unchanged by resolve. For
			// /srv/cfg/config.txt pointing at ../shared/config.txt, the next path is
			// /srv/shared/config.txt, since normalize removes the .. lexically.
			current = parent == null ? target : parent.resolve(target).normalize();
		}
		// Still being a link after 40 hops means a cycle or an over-long chain. A target that does
		// not exist is not a link and is returned as it is.
		if (Files.isSymbolicLink(current))
			throw new IOException("Too many levels of symbolic links: " + file);
		return current;
	}


	/**
	 * Creates a file that must not already exist, with owner-only rights where
	 * the filesystem can say so. {@code Files.createFile} fails when the name is
	 * already taken.
	 */
	private static void writeNew(final Path file, final byte[] content) throws IOException {
		// Checked on the parent because the file does not exist yet; a path without a parent is
		// created with default rights.
		final boolean posix = file.getParent() != null
				&& Files.getFileStore(file.getParent()).supportsFileAttributeView(PosixFileAttributeView.class);
		if (posix)
			Files.createFile(file, PosixFilePermissions.asFileAttribute(
					PosixFilePermissions.fromString("rw-------")));
		else
			Files.createFile(file);
		// The file was just created empty, so this write fills a file that only this call has
		// touched.
		Files.write(file, content, StandardOpenOption.TRUNCATE_EXISTING);
	}


	/**
	 * Deletes all but the {@code keep} newest copies of {@code file} in its
	 * folder. Best-effort: a copy that cannot be deleted is left where it is.
	 */
	static void pruneBackups(final Path file, final int keep) {
		final Path folder = file.toAbsolutePath().getParent();
		if (folder == null)
			return;
		// Only names starting with the file's name plus .bak- count, matching what backupOf
		// produces; other files in the folder are never deleted.
		final String prefix = file.getFileName() + ".bak-";
		final List<Path> backups = new ArrayList<>();
		try (DirectoryStream<Path> children = Files.newDirectoryStream(folder)) {
			for (final Path child : children)
				if (child.getFileName().toString().startsWith(prefix) && Files.isRegularFile(child))
					backups.add(child);
		} catch (IOException | RuntimeException e) {
			// A folder that cannot be listed means no pruning at all, rather than a partial one.
			return;
		}
		// Oldest first, so the newest are the tail: by timestamp, then by the
		// copy number added to copies taken within the same second.
		final int from = prefix.length();
		// Stamps in yyyyMMdd-HHmmss form have a fixed width, so plain string comparison orders
		// them by time.
		Collections.sort(backups, new Comparator<Path>() {
			@Override
			public int compare(Path a, Path b) {
				final String x = a.getFileName().toString().substring(from);
				final String y = b.getFileName().toString().substring(from);
				final int byStamp = stampOf(x).compareTo(stampOf(y));
				return byStamp != 0 ? byStamp : Long.compare(copyOf(x), copyOf(y));
			}
		});
		// Deletes from the oldest end until keep remain. With five copies and keep 3, indices 0
		// and 1 go; with keep or fewer copies, the loop does not run.
		for (int i = 0; i < backups.size() - keep; i++) {
			try {
				Files.deleteIfExists(backups.get(i));
			} catch (IOException e) {
				// an undeletable copy is not an error worth a save reporting
			}
		}
	}


	/** The timestamp part of a backup suffix, with any copy number taken off. */
	static String stampOf(final String suffix) {
		// For yyyyMMdd-HHmmss, the last dash is the stamp's own and also its first, so the whole
		// suffix is the stamp. For yyyyMMdd-HHmmss-3, the last dash comes after the first and is
		// followed by digits, so the stamp is yyyyMMdd-HHmmss.
		final int dash = suffix.lastIndexOf('-');
		// Only a numeric part after the dash inside the timestamp is a copy number.
		return dash > 0 && isNumber(suffix.substring(dash + 1))
				&& suffix.indexOf('-') < dash
				? suffix.substring(0, dash) : suffix;
	}

	/** Which copy of its second a backup is: 1 for the first, and so on. */
	static long copyOf(final String suffix) {
		// A suffix with no copy number is the first copy of its second, which matches backupOf
		// starting its counter at 2.
		if (stampOf(suffix).length() == suffix.length())
			return 1;
		// stampOf has already ensured these are ASCII digits only, so parseLong meets no sign or
		// letter here.
		final String number = suffix.substring(suffix.lastIndexOf('-') + 1);
		// Past eighteen digits Long.parseLong could overflow.
		return number.length() > 18 ? Long.MAX_VALUE : Long.parseLong(number);
	}

	private static boolean isNumber(final String text) {
		// An empty part, as after a trailing dash, is not a copy number.
		if (text.isEmpty())
			return false;
		for (int i = 0; i < text.length(); i++)
			if (text.charAt(i) < '0' || text.charAt(i) > '9')
				return false;
		return true;
	}

	/**
	 * The copy {@link #keepBackup} would name next for {@code file} -- the
	 * timestamp form of it, with a counter when another copy already took that
	 * name.
	 */
	public static Path backupOf(final Path file) {
		// Locale.ROOT keeps the digits ASCII whatever the server's locale, so names sort and parse
		// the same everywhere. The stamp is to the second, in the JVM's default time zone.
		return backupOf(file, new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
				.format(new Date()));
	}

	/** As {@link #backupOf(Path)}, with the timestamp given. */
	static Path backupOf(final Path file, final String stamp) {
		Path backup = file.resolveSibling(file.getFileName() + ".bak-" + stamp);
		int n = 2;
		// Probes names until one is free: the plain stamp, then -2, -3 and so on, so a third copy
		// within one second is named with -3.
		while (Files.exists(backup)) {
			backup = file.resolveSibling(file.getFileName() + ".bak-" + stamp + "-" + n);
			n++;
		}
		return backup;
	}

	public String getApiToken() {
		// The file's token wins when it is configured; otherwise the environment variable is used;
		// otherwise the result is empty.
		return ApiToken.configuredOrEnvironment(properties.getProperty(TOKEN_KEY, ""));
	}

	public boolean isDevMode() {
		// Only the word true, in any case, turns dev mode on; anything else, including a missing
		// key, leaves it off.
		return Boolean.parseBoolean(properties.getProperty(DEV_MODE_KEY, "false"));
	}

	public String getUpdateMode() {
		// A blank value falls back to the default; any other text is returned as written, for
		// callers to interpret.
		final String mode = properties.getProperty(UPDATE_MODE_KEY, UPDATE_MODE_DEFAULT).trim();
		return mode.isEmpty() ? UPDATE_MODE_DEFAULT : mode;
	}

	public String getCommandMode() {
		final String mode = properties.getProperty(COMMAND_MODE_KEY, COMMAND_MODE_DEFAULT).trim();
		return mode.isEmpty() ? COMMAND_MODE_DEFAULT : mode;
	}

	public String getAllowedCommands() {
		return properties.getProperty(COMMAND_ALLOW_KEY, "").trim();
	}

	public String getDeniedCommands() {
		return properties.getProperty(COMMAND_DENY_KEY, "").trim();
	}

	public boolean isDenyDefaultsEnabled() {
		// Only the word false, ignoring case and surrounding spaces, disables this, so a missing
		// key or any other text leaves it on. The four flags below follow the same rule.
		return !"false".equalsIgnoreCase(properties.getProperty(COMMAND_DENY_DEFAULTS_KEY, "true").trim());
	}

	public boolean isLiveConsoleEnabled() {
		return !"false".equalsIgnoreCase(properties.getProperty(CONSOLE_LIVE_KEY, "true").trim());
	}

	public boolean isPlayerDataEnabled() {
		return !"false".equalsIgnoreCase(properties.getProperty(PLAYER_DATA_KEY, "true").trim());
	}

	public boolean isPerformanceReportEnabled() {
		return !"false".equalsIgnoreCase(properties.getProperty(PERFORMANCE_REPORT_KEY, "true").trim());
	}

	public boolean isErrorReportEnabled() {
		return !"false".equalsIgnoreCase(properties.getProperty(ERROR_REPORT_KEY, "true").trim());
	}

	public QueueSettings getQueueSettings() {
		// Raw strings are passed on, null where a key is absent; any range or default handling is
		// left to QueueSettings.parse.
		return QueueSettings.parse(
				properties.getProperty(QUEUE_MAX_AGE_KEY),
				properties.getProperty(QUEUE_MAX_EVENTS_KEY),
				properties.getProperty(QUEUE_MAX_SIZE_KEY));
	}

}
