/*
 * Builds and caches a map from client resource paths (item models, item definitions, and item and
 * block textures under assets/, outside the minecraft namespace) to where each one lives: a mod
 * jar, a jar nested in one, or a file under kubejs/assets. The static of lists the jars and
 * fingerprints them, then returns the cached index, joins the build already running for that
 * fingerprint, or starts one on a background thread; finish stores its result under LOCK. Lookups
 * go through exists and read, or through a Reading that keeps zip handles and unpacked nested jars
 * open across many reads until it is closed. The first claim on a path wins: each jar in sorted
 * order with its nested jars right after it, then the kubejs files, and all of it stops at
 * MAX_ENTRIES.
 */
package eu.mc.sync.logic.services.inventory;

import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * The game resources the <b>installed mods</b> ship besides their recipes:
 * item models, item-definitions and block/item textures. Whatever makes a
 * mod item show its real icon instead of the missing texture.
 *
 * <p>The resources come from the mod jars in {@code mods} (including their
 * nested jars) and from {@code kubejs/assets}.</p>
 *
 * <p>Indexing a large modpack is the slow part: it walks every jar in
 * {@code mods} plus the {@code kubejs} folder to find the keys a client
 * can display. So the index is built once in the background, shared, and
 * cached as long as the mods do not change.</p>
 */
public final class ModAssets implements ModItemModels.Files {

	/** File count at which the indexing stops adding entries. */
	static final int MAX_ENTRIES = 300_000;

	/** A file larger than this is not read into memory. */
	static final int MAX_FILE_BYTES = 1024 * 1024;

	/** A wait callers can pass to {@link #of}. */
	public static final long WAIT_MILLIS = 3000L;

	/** How deep the kubejs assets folder is walked. */
	static final int MAX_DEPTH = 16;

	/** The nested jars are unpacked once and this much total; a pack whose mods
	 * nest a lot is re-read directly once it is over, instead of eating memory. */
	static final long NESTED_CACHE_BYTES = 16L * 1024 * 1024;

	/**
	 * Only jars under these prefixes are followed; the match is case sensitive, while the .jar
	 * suffix check is not.
	 */
	private static final String[] NESTED = {"META-INF/jars/", "META-INF/jarjar/"};

	/** How long a build that failed before is not retried for the same mods. */
	static final long RETRY_MILLIS = 5 * 60 * 1000L;

	/**
	 * Returned when there are no jars and no kubejs folder; it is never built, cached or counted
	 * in BUILDS.
	 */
	private static final ModAssets EMPTY = new ModAssets(Collections.<String, Source>emptyMap(), null);

	/**
	 * Guards the six static fields below; of, finish and reset change them only while holding it.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Fingerprint and result of the last successful build.
	 */
	private static String cachedFingerprint;
	private static ModAssets cached;
	/**
	 * The build currently running and the fingerprint it was started for.
	 */
	private static String pendingFingerprint;
	private static FutureTask<ModAssets> pending;
	/**
	 * Fingerprint and time of the last failed build, which hold off a rebuild for RETRY_MILLIS.
	 */
	private static String failedFingerprint;
	private static long failedAt;

	/** Run before each build; set by the tests to hold a build. */
	static volatile Runnable beforeBuildForTest;

	/** Builds started, read by the tests. */
	static final AtomicInteger BUILDS = new AtomicInteger();

	/**
	 * Filled once by build and never changed afterwards; every read looks a path up here first.
	 */
	private final Map<String, Source> index;
	/**
	 * May be null; each use checks it.
	 */
	private final PlatformAdapter log;
	/** Only the first read failure is logged. */
	private volatile boolean readFailureLogged;

	private ModAssets(Map<String, Source> index, PlatformAdapter log) {
		this.index = index;
		this.log = log;
	}

	/**
	 * The mod resources for the server's mods folder and kubejs assets folder,
	 * within a bounded wait. An unfinished or failed build yields null; a wait
	 * of zero or less only returns a build that is already done.
	 */
	public static ModAssets of(File serverDirectory, long waitMillis) {
		return of(serverDirectory, waitMillis, null);
	}

	/** As {@link #of}, but reports builds that failed and bad jars to the log. */
	public static ModAssets of(File serverDirectory, long waitMillis, PlatformAdapter log) {
		// A null server directory gives no folders, so jars returns an empty list and EMPTY is
		// returned.
		File mods = serverDirectory == null ? null : new File(serverDirectory, "mods");
		File kubejs = serverDirectory == null ? null : new File(serverDirectory, "kubejs/assets");
		List<File> jars = jars(mods);
		File assets = kubejs != null && kubejs.isDirectory() ? kubejs : null;
		if (jars.isEmpty() && assets == null) {
			return EMPTY;
		}
		// Computed outside the lock on every call, so a changed, added or removed jar is seen on
		// the next call and starts a new build.
		final String fingerprint = fingerprint(jars, kubejs);

		FutureTask<ModAssets> task;
		synchronized (LOCK) {
			if (cached != null && fingerprint.equals(cachedFingerprint)) {
				return cached;
			}
			// Join the running build for the same mods; a request for other
			// mods starts its own build.
			if (pending != null && fingerprint.equals(pendingFingerprint)) {
				task = pending;
			} else if (fingerprint.equals(failedFingerprint) && System.currentTimeMillis() - failedAt < RETRY_MILLIS) {
				// A failed build is not repeated for the same mods until the retry time passed.
				return null;
			} else {
				// The task captures this call's jar list and assets folder, so the build indexes
				// exactly what was fingerprinted.
				task = new FutureTask<ModAssets>(new Callable<ModAssets>() {
					@Override
					public ModAssets call() {
						BUILDS.incrementAndGet();
						Runnable hook = beforeBuildForTest;
						if (hook != null) {
							hook.run();
						}
						return build(jars, assets, log);
					}
				});
				// Set before the thread starts, so a second caller with the same fingerprint joins
				// this task; a caller with another fingerprint replaces it, and the older build's
				// finish then drops its result.
				pending = task;
				pendingFingerprint = fingerprint;
				DaemonThreads.factory("mod-assets").lowPriority().newThread(new Runnable() {
					@Override
					public void run() {
						// run stores the result or the exception in the future first, so the get
						// in finish never blocks.
						task.run();
						finish(task, fingerprint, log);
					}
				}).start();
			}
		}
		try {
			// With zero or less only a finished build is returned, so prepare usually gets null;
			// with WAIT_MILLIS a build still running after 3 seconds gives null but keeps going,
			// and a later call finds it cached.
			return waitMillis <= 0 ? (task.isDone() ? task.get() : null) : task.get(waitMillis, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			return null;
		} catch (InterruptedException e) {
			// Restores the interrupt flag that get cleared.
			Thread.currentThread().interrupt();
			return null;
		} catch (ExecutionException e) {
			// The build threw; finish records and logs the failure, so the caller only sees null.
			return null;
		} catch (CancellationException e) {
			return null;
		}
	}

	/**
	 * Starts building the index in the background without waiting for it.
	 */
	public static void prepare(File serverDirectory, PlatformAdapter log) {
		of(serverDirectory, 0L, log);
	}

	private static void finish(FutureTask<ModAssets> task, String fingerprint, PlatformAdapter log) {
		Throwable failure = null;
		synchronized (LOCK) {
			// A build replaced by one for other mods, or cleared by reset, must not overwrite the
			// newer state.
			if (pending != task) {
				return;
			}
			pending = null;
			pendingFingerprint = null;
			try {
				// Clearing the failure lets an earlier failure for these mods no longer block
				// them.
				cached = task.get();
				cachedFingerprint = fingerprint;
				failedFingerprint = null;
			} catch (InterruptedException e) {
				// Neither a result nor a failure is recorded, so the next call with this
				// fingerprint starts a fresh build.
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				failure = e.getCause() == null ? e : e.getCause();
				failedFingerprint = fingerprint;
				// A failure at time t makes calls up to t plus five minutes return null without
				// building; a different fingerprint builds at once.
				failedAt = System.currentTimeMillis();
			}
		}
		// Logged outside the lock so the lock is not held during logging.
		if (failure != null && log != null) {
			log.logWarning("Could not index the client resources of the mods (" + failure
					+ "); mod item icons are left out. Retried in " + (RETRY_MILLIS / 60000) + " minutes or when the mods change.");
		}
	}

	/** Clears the cache, the running build and the test hooks. */
	static void reset() {
		// A build still running is not stopped; its finish later finds pending changed and
		// discards the result.
		synchronized (LOCK) {
			cached = null;
			cachedFingerprint = null;
			pending = null;
			pendingFingerprint = null;
			failedFingerprint = null;
			failedAt = 0L;
			beforeBuildForTest = null;
			BUILDS.set(0);
		}
	}

	static ModAssets build(List<File> jars, File assets) {
		return build(jars, assets, null);
	}

	/**
	 * Jars are indexed in list order, so with the sorted list from jars the alphabetically first
	 * jar keeps a duplicated path.
	 */
	static ModAssets build(List<File> jars, File assets, PlatformAdapter log) {
		Map<String, Source> index = new HashMap<String, Source>();
		List<String> skipped = new ArrayList<String>();
		for (File jar : jars) {
			indexJar(jar, index, skipped);
		}
		if (assets != null && assets.isDirectory()) {
			indexDirectory(assets, "assets/", index, 0);
		}
		if (!skipped.isEmpty() && log != null) {
			log.logDebug("Skipped " + skipped.size() + " unreadable mod jar(s) while indexing item icons: " + skipped);
		}
		return new ModAssets(index, log);
	}

	/** Whether no mod resource was found. */
	public boolean isEmpty() {
		return index.isEmpty();
	}

	@Override
	public boolean exists(String path) {
		return index.containsKey(path);
	}

	@Override
	public byte[] read(String path) {
		// A fresh Reading per call reopens the jar, and unpacks a nested jar, on every read;
		// callers with many paths should use reading.
		Reading reading = reading();
		try {
			return reading.read(path);
		} finally {
			reading.close();
		}
	}

	/**
	 * Reads many resources with shared zip handles, so a nested jar is
	 * unpacked once and not on every lookup.
	 *
	 * <p>The zip handles are opened lazily and are only closed on
	 * {@link Reading#close()}. Do not share a reading between threads and
	 * always close it.</p>
	 */
	public Reading reading() {
		return new Reading();
	}

	/** See {@link #reading()}. */
	public final class Reading implements ModItemModels.Files, Closeable {

		/**
		 * One open handle per jar file for the life of this reading.
		 */
		private final Map<File, ZipFile> zips = new HashMap<File, ZipFile>();
		/**
		 * Keyed by the Source that indexJar creates once per nested jar, so all entries of one
		 * nested jar share one unpacked copy.
		 */
		private final Map<Source, Nested> nested = new HashMap<Source, Nested>();
		/**
		 * Bytes cached across all nested jars of this reading, kept at most NESTED_CACHE_BYTES.
		 */
		private long nestedBytes;
		private int jarOpens;
		private int nestedPasses;

		private Reading() {
		}

		@Override
		public boolean exists(String path) {
			return index.containsKey(path);
		}

		@Override
		public byte[] read(String path) {
			// An unknown path returns null without opening anything.
			Source source = index.get(path);
			if (source == null) {
				return null;
			}
			try {
				return read(source, path);
			} catch (IOException | RuntimeException e) {
				// The flag lives on the outer ModAssets, so only the first failure across all its
				// readings is logged.
				if (log != null && !readFailureLogged) {
					readFailureLogged = true;
					log.logDebug("Could not read " + path + " for a mod item icon: " + e);
				}
				return null;
			}
		}

		private byte[] read(Source source, String path) throws IOException {
			if (source.file != null) {
				return source.readFile();
			}
			ZipFile zip = zip(source.jar);
			if (source.nested == null) {
				// Direct jar entries are indexed under their own entry names, so the path is the
				// entry name.
				ZipEntry entry = zip.getEntry(path);
				if (entry == null) {
					return null;
				}
				InputStream in = zip.getInputStream(entry);
				try {
					return readAll(in);
				} finally {
					in.close();
				}
			}
			// A jar-in-jar is unpacked once per reading; entries that did not fit
			// under the memory cap are read again from the nested jar.
			Nested contents = nested.get(source);
			if (contents == null) {
				contents = unpack(zip, source.nested);
				nested.put(source, contents);
			}
			// A path stored with null bytes (too large) returns null; a complete unpack that lacks
			// the path returns null without another pass.
			if (contents.files.containsKey(path) || contents.complete) {
				return contents.files.get(path);
			}
			nestedPasses++;
			// Only entries dropped for the cap get here, and each such lookup streams the nested
			// jar again.
			return Source.find(zip, source.nested, path);
		}

		private Nested unpack(ZipFile zip, String name) throws IOException {
			Nested contents = new Nested();
			ZipEntry outer = zip.getEntry(name);
			if (outer == null) {
				return contents;
			}
			nestedPasses++;
			ZipInputStream in = new ZipInputStream(zip.getInputStream(outer));
			try {
				ZipEntry entry;
				while ((entry = in.getNextEntry()) != null) {
					String path = entry.getName();
					// The first copy of a duplicated name is kept, the same one indexNested
					// indexed.
					if (entry.isDirectory() || !wanted(path) || contents.files.containsKey(path)) {
						continue;
					}
					byte[] bytes = readAll(in);
					// An entry over MAX_FILE_BYTES reads as null, counts as zero bytes and is
					// stored as null.
					long size = bytes == null ? 0 : bytes.length;
					// With the cache 100 bytes under the cap, a 200-byte entry is dropped and
					// marks the unpack incomplete, while later entries under 100 bytes still fit.
					if (nestedBytes + size > NESTED_CACHE_BYTES) {
						contents.complete = false;
						continue;
					}
					nestedBytes += size;
					contents.files.put(path, bytes);
				}
			} finally {
				in.close();
			}
			return contents;
		}

		private ZipFile zip(File jar) throws IOException {
			ZipFile zip = zips.get(jar);
			if (zip == null) {
				// Opened on first use and reused until close.
				zip = new ZipFile(jar);
				jarOpens++;
				zips.put(jar, zip);
			}
			return zip;
		}

		/**
		 * Counters read by the tests.
		 */
		int jarOpens() {
			return jarOpens;
		}

		/** How often a nested jar was streamed through; the cache keeps this small. */
		int nestedPasses() {
			return nestedPasses;
		}

		@Override
		public void close() {
			// Clearing the maps lets a read after close reopen what it needs, which then has to be
			// closed again.
			for (ZipFile zip : zips.values()) {
				ModAssets.close(zip);
			}
			zips.clear();
			nested.clear();
			nestedBytes = 0;
		}
	}

	/**
	 * A nested jar once unpacked. Entries that did not fit the cache are read
	 * again per lookup instead of holding them decompressed.
	 */
	private static final class Nested {
		/**
		 * May hold null values for entries over MAX_FILE_BYTES.
		 */
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		/**
		 * Turns false once any entry is dropped for the cache cap, which sends misses back to the
		 * nested jar.
		 */
		boolean complete = true;
	}

	/** Indexes one mod jar, following jars-in-jars one level. */
	private static void indexJar(File jar, Map<String, Source> index, List<String> skipped) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(jar);
			// One Source shared by every direct entry of this jar.
			Source direct = new Source(jar, null, null);
			List<String> nested = new ArrayList<String>();
			Enumeration<? extends ZipEntry> entries = zip.entries();
			// The limit counts the whole index, so jars reached after it add nothing.
			while (entries.hasMoreElements() && index.size() < MAX_ENTRIES) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();
				// only jars-in-jars under the conventional folders are followed
				if (isNested(name)) {
					// Nested jars are collected and followed after the outer listing, so the outer
					// jar's own entries claim paths first.
					nested.add(name);
				} else if (!entry.isDirectory() && wanted(name) && !index.containsKey(name)) {
					index.put(name, direct);
				}
			}
			for (String name : nested) {
				try {
					ZipEntry entry = zip.getEntry(name);
					InputStream in = zip.getInputStream(entry);
					try {
						// One Source per nested jar, shared by its entries and used as the key of
						// the Reading cache.
						indexNested(new ZipInputStream(in), new Source(jar, name, null), index);
					} finally {
						in.close();
					}
				} catch (IOException | RuntimeException e) {
					// a broken nested jar must not cost the rest of the index
					skipped.add(jar.getName() + "!/" + name + " (" + e + ")");
				}
			}
		} catch (IOException | RuntimeException e) {
			// A jar that fails partway keeps the entries it already added.
			skipped.add(jar.getName() + " (" + e + ")");
		} finally {
			close(zip);
		}
	}

	private static void indexNested(ZipInputStream zip, Source source, Map<String, Source> index)
			throws IOException {
		ZipEntry entry;
		// Only one level: jars inside a nested jar are neither followed nor indexed.
		while ((entry = zip.getNextEntry()) != null && index.size() < MAX_ENTRIES) {
			String name = entry.getName();
			if (!entry.isDirectory() && wanted(name) && !index.containsKey(name)) {
				index.put(name, source);
			}
		}
	}

	private static void indexDirectory(File directory, String prefix, Map<String, Source> index, int depth) {
		// Depth starts at zero for kubejs/assets, so files up to 17 folders below it are indexed.
		if (depth > MAX_DEPTH) {
			return;
		}
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		// a stable order keeps the index the same between builds
		Arrays.sort(files);
		for (File file : files) {
			if (index.size() >= MAX_ENTRIES) {
				return;
			}
			// a link must not turn indexing into a walk through the whole disk
			if (Files.isSymbolicLink(file.toPath())) {
				continue;
			}
			// Keys start with assets/ and use the relative path, so they have the same form as jar
			// entry names.
			String name = prefix + file.getName();
			if (file.isDirectory()) {
				indexDirectory(file, name + "/", index, depth + 1);
			} else if (wanted(name) && !index.containsKey(name)) {
				index.put(name, new Source(null, null, file));
			}
		}
	}

	/**
	 * The resources a mod item can carry; the rest of a mod's assets
	 * (blockstates, atlases, sounds, lang) is not needed to draw an item.
	 */
	private static final String[] TEXTURE_FOLDERS = {"textures/item/", "textures/items/", "textures/block/", "textures/blocks/"};

	/**
	 * For example assets/foo/textures/item/gem.png gives rest textures/item/gem.png and is kept,
	 * while assets/foo/lang/en_us.json and anything under assets/minecraft/ are not.
	 */
	static boolean wanted(String name) {
		if (!name.startsWith("assets/") || name.startsWith("assets/minecraft/")) {
			return false;
		}
		if (!name.endsWith(".json") && !name.endsWith(".png")) {
			return false;
		}
		// the path below the namespace folder decides
		int slash = name.indexOf('/', "assets/".length());
		// A file directly under assets/, such as assets/foo.png, has no namespace folder and is
		// rejected.
		if (slash < 0) {
			return false;
		}
		String rest = name.substring(slash + 1);
		if (rest.startsWith("items/") || rest.startsWith("models/")) {
			return true;
		}
		for (String folder : TEXTURE_FOLDERS) {
			if (rest.startsWith(folder)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isNested(String name) {
		if (!name.toLowerCase(Locale.ROOT).endsWith(".jar")) {
			return false;
		}
		for (String prefix : NESTED) {
			if (name.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/** All mod jars in the folder, sorted. */
	static List<File> jars(File modsDirectory) {
		if (modsDirectory == null || !modsDirectory.isDirectory()) {
			return Collections.emptyList();
		}
		File[] files = modsDirectory.listFiles();
		if (files == null) {
			return Collections.emptyList();
		}
		List<File> jars = new ArrayList<File>();
		for (File file : files) {
			// Only plain files with a .jar suffix in any case; folders and other files are
			// ignored.
			if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(".jar")) {
				jars.add(file);
			}
		}
		// The sort fixes both the order of index priority and the order of the fingerprint.
		Collections.sort(jars);
		return jars;
	}

	/**
	 * What the index depends on: names, sizes and modification times of the
	 * mod jars and the modification time of the KubeJS folder. They are cheap
	 * to read and change whenever mods are added, updated or removed.
	 */
	private static String fingerprint(List<File> jars, File assets) {
		StringBuilder fingerprint = new StringBuilder();
		for (File jar : jars) {
			// A 2048-byte a.jar with modification time 5 adds the line a.jar, tab, 2048, tab, 5.
			fingerprint.append(jar.getName()).append('\t').append(jar.length()).append('\t')
					.append(jar.lastModified()).append('\n');
		}
		if (assets != null && assets.isDirectory()) {
			// The kubejs part comes last, after all jar lines.
			fingerprint.append("kubejs\t").append(assets.lastModified());
		}
		return fingerprint.toString();
	}

	/** A resource: read from a jar ({@code nested} points further into it) or from disk. */
	private static final class Source {
		final File jar;
		final String nested;
		final File file;

		Source(File jar, String nested, File file) {
			this.jar = jar;
			this.nested = nested;
			this.file = file;
		}

		byte[] readFile() throws IOException {
			// A file over the limit is refused by its size without opening it.
			if (file.length() > MAX_FILE_BYTES) {
				return null;
			}
			InputStream in = new FileInputStream(file);
			try {
				return readAll(in);
			} finally {
				in.close();
			}
		}

		/** Reads one entry out of a jar-in-jar. */
		static byte[] find(ZipFile zip, String nested, String path) throws IOException {
			// Streams the nested jar from its start and returns the first entry with the exact
			// name.
			ZipEntry outer = zip.getEntry(nested);
			if (outer == null) {
				return null;
			}
			ZipInputStream in = new ZipInputStream(zip.getInputStream(outer));
			try {
				ZipEntry entry;
				while ((entry = in.getNextEntry()) != null) {
					if (path.equals(entry.getName())) {
						return readAll(in);
					}
				}
			} finally {
				in.close();
			}
			return null;
		}
	}

	/** Reads a stream fully, or returns null once it grows past {@link #MAX_FILE_BYTES}. */
	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
			// Checked after each write, so a stream of exactly MAX_FILE_BYTES is returned and one
			// byte more gives null.
			if (out.size() > MAX_FILE_BYTES) {
				return null;
			}
		}
		return out.toByteArray();
	}

	/**
	 * Accepts the null left by a failed open; close errors are ignored because the handle is
	 * discarded either way.
	 */
	private static void close(ZipFile zip) {
		if (zip != null) {
			try {
				zip.close();
			} catch (IOException ignored) {
			}
		}
	}
}
