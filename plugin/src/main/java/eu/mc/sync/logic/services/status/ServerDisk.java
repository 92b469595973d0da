/*
 * Measures drive space and the size of the server folder for the performance sample. start()
 * stores the settings in static fields and schedules a fixed-delay timer, which hands each walk to
 * a single-thread executor. The walk calls measure, which runs one Walker over the server tree and
 * then over worlds that lie outside it, and it publishes the result in the volatile field latest.
 * applyTo reads drive space directly and copies latest without waiting for a walk. stop() closes
 * the timer and interrupts the walker, and a walk interrupted that way is thrown away.
 */
package eu.mc.sync.logic.services.status;

import eu.mc.sync.config.McSyncPaths;
import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.general.SharedTimer;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Disk and server folder size for the performance sample.
 *
 * Total and free space of the drive are read at sample time. The folder size is measured
 * off-thread, on a timer, and the sample only ever reads the latest finished number.
 */
public final class ServerDisk
{
    /**
     * Drive size in bytes; both values are -1 when they could not be read or looked inconsistent.
     */
    static final class Volume
    {
        final long total;
        final long free;

        Volume(final long total, final long free)
        {
            this.total = total;
            this.free = free;
        }
    }

    /**
     * One finished walk. worlds and backups are -1 when the walk saw no world or no backup folder,
     * so a zero means the folder was seen but empty.
     */
    static final class Folder
    {
        final long total;
        final long worlds;
        final long backups;
        /** The walk hit the time or entry ceiling. */
        final boolean partial;
        /**
         * The System.nanoTime value at completion; start() uses it to continue the interval after
         * a restart.
         */
        final long measuredAtNanos;
        /** The walked tree split per world and folder, as JSON. */
        final String detail;

        Folder(final long total, final long worlds, final long backups, final boolean partial, final long measuredAtNanos, final String detail)
        {
            this.total = total;
            this.worlds = worlds;
            this.backups = backups;
            this.partial = partial;
            this.measuredAtNanos = measuredAtNanos;
            this.detail = detail;
        }
    }

    /**
     * The settings are volatile because start() writes them under the class lock, while the walker
     * thread and the sample thread read them without it.
     */
    private static volatile File root = new File(".");
    private static volatile Supplier<File> mainWorld;
    /** Where the server keeps its worlds, asked on the walking thread each time. */
    private static volatile Supplier<File> worldContainer;
    /** This plugin's own data; ignored where it is the shared config. */
    private static volatile File ownData;
    /**
     * Replaced as a whole after each successful walk and never modified, so a reader always sees
     * the fields of one walk together.
     */
    private static volatile Folder latest;
    private static volatile BooleanSupplier enabled;
    /**
     * Touched only inside the synchronized start() and stop(); a non-null scanner means that
     * scheduling is already running.
     */
    private static SharedTimer.Lease scanner;
    private static ThreadPoolExecutor walker;

    /** Idle timeout of the walking thread. */
    static final long WALKER_IDLE_SECONDS = 10L;

    private static final String PLUGINS = "plugins";

    static final long FIRST_DELAY_SECONDS = 180L;
    static final long INTERVAL_MINUTES = 45L;
    /** Cut-off even when the I/O is not stalling: a huge world must end the walk as data. */
    static final long ENTRY_LIMIT = 2_000_000L;
    /** Hard stop on wall time. */
    static final long TIME_LIMIT_MILLIS = 60_000L;
    /**
     * The sleep check sits inside the every-512 branch of countEntry, so a pause happens when the
     * count is a multiple of both 512 and 4,000, i.e. every 64,000 entries.
     */
    private static final int PAUSE_EVERY = 4_000;

    /** Most entries read from one world container. */
    static final int MAX_CONTAINER_ENTRIES = 1_000;

    /**
     * Any failure to read either file store counts as a different drive, which keeps that world
     * out of the folder totals.
     */
    static final BiPredicate<Path,Path> SAME_FILE_STORE = new BiPredicate<Path,Path>()
    {
        @Override
        public boolean test(final Path a, final Path b)
        {
            try
            {
                return Files.getFileStore(a).equals(Files.getFileStore(b));
            }
            catch (final IOException | RuntimeException fail)
            {
                return false;
            }
        }
    };

    private ServerDisk()
    {}

    /** Reads the drive space, no walking - and it may never fail the report. */
    static PerformanceSample applyTo(final PerformanceSample sample)
    {
        try
        {
            // An unreadable volume is passed on as -1/-1 rather than skipped.
            final Volume volume = volume(root);
            sample.disk(volume.total, volume.free);
            // The volatile field is read once, so the totals and the detail come from the same
            // walk.
            final Folder folder = latest;
            if (folder != null)
            {
                sample.serverFolder(folder.total, folder.worlds, folder.backups, folder.partial);
                sample.serverFolderDetail(folder.detail);
            }
        }
        catch (final RuntimeException ignored)
        {
            // a sample without the disk block is still a sample
        }
        return sample;
    }

    static Volume volume(final File directory)
    {
        try
        {
            // A null directory falls back to the working directory.
            final File dir = directory == null ? new File(".") : directory.getAbsoluteFile();
            final long total = dir.getTotalSpace();
            final long free = dir.getUsableSpace();
            // getTotalSpace returns 0 for a path that names no volume; that case, a negative free
            // value or free above total is all reported as -1/-1.
            if (total <= 0L || free < 0L || free > total) return new Volume(-1L, -1L);
            return new Volume(total, free);
        }
        catch (final RuntimeException ignored)
        {
            return new Volume(-1L, -1L);
        }
    }

    /** A second start() only updates the settings; a running scanner is kept. The world
     *  suppliers are asked again on every walk. */
    public static synchronized void start(final File serverRoot, final Supplier<File> world, final Supplier<File> container, final File data, final BooleanSupplier whenEnabled)
    {
        // The settings are written before the scanner check, so a second start() still replaces
        // them.
        root = serverRoot == null ? new File(".") : serverRoot;
        mainWorld = world;
        worldContainer = container;
        ownData = data;
        enabled = whenEnabled;
        if (scanner != null) return;

        /*
         * One walk at a time: a walk asked for while one runs is dropped, and the idle
         * thread times out.
         */
        final ThreadPoolExecutor walk = new ThreadPoolExecutor(1, 1, WALKER_IDLE_SECONDS, TimeUnit.SECONDS,
                new SynchronousQueue<>(), DaemonThreads.factory("disk").lowPriority(),
                new ThreadPoolExecutor.DiscardPolicy());
        walk.allowCoreThreadTimeOut(true);
        walker = walk;
        scanner = SharedTimer.acquire("disk");
        /*
         * After a restart with a previous result, continue its interval instead of walking
         * again right away.
         */
        long firstDelay = FIRST_DELAY_SECONDS;
        final Folder reloaded = latest;
        if (reloaded != null)
        {
            // Worked example: a result 30 minutes old gives 2700 - 1800 = 900 seconds of delay; a
            // result 44 minutes old gives 60, which is raised to the 180-second floor.
            final long ageSeconds = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - reloaded.measuredAtNanos);
            firstDelay = Math.max(FIRST_DELAY_SECONDS, TimeUnit.MINUTES.toSeconds(INTERVAL_MINUTES) - ageSeconds);
        }
        // The timer task only hands off to the walker, so a slow walk never occupies the shared
        // timer; the delay between hand-offs is 45 minutes, i.e. 2700 seconds.
        scanner.scheduleWithFixedDelay(new Runnable()
        {
            @Override
            public void run()
            {
                walk.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        walkNow();
                    }
                });
            }
        }, firstDelay, TimeUnit.MINUTES.toSeconds(INTERVAL_MINUTES), TimeUnit.SECONDS);
    }

    /**
     * shutdownNow interrupts a running walk: countEntry notices the interrupt and stops, and
     * walkNow then drops the result. A later start() creates a fresh executor and timer.
     */
    public static synchronized void stop()
    {
        if (scanner != null)
        {
            scanner.close();
            scanner = null;
        }
        if (walker != null)
        {
            walker.shutdownNow();
            walker = null;
        }
    }

    private static void walkNow()
    {
        try
        {
            final BooleanSupplier check = enabled;
            // A null check means always enabled; the check is made once per walk, before any I/O.
            if (check != null && !check.getAsBoolean()) return;
            // The world suppliers are called here, on the walker thread, so a changed world
            // location is picked up on the next walk.
            final Folder folder = measure(root, asked(mainWorld), asked(worldContainer), ownData, SAME_FILE_STORE, TimeUnit.MILLISECONDS.toNanos(TIME_LIMIT_MILLIS), ENTRY_LIMIT);
            // a walk abandoned by stop() is not kept
            if (folder != null && !Thread.currentThread().isInterrupted()) latest = folder;
        }
        catch (final RuntimeException | LinkageError ignored)
        {
            // the disk walk must never break the scheduler
        }
    }

    /**
     * Turns a supplier into zero or one file: a null supplier, a null result and a throwing
     * supplier all give an empty list.
     */
    private static List<File> asked(final Supplier<File> supplier)
    {
        if (supplier == null) return Collections.<File>emptyList();
        try
        {
            final File found = supplier.get();
            return found == null ? Collections.<File>emptyList() : Collections.singletonList(found);
        }
        catch (final RuntimeException ignored)
        {
            return Collections.emptyList();
        }
    }

    /**
     * No own-data folder, no world containers, and outside worlds compared by real file store.
     */
    static Folder measure(final File directory, final Collection<File> worldRoots, final long timeBudget, final long entryBudget)
    {
        return measure(directory, worldRoots, null, timeBudget, entryBudget);
    }

    /**
     * No world containers; outside worlds are compared by real file store.
     */
    static Folder measure(final File directory, final Collection<File> worldRoots, final File ownData, final long timeBudget, final long entryBudget)
    {
        return measure(directory, worldRoots, null, ownData, SAME_FILE_STORE, timeBudget, entryBudget);
    }

    /**
     * The server folder and then every outside world are walked with the same Walker, so the
     * counts and both budgets are shared. Returns null for a null, unresolvable or non-directory
     * folder, when the walk throws, or when nothing was counted.
     */
    static Folder measure(final File directory, final Collection<File> worldRoots, final Collection<File> worldContainers, final File ownData, final BiPredicate<Path,Path> sameStore, final long timeBudget, final long entryBudget)
    {
        if (directory == null) return null;

        final Path start;
        try
        {
            start = directory.getAbsoluteFile().toPath().normalize();
        }
        catch (final RuntimeException ignored)
        {
            return null;
        }
        // With NOFOLLOW_LINKS a server folder that is itself a symbolic link is not measured.
        if (!Files.isDirectory(start, LinkOption.NOFOLLOW_LINKS)) return null;

        // The hints are normalized absolute paths, because frameOf matches them by equality
        // against the visited directory paths.
        final Set<Path> roots = new HashSet<>();
        if (worldRoots != null)
        {
            for (final File worldRoot : worldRoots)
            {
                try
                {
                    roots.add(worldRoot.getAbsoluteFile().toPath().normalize());
                }
                catch (final RuntimeException ignored)
                {
                    // a later, healthy root must not be lost with one broken path
                }
            }
        }
        // The deadline is an absolute nanoTime; countEntry compares by subtraction, which stays
        // correct if nanoTime wraps.
        final Walker walker = new Walker(start, roots, ownPath(start, ownData), System.nanoTime() + timeBudget, entryBudget);
        try
        {
            // The empty option set means symbolic links are not followed, so link loops inside the
            // tree are never walked.
            Files.walkFileTree(start, EnumSet.<FileVisitOption>noneOf(FileVisitOption.class), Integer.MAX_VALUE, walker);

            // Worlds outside the server folder are walked separately.
            for (final Path outsideWorld : outsideWorlds(start, worldRoots, worldContainers, walker))
            {
                // Once a budget has run out, the remaining outside worlds are skipped.
                if (walker.partial) break;
                // A null comparator treats every outside world as being on the same drive, so it
                // counts toward the totals.
                walker.walkOutside(outsideWorld, sameStore == null || sameStore.test(start, outsideWorld));
            }
        }
        catch (final IOException ignored)
        {
            return null;
        }
        catch (final RuntimeException ignored)
        {
            return null;
        }
        // A walk that counted no entry yields null instead of a zero-sized folder.
        if (walker.entries == 0L) return null;
        // A walk cut short is still returned, marked partial.
        return new Folder(walker.total, walker.sawWorld ? walker.worlds : -1L,
                walker.sawBackups ? walker.backups : -1L, walker.partial, System.nanoTime(),
                walker.breakdown.toJson());
    }

    /**
     * World folders outside `start`: the hinted worlds and the worlds inside the given
     * containers, shallowest first, without those nested in another one.
     */
    static List<Path> outsideWorlds(final Path start, final Collection<File> worldRoots,
            final Collection<File> worldContainers, final Walker progress)
    {
        // Real paths resolve symbolic links, so a world linked into the server folder is
        // recognised as inside it; where resolving fails, the normalized path is used.
        final Path familyRoot = realPath(start);
        final List<Path> result = new ArrayList<>();
        if (worldRoots != null)
        {
            for (final File worldRoot : worldRoots)
            {
                final Path candidate = realPath(worldRoot);
                // A hint is kept only when it is neither inside nor above the server folder and,
                // following links, is a directory.
                if (candidate == null || !outside(familyRoot, candidate) || !Files.isDirectory(candidate)) continue;
                result.add(candidate);
            }
        }
        if (worldContainers != null) {
            for (final File worldContainer : worldContainers) {
                final Path container = realPath(worldContainer);

                // A world beneath the main tree is already walked there.
                if (container == null || container.startsWith(familyRoot) || !Files.isDirectory(container)) continue;
                worldsIn(container, familyRoot, result, progress);
            }
        }
        // Sorted shallowest first and then by name, so a parent comes before its children and the
        // filter below keeps only the parent; e.g. /w and /w/DIM1 keep just /w.
        Collections.sort(result, new Comparator<Path>() {
            @Override
            public int compare(final Path a, final Path b) {
                final int depth = Integer.compare(a.getNameCount(), b.getNameCount());
                return depth != 0 ? depth : a.compareTo(b);
            }
        });
        final List<Path> top = new ArrayList<>();
        for (final Path candidate : result) {
            boolean nested = false;
            // startsWith compares whole name elements, so /srv/world2 is not treated as nested in
            // /srv/world.
            for (final Path parent : top) nested |= candidate.startsWith(parent);
            if (!nested) top.add(candidate);
        }
        return top;
    }

    private static void worldsIn(final Path container, final Path familyRoot,
            final List<Path> result, final Walker progress) {
        int seen = 0;
        /*
         * A configured container can be large or wrong: a mistyped path, a symlink loop or
         * a huge unrelated folder. Bound both the level.dat probes and the listing.
         */
        try (DirectoryStream<Path> children = Files.newDirectoryStream(container)) {
            for (final Path candidate : children) {
                seen++;
                // Either limit ends the whole listing: at most 1,000 children are read, and each
                // probed child also uses up one entry of the walker's shared budget.
                if (seen > MAX_CONTAINER_ENTRIES || (progress != null && !progress.countEntry())) return;
                if (!outside(familyRoot, candidate)) continue;
                // A symlinked child is not taken as a world; it must be a real directory holding a
                // regular level.dat.
                if (Files.isDirectory(candidate, LinkOption.NOFOLLOW_LINKS)
                        && Files.isRegularFile(candidate.resolve("level.dat"), LinkOption.NOFOLLOW_LINKS)) {
                    result.add(candidate);
                }
            }
        } catch (final IOException | RuntimeException ignored) {
            // an absent or unreadable container is not an error for disk status
        }
    }

    private static boolean outside(final Path familyRoot, final Path candidate) {
        // neither inside the server folder nor containing it
        return !candidate.startsWith(familyRoot) && !familyRoot.startsWith(candidate);
    }

    private static Path realPath(final File path) {
        try {
            if (path == null) return null;
            return realPath(path.getAbsoluteFile().toPath().normalize());
        } catch (final RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Falls back to the given path when it cannot be resolved, e.g. when it does not exist; the
     * directory checks in the callers then drop it.
     */
    private static Path realPath(final Path path) {
        try {
            return path.toRealPath();
        } catch (final IOException ignored) {
            return path;
        } catch (final RuntimeException ignored) {
            return path;
        }
    }

    /**
     * This plugin's own data directory inside the walked tree, or null where it is the shared
     * config, outside the tree or the tree itself.
     */
    private static Path ownPath(final Path start, final File ownData)
    {
        // A null folder or the shared config folder gets no line of its own.
        if (ownData == null || McSyncPaths.isSharedConfig(ownData)) return null;
        try
        {
            final Path dir = ownData.getAbsoluteFile().toPath().normalize();
            // Only a folder strictly below the walked root qualifies; the root itself or anything
            // outside it gives null.
            return dir.startsWith(start) && !dir.equals(start) ? dir : null;
        }
        catch (final RuntimeException ignored)
        {
            return null;
        }
    }

    /**
     * The dimension a directory inside a world belongs to, or <code>null</code> where the
     * layout does not say.
     */
    static String dimensionOf(final Path inWorld)
    {
        // The path is relative to the world folder. DIM-1 maps to the nether, DIM1 to the end,
        // other DIM numbers to their folder name, and region, entities or poi to the overworld;
        // dimensions/mymod/sky gives mymod:sky. All other shapes give null.
        final int depth = inWorld.getNameCount();
        if (depth == 1)
        {
            final String dir = inWorld.getFileName().toString();
            if ("DIM-1".equals(dir)) return "minecraft:the_nether";
            if ("DIM1".equals(dir)) return "minecraft:the_end";
            if (dir.matches("DIM-?\\d+")) return dir;
            if ("region".equals(dir) || "entities".equals(dir) || "poi".equals(dir)) return "minecraft:overworld";
        }
        else if (depth == 3 && "dimensions".equals(inWorld.getName(0).toString()))
        {
            return inWorld.getName(1) + ":" + inWorld.getName(2);
        }
        return null;
    }

    private enum Kind
    {
        OTHER, WORLD, BACKUP
    }

    /**
     * The nearest world or backup above a directory, with the world's dimension and
     * breakdown row resolved once.
     */
    private static final class Frame
    {
        final Kind kind;
        final FolderBreakdown.World world;
        final Path worldPath;
        final String dimension;
        final String group;

        Frame(final Kind kind, final FolderBreakdown.World world, final Path worldPath, final String dimension, final String group)
        {
            this.kind = kind;
            this.world = world;
            this.worldPath = worldPath;
            this.dimension = dimension;
            this.group = group;
        }
    }

    /**
     * One visitor serves the main walk and every outside walk. frames mirrors the directory stack:
     * a frame is pushed in preVisitDirectory and popped in postVisitDirectory, and the top frame
     * decides where each file's size is counted.
     */
    static final class Walker extends SimpleFileVisitor<Path>
    {
        private final Path start;
        private final Set<Path> worldHints;
        // this plugin's own data inside the walked folder, listed on its own line
        private final Path own;
        private final long deadline;
        private final long entryLimit;
        private final Deque<Frame> frames = new ArrayDeque<>();
        /**
         * The frame for a walk's own root directory: OTHER for the server folder, replaced by a
         * WORLD frame for each outside walk.
         */
        private Frame rootFrame = new Frame(Kind.OTHER, null, null, null, null);
        final FolderBreakdown breakdown = new FolderBreakdown();
        long entries;
        long total;
        long worlds;
        long backups;
        boolean sawWorld;
        boolean sawBackups;
        boolean partial;

        Walker(final Path start, final Set<Path> worldHints, final Path own, final long deadline, final long entryLimit)
        {
            this.start = start;
            this.worldHints = worldHints;
            this.own = own;
            // Registered up front, so the breakdown lists the own-data folder on its own line.
            if (own != null) breakdown.markOwn(relative(own));
            this.deadline = deadline;
            this.entryLimit = entryLimit;
        }

        void walkOutside(final Path worldPath, final boolean sameVolume) throws IOException
        {
            final Path fileName = worldPath.getFileName();
            // An outside world is named by its last path element, or by the whole path when it has
            // none; the flag marks that it lies on another drive.
            final FolderBreakdown.World bucket = breakdown.outsideWorld(fileName == null ? worldPath.toString() : fileName.toString(), !sameVolume);
            rootFrame = new Frame(Kind.WORLD, bucket, worldPath, null, null);
            // The stack is cleared so that the next preVisitDirectory finds no parent and takes
            // the new root frame; a terminated earlier walk can leave frames behind.
            frames.clear();
            // Only a same-drive outside world counts as a seen world, since only such worlds add
            // to the worlds total.
            sawWorld |= sameVolume;
            Files.walkFileTree(worldPath, EnumSet.<FileVisitOption>noneOf(FileVisitOption.class), Integer.MAX_VALUE, this);
        }

        @Override
        public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs)
        {
            // Every directory and every file uses one entry, so the budget covers both.
            if (!countEntry()) return FileVisitResult.TERMINATE;
            frames.push(frameOf(dir, frames.peek()));
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs)
        {
            if (!countEntry()) return FileVisitResult.TERMINATE;
            // Non-regular entries, such as unfollowed symbolic links, are counted but add no size.
            if (!attrs.isRegularFile()) return FileVisitResult.CONTINUE;
            // A negative reported size is clamped to zero.
            final long size = Math.max(0L, attrs.size());
            final Frame frame = frames.peek();

            // A world on another drive is listed in its row but not added to the folder totals.
            if (frame != null && frame.kind == Kind.WORLD && frame.world.otherDrive)
            {
                frame.world.add(frame.dimension, size);
                return FileVisitResult.CONTINUE;
            }

            total += size;
            if (frame == null || frame.kind == Kind.OTHER)
            {
                // a file outside any group lands in ""
                breakdown.addFolder(frame == null || frame.group == null ? "" : frame.group, size);
            }
            else if (frame.kind == Kind.WORLD)
            {
                worlds += size;
                frame.world.add(frame.dimension, size);
            }
            else
            {
                backups += size;
            }
            return FileVisitResult.CONTINUE;
        }

        /** An unreadable entry is skipped, never fatal. */
        @Override
        public FileVisitResult visitFileFailed(final Path file, final IOException exc)
        {
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(final Path dir, final IOException exc)
        {
            // The guard keeps an unbalanced pop from throwing on an empty deque.
            if (!frames.isEmpty()) frames.pop();
            return FileVisitResult.CONTINUE;
        }

        private Frame frameOf(final Path dir, final Frame parent)
        {
            // Only a walk's root directory has no parent frame.
            if (parent == null) return rootFrame;

            if (parent.kind == Kind.WORLD)
            {
                // A dimension found once is inherited by everything below it; until then each
                // depth is tried, e.g. world/dimensions/mymod/sky resolves at the third level.
                final String dim = parent.dimension != null ? parent.dimension
                        : ServerDisk.dimensionOf(parent.worldPath.relativize(dir));
                return new Frame(Kind.WORLD, parent.world, parent.worldPath, dim, null);
            }
            // inside a backup everything is the backup
            if (parent.kind == Kind.BACKUP) return parent;

            final Path name = dir.getFileName();
            // Only direct children of the server folder can be backup folders or start a group of
            // their own.
            final boolean topdir = start.equals(dir.getParent());
            // a top-level folder named like a backup counts as backups
            if (name != null && topdir && isBackupFolder(name.toString()))
            {
                sawBackups = true;
                return new Frame(Kind.BACKUP, null, null, null, null);
            }

            // a hinted folder or one with a level.dat is a world
            if (worldHints.contains(dir) || Files.isRegularFile(dir.resolve("level.dat"),
                    LinkOption.NOFOLLOW_LINKS))
            {
                sawWorld = true;
                return new Frame(Kind.WORLD, breakdown.world(relative(dir)), dir, null, null);
            }

            // The own-data folder gets its own line. A direct child of the server folder starts a
            // group named after it, and a direct child of plugins, while still in the plugins
            // group, gets a line such as plugins/Foo. Everything else inherits its parent's group.
            String group = parent.group;
            if (dir.equals(own)) group = relative(dir); // our own folder gets its own line
            else if (topdir || start.resolve(PLUGINS).equals(dir.getParent()) && PLUGINS.equals(group))
                group = relative(dir);
            return new Frame(Kind.OTHER, null, null, null, group);
        }

        /**
         * Joins the names with '/' whatever the platform separator is; the walked root itself
         * gives an empty string.
         */
        private String relative(final Path path)
        {
            final StringBuilder out = new StringBuilder();
            for (final Path part : start.relativize(path))
            {
                if (out.length() > 0) out.append('/');
                out.append(part.toString());
            }
            return out.toString();
        }

        /**
         * The count is incremented before the check, so with a limit of N the entry N+1 is refused
         * and the walk is marked partial. The deadline and the interrupt are checked only every
         * 512 entries, so a stop can lag by up to 511 entries.
         */
        boolean countEntry()
        {
            entries++;
            if (entries > entryLimit)
            {
                partial = true;
                return false;
            }
            if (entries % 512L == 0L)
            {
                if (System.nanoTime() - deadline > 0L || Thread.currentThread().isInterrupted())
                {
                    // out of time or interrupted: stop with what was measured
                    partial = true;
                    return false;
                }
                if (entries % PAUSE_EVERY == 0L)
                {
                    try
                    {
                        Thread.sleep(2L);
                    }
                    catch (final InterruptedException interrupted)
                    {
                        // The interrupt flag is restored so that walkNow sees it and discards the
                        // result.
                        Thread.currentThread().interrupt();
                        partial = true;
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * A case-insensitive suffix match: Backups, world-backup and mybackup all count, while
     * backup-old does not.
     */
    static boolean isBackupFolder(final String name)
    {
        final String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith("backup") || lower.endsWith("backups");
    }

}
