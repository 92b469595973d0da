/*
 * Decides where the mod's settings and data live, and moves them once from their old places in the
 * config directory. of caches one instance per normalized config directory in KNOWN. migrate
 * creates config/mc-sync/ and mc-sync/ in the game folder and falls back to config/ or to the
 * settings folder when creating one fails. It then moves settings and data through
 * FolderMigration, reporting each problem to warn and one summary to info. Afterwards, file and
 * storeFile resolve names, preferring the new place and using an old address only when the entry
 * was left there. The static folder helpers find a cached instance by its data directory, so they
 * give migrated answers only after of has run.
 */
package eu.mc.sync.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Where MC-Sync keeps what: its settings in config/mc-sync/, its data in
 * mc-sync/ in the game folder. Settings and data found at their old places in
 * config/ are moved there once. When a folder cannot be created, the old place
 * is used instead, with a warning that says so; a file that could not be moved
 * is read where it is.
 * One instance per config directory.
 */
public final class McSyncPaths
{
   public static final String FOLDER = "mc-sync";
   public static final String CONFIG_FILE = "mc-sync.properties";
   public static final String MUTE_FILE = "mc-sync-discord-chat-off.txt";

   /** data entries: their names in the data folder and their old names in config/ */
   public static final String FILES_FOLDER = "files";
   public static final String LEGACY_FILES_FOLDER = "mc-sync-files";
   public static final String QUEUE_FOLDER = "queue";
   public static final String LEGACY_QUEUE_FOLDER = "mc-sync-queue";
   public static final String TIMELAPSE_FOLDER = "timelapse";
   public static final String LEGACY_TIMELAPSE_FOLDER = "mc-sync-timelapse";
   public static final String CRASH_CHECK_FILE = "mc-sync-crash-check.txt";
   public static final String REPORT_NOTICE_FILE = ".error-report-notice";

   /** old address in config/, new name */
   private static final String[][] MOVES = {
      { CONFIG_FILE, CONFIG_FILE },
      { MUTE_FILE, MUTE_FILE },
      { "mc-sync-files.properties", "mc-sync-files.properties" }
   };

   /** new name, old name in config/ */
   private static final String[][] DATA = {
      { QUEUE_FOLDER, LEGACY_QUEUE_FOLDER },
      { FILES_FOLDER, LEGACY_FILES_FOLDER },
      { TIMELAPSE_FOLDER, LEGACY_TIMELAPSE_FOLDER },
      { CRASH_CHECK_FILE, CRASH_CHECK_FILE },
      { REPORT_NOTICE_FILE, REPORT_NOTICE_FILE }
   };

   /** files in config/ starting with one of these move with the settings, names kept */
   private static final String[] MOVED_PREFIXES = { CONFIG_FILE + ".bak-" };

   /** per config directory, so that the migration runs only once for each */
   private static final Map<Path, McSyncPaths> KNOWN = new HashMap<>();

   private final Path configDirectory;
   /**
    * The settings folder: config/mc-sync/, or the config directory itself when legacy is true.
    */
   private final Path folder;
   /** true when the settings stay directly in config/ */
   private final boolean legacy;
   /** where the data lives */
   private final Path store;

   private McSyncPaths( Path configDirectory, Path folder, boolean legacy, Path store )
   {
      this.configDirectory = configDirectory;
      this.folder = folder;
      this.legacy = legacy;
      this.store = store;
   }

   /**
    * performs the migration once per config directory and reports problems to
    * warn and what was moved to info
    *
    * @param gameDirectory the folder that gets mc-sync/ for the data
   */
   public static McSyncPaths of( Path configDirectory, Path gameDirectory
   , Consumer<String> warn, Consumer<String> info )
   {
      // Normalizing the absolute path makes config and ./config share one instance and one
      // migration.
      var key = configDirectory.toAbsolutePath().normalize();
      // The whole migration runs inside the lock. A concurrent caller for the same directory waits
      // and then gets the cached instance instead of moving files a second time; callers for other
      // directories wait as well.
      synchronized (KNOWN)
      {
         var paths = KNOWN.get(key);
         if (paths == null)
         {
            paths = McSyncPaths.migrate(configDirectory, gameDirectory, warn, info);
            KNOWN.put(key, paths);
         }
         return paths;
      }
   }

   /**
    * takes the parent of the config directory as the game folder, or the
    * config directory itself when it has none
    */
   public static McSyncPaths of( File configDirectory, Consumer<String> warn
   , Consumer<String> info )
   {
      // For example, /srv/server/config gives the game folder /srv/server. A directory with no
      // parent becomes its own game folder.
      var directory = configDirectory.getAbsoluteFile();
      var game = directory.getParentFile();
      return McSyncPaths.of(directory.toPath(), (game != null ? game : directory).toPath()
         , warn, info);
   }

   /** a fresh instance each time, without the cache */
   static McSyncPaths migrate( Path configDirectory, Path gameDirectory
   , Consumer<String> warn, Consumer<String> info )
   {
      var movedSettings = new ArrayList<String>();
      var movedData = new ArrayList<String>();

      var folder = configDirectory.resolve(FOLDER);
      // legacy is true when config/mc-sync/ cannot be created. The settings then stay directly in
      // config/, and none of them are moved.
      boolean legacy = !McSyncPaths.create(folder, warn, McSyncPaths.describe(configDirectory, folder)
         , "MC-Sync keeps its settings in config/ as before.");
      if (legacy)
         folder = configDirectory;
      else
         McSyncPaths.moveSettings(configDirectory, folder, warn, movedSettings);

      // the data goes to mc-sync/ in the game folder, or stays with the
      // settings when that folder cannot be created
      var server = gameDirectory.resolve(FOLDER);
      // When mc-sync/ in the game folder cannot be created, the data shares the settings folder,
      // which may itself be config/.
      var store = McSyncPaths.create(server, warn, FOLDER+"/", "MC-Sync keeps its data with its settings, in "
         + (legacy ? "config/" : "config/"+FOLDER+"/")+", as before.")
            ? server : folder;

      // when both settings and data stay in config/, there is nothing to move
      if (!legacy || !store.equals(folder))
         McSyncPaths.moveData(configDirectory, legacy ? null : folder, store, warn, movedData);

      // Both summary sentences go into one info message. Each appears only when its list is not
      // empty, and the second is set off by a space.
      var line = new StringBuilder();
      if (!movedSettings.isEmpty())
         line.append("MC-Sync's settings are in config/").append(FOLDER).append("/ now. Moved there from config/: ")
            .append(McSyncPaths.join(movedSettings)).append('.');
      if (!movedData.isEmpty())
         line.append(line.length() > 0 ? " " : "").append("MC-Sync's data is in ")
            .append(store.equals(folder) ? McSyncPaths.describe(configDirectory, store)
               : FOLDER+"/ in the server folder, not in config/").append(" now. Moved there: ")
            .append(McSyncPaths.join(movedData)).append('.');
      if (line.length() > 0)
         info.accept(line.toString());
      return new McSyncPaths(configDirectory, folder, legacy, store);
   }

   /**
    * @return true when the folder exists or could be created; a link to
    * nothing counts as a failure
    */
   private static boolean create( Path folder, Consumer<String> warn, String name, String consequence )
   {
      try
      {
         // isSymbolicLink does not follow the link while exists does, so together they detect a
         // link whose target is missing; such a link is reported and the fallback is taken.
         if (Files.isSymbolicLink(folder) && !Files.exists(folder))
            throw new IOException("a link to nothing");
         Files.createDirectories(folder);
         return true;
      }
      catch (IOException | RuntimeException e)
      {
         // The warning names the folder, the exception and the consequence, for example: Could not
         // create mc-sync/ (AccessDeniedException: ...). MC-Sync keeps its data with its
         // settings...
         warn.accept("Could not create "+name+" ("+e.getClass().getSimpleName()
            +": "+e.getMessage()+"). "+consequence);
         return false;
      }
   }

   private static void moveSettings( Path configDirectory, Path folder, Consumer<String> warn, List<String> moved )
   {
      var moves = new ArrayList<String[]>();
      // The fixed moves come first, followed by the backups found by prefix, in sorted order.
      for (var s : MOVES) moves.add(s);
      for (var prefixed : McSyncPaths.prefixed(configDirectory))
         moves.add(new String[] { prefixed, prefixed });

      for (var entry : moves)
      {
         var from = configDirectory.resolve(entry[0]);
         var to = folder.resolve(entry[1]);
         // The owner-only step runs only after a successful move, only for the settings file or
         // one of its backups, whose names all start with CONFIG_FILE, and only when the result is
         // not a link. The mute file and mc-sync-files.properties never match.
         if (McSyncPaths.moveOne(from, to, "config/"+entry[0], McSyncPaths.describe(configDirectory, to)
            , warn, moved) == FolderMigration.Outcome.MOVED
            // a moved settings file or backup is restricted to its owner
            && entry[0].startsWith(CONFIG_FILE) && !Files.isSymbolicLink(to))
            FileConfig.ownerOnly(to);
      }
   }

   private static void moveData( Path configDirectory, Path folder, Path store
   , Consumer<String> warn, List<String> moved )
   {
      // The name used in messages: the settings folder's config/ name when data shares that
      // folder, otherwise mc-sync/.
      String storeName = store.equals(folder) ? McSyncPaths.describe(configDirectory, store) : FOLDER+"/";
      for (var entry : DATA)
      {
         // The copy in config/mc-sync/ and the copy in config/ both aim at this same target.
         var newfolder = store.resolve(entry[0]);
         var description = storeName+entry[0];
         // the entry in config/mc-sync/ moves first; when that move fails,
         // the older entry in config/ is left where it is as well
         // The first move is skipped when the settings stay in config/ (folder is null) or when
         // the data shares the settings folder. If that move succeeds, the config/ entry then
         // meets an existing target and is reported as TARGET_EXISTS; if it finds nothing, the
         // config/ entry moves.
         if (folder == null || folder.equals(store) || McSyncPaths.moveOne(folder.resolve(entry[0]), newfolder
            , "config/"+FOLDER+"/"+entry[0], description, warn, moved) != FolderMigration.Outcome.FAILED)
            McSyncPaths.moveOne(configDirectory.resolve(entry[1]), newfolder
               , "config/"+entry[1], description, warn, moved);
      }
   }

   private static FolderMigration.Outcome moveOne( Path from, Path to, String fromName, String toName
   , Consumer<String> warn, List<String> moved )
   {
      var result = FolderMigration.move(from, to);
      // ABSENT falls to default, so it adds nothing to the list or to the warnings.
      switch (result.outcome())
      {
      case MOVED:
         // The entry is recorded under its old name, and that is the name the info summary lists.
         moved.add(fromName);
         if (result.error() != null)
            warn.accept(fromName+" was copied to "+toName+", but the old one could not be removed ("
               +result.error()+"). Only the new one is read; delete the old one.");
         break;
      case TARGET_EXISTS:
         warn.accept(fromName+" was left where it is: "+toName+" exists already, and only that one is read."
            +" Merge what you still need from the old one into it and delete the old one.");
         break;
      case FAILED:
         warn.accept("Could not move "+fromName+" to "+toName+" ("+result.error()+"). It is used where it is;"
            +" please move it by hand while the server is stopped.");
         break;
      default:
         break;
      }
      return result.outcome();
   }

   public Path configDirectory()
   {
      return configDirectory;
   }

   /**
    * where settings live
    *
    * @return mc-sync/ in config/ or, when that could not be created, config/
    */
   public Path folder()
   {
      return folder;
   }

   /** {@link #folder()} as a file */
   public File dataDirectory()
   {
      return folder.toFile();
   }

   /**
    * where the data lives: mc-sync/ in the game folder, or the settings
    * folder when that could not be created
    */
   public Path storeDirectory()
   {
      return store;
   }

   /** {@link #storeDirectory()} as a file */
   public File storageDirectory()
   {
      return store.toFile();
   }

   /**
    * where a data entry lives: its new place unless only an entry at an
    * older address exists
    */
   public Path storeFile( String name )
   {
      var current = store.resolve(name);
      // Existence is checked without following links, so a dangling link at the new place still
      // wins.
      if (Files.exists(current, LinkOption.NOFOLLOW_LINKS))
         return current;
      // data kept in config/ itself uses the old names
      if (McSyncPaths.isSharedConfig(store.toFile()))
         return store.resolve(McSyncPaths.legacyName(name));
      // an entry still in config/mc-sync/ or under its old name in config/
      // is read there
      var settingsFolder = folder.resolve(name);
      // An entry can be left in the settings folder only when the settings moved to
      // config/mc-sync/ and the data lives elsewhere. For example, config/mc-sync/queue is
      // returned while mc-sync/queue does not exist.
      if (!legacy && !folder.equals(store) && Files.exists(settingsFolder, LinkOption.NOFOLLOW_LINKS))
         return settingsFolder;
      // legacyName maps a new name to its config/ name, for example queue to mc-sync-queue. Names
      // not listed in DATA stay unchanged.
      var old = configDirectory.resolve(McSyncPaths.legacyName(name));
      if (Files.exists(old, LinkOption.NOFOLLOW_LINKS))
         return old;
      // When the entry exists nowhere, the new place is returned, so that it is created there.
      return current;
   }

   /** true when the settings stay directly in config/ */
   public boolean isLegacy()
   {
      return legacy;
   }

   /**
    * Resolved through file, so a settings file still in config/ is found.
    */
   public Path configFile()
   {
      return file(CONFIG_FILE);
   }

   public Path muteFile()
   {
      return file(MUTE_FILE);
   }

   /**
    * where a settings file lives: the settings folder unless the file exists
    * only at its old place in config/
    */
   public Path file( String name )
   {
      var current = folder.resolve(name);
      // In legacy mode, current already lies in config/, so no fallback is needed.
      if (!legacy && !Files.exists(current, LinkOption.NOFOLLOW_LINKS))
      {
         var old = configDirectory.resolve(name);
         if (Files.exists(old, LinkOption.NOFOLLOW_LINKS))
            return old; // not moved yet
      }
      return current;
   }

   /**
    * true when the given data directory is named config - the shared config
    * folder. Data kept there uses the old names.
    */
   public static boolean isSharedConfig( File dataDirectory )
   {
      // Only the last name component is compared, ignoring case, so any folder named Config
      // counts.
      return dataDirectory != null && "config".equalsIgnoreCase(dataDirectory.getName());
   }

   /** the files folder in the given data directory */
   public static File filesFolder( File dataDirectory )
   {
      // Goes through entry, so the answer depends on whether of has already run for the config
      // directory that owns this store.
      return McSyncPaths.entry(dataDirectory, FILES_FOLDER, LEGACY_FILES_FOLDER);
   }

   /** the queue folder in the given data directory */
   public static File queueFolder( File dataDirectory )
   {
      return McSyncPaths.entry(dataDirectory, QUEUE_FOLDER, LEGACY_QUEUE_FOLDER);
   }

   /** the timelapse folder in the given data directory */
   public static File timelapseFolder( File dataDirectory )
   {
      return McSyncPaths.entry(dataDirectory, TIMELAPSE_FOLDER, LEGACY_TIMELAPSE_FOLDER);
   }

   /**
    * where a data entry lives: decided by {@link #storeFile} when the data
    * directory belongs to a known instance, otherwise by its name
    */
   private static File entry( File dataDirectory, String name, String legacyName )
   {
      // Only instances already created by of are found; before that, the rule by name below
      // applies.
      var paths = McSyncPaths.forStore(dataDirectory);
      if (paths != null)
         return paths.storeFile(name).toFile();
      // unknown directory: old names in config/, new names elsewhere
      return new File(dataDirectory, isSharedConfig(dataDirectory) ? legacyName : name);
   }

   /** the paths instance rooted at exactly this data directory */
   private static McSyncPaths forStore( File dataDirectory )
   {
      if (dataDirectory == null)
         return null;
      var normalized = dataDirectory.toPath().toAbsolutePath().normalize();
      synchronized (KNOWN)
      {
         for (var paths : KNOWN.values())
            if (paths.store.toAbsolutePath().normalize().equals(normalized))
               return paths;
         return null;
      }
   }

   /** the old name of a data entry in config/ */
   private static String legacyName( String name )
   {
      for (var entry : DATA)
         if (entry[0].equals(name))
            return entry[1];
      return name;
   }

   private static List<String> prefixed( Path configDirectory )
   {
      var names = new ArrayList<String>();
      // A missing config directory yields an empty list instead of an exception.
      if (!Files.isDirectory(configDirectory))
         return names;
      try (var stream = Files.newDirectoryStream(configDirectory))
      {
         for (var file : stream)
            for (var prefix : MOVED_PREFIXES)
               if (file.getFileName().toString().startsWith(prefix))
                  names.add(file.getFileName().toString());
      }
      catch (IOException | RuntimeException ignored)
      {
         // leftovers are a minor matter
      }
      // Sorting gives a fixed order for the moves and the summary, for example .bak-1 before
      // .bak-2.
      java.util.Collections.sort(names);
      return names;
   }

   private static String describe( Path configDirectory, Path path )
   {
      // For example, the path config/mc-sync under config gives config/mc-sync/, with the slash
      // added because it is a folder. Separators are turned into slashes so the messages read the
      // same on every platform.
      var relative = configDirectory.relativize(path);
      return "config/"+relative.toString().replace(File.separatorChar, '/')
         +(Files.isDirectory(path) ? "/" : "");
   }

   private static String join( List<String> names )
   {
      var text = new StringBuilder();
      for (var name : names)
      {
         if (text.length() > 0)
            text.append(", ");
         text.append(name);
      }
      return text.toString();
   }
}
