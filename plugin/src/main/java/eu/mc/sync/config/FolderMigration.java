/*
 * Moves one file system entry to a new place without ever replacing an existing target, and
 * reports an Outcome with an optional error text instead of throwing. move first checks the source
 * and the target and creates the target's parent folders. It then picks a path by kind: a symbolic
 * link is recreated, a regular file is hard-linked and unlinked or moved, and anything else goes
 * through moveFolder. moveFolder falls back to copyFolder only when the two places are on
 * different file systems, and copyFolder uses measure, copyTree and deleteTree to build a copy
 * under a temporary name, check it and swap it in. Exceptions from these helpers reach move and
 * become FAILED or TARGET_EXISTS.
 */
package eu.mc.sync.config;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

/**
 * Moves a file, a folder or a link to a new place.<br>
 * <br>
 * When a move fails, the original is still where it was, and the failure ends
 * in FAILED with the exception class and message. A target that exists
 * already is never replaced.<br>
 * <br>
 * A folder on another file system is copied, checked against the source and
 * only then removed at its old place, as long as it is not larger than
 * {@link #COPY_LIMIT}. The permissions of a moved file are restored on the
 * target when the move changed them.<br>
 * <br>
 * Nothing is logged here: the caller reports the outcome and the error.
 */
public final class FolderMigration
{
   /** folders with more bytes than this are not copied to another file system */
   static final long COPY_LIMIT = 256L * 1024 * 1024;

   /**
    * Every call to move ends in exactly one of these. ABSENT and TARGET_EXISTS always carry a null
    * error text, while FAILED always carries one.
    */
   public enum Outcome
   {
      /** there was nothing to move - fresh installation or already changed */
      ABSENT,
      /** moved; {@link Result#error()} may name the cleanup that failed */
      MOVED,
      /** the target exists already, the source was left completely untouched */
      TARGET_EXISTS,
      /** the source could not be moved; it is still in place */
      FAILED
   }

   /**
    * An immutable pair of outcome and error text, returned by move, moveFolder and copyFolder.
    */
   public static final class Result
   {
      private final Outcome outcome;
      private final String error;

      Result( Outcome outcome, String error )
      {
         this.outcome = outcome;
         this.error = error;
      }

      public Outcome outcome()
      {
         return outcome;
      }

      /** exception class and message of what went wrong, otherwise null */
      public String error()
      {
         return error;
      }
   }

   private FolderMigration()
   {
   }

   /**
    * moves {@code from} to {@code to}, see {@link FolderMigration}
    */
   public static Result move( Path from, Path to )
   {
      // links are not followed: a dangling link still counts as a source.
      // An existing target wins before anything else and is left alone
      if (!Files.exists(from, LinkOption.NOFOLLOW_LINKS))
         return new Result(Outcome.ABSENT, null);
      // This is checked after the source, so a missing source reports ABSENT even when the target
      // exists.
      if (Files.exists(to, LinkOption.NOFOLLOW_LINKS))
         return new Result(Outcome.TARGET_EXISTS, null);

      try
      {
         // The parent is taken from the absolute path because a bare relative name has no parent
         // of its own. createDirectories accepts parents that already exist.
         var target = to.toAbsolutePath();
         var parent = target.getParent();
         if (parent != null)
            Files.createDirectories(parent);

         // The link test must come first: isRegularFile with NOFOLLOW_LINKS is false for a link,
         // so the link would otherwise go into moveFolder. Anything that is neither a link nor a
         // regular file, folders included, takes the folder path.
         if (Files.isSymbolicLink(from))
            FolderMigration.moveLink(from, to);
         else if (!Files.isRegularFile(from, LinkOption.NOFOLLOW_LINKS))
            return FolderMigration.moveFolder(from, to, COPY_LIMIT);
         else
            FolderMigration.moveFile(from, to);
         // Folder moves return their own Result, because a copy across file systems can report
         // MOVED together with a cleanup error.
         return new Result(Outcome.MOVED, null);
      }
      catch (FileAlreadyExistsException e) // the target appeared in the meantime
      {
         // createLink, createSymbolicLink and Files.move throw this when the target was created
         // between the check above and the move.
         return new Result(Outcome.TARGET_EXISTS, null);
      }
      catch (IOException | RuntimeException e)
      {
         return new Result(Outcome.FAILED, e.getClass().getSimpleName()+": "+e.getMessage());
      }
   }

   /**
    * moves a folder; only when the move fails and the target lies on another
    * file system is the folder copied instead. Every other failure is thrown
    * as it is.
    */
   static Result moveFolder( Path from, Path to, long copyLimit
   ) throws IOException
   {
      try
      {
         // Without REPLACE_EXISTING, Files.move refuses an existing target. On one file system
         // this is a rename; across file systems, moving a non-empty folder throws an IOException,
         // which is handled below.
         Files.move(from, to);
         return new Result(Outcome.MOVED, null);
      }
      catch (FileAlreadyExistsException e)
      {
         throw e; // the target appeared in the meantime
      }
      catch (IOException e)
      {
         // When the stores differ, the move's exception is dropped. copyFolder then throws its own
         // exceptions, or returns FAILED for a folder that is too large.
         if (sameFileSystem(from, to))
            throw e; // a copy would not help, the cause is elsewhere
         return copyFolder(from, to, copyLimit);
      }
   }

   /** @return true as well when the file systems cannot be determined */
   private static boolean sameFileSystem( Path from, Path to )
   {
      try
      {
         // The target's parent is asked instead of the target, because the target does not exist
         // yet; move created that parent beforehand.
         return Files.getFileStore(from).equals(
            Files.getFileStore(to.toAbsolutePath().getParent()));
      }
      catch (IOException | RuntimeException e)
      {
         return true; // the move's exception is thrown on
      }
   }

   /**
    * copies beside the target, proves the copy against the source, and only
    * then moves it to the target and deletes the original - a half copy never
    * appears under the target's name
    */
   static Result copyFolder( Path from, Path to, long copyLimit
   ) throws IOException
   {
      // The source is measured before anything is written, so an oversized source fails without
      // touching the disk. Index 0 holds the entry count and index 1 the byte total.
      var source = measure(from);
      // COPY_LIMIT is 268435456 bytes. A source of 314572800 bytes fails here, and the message
      // reports 314572800 / 1048576 = 300 MB, rounded down by integer division.
      if (source[1] > copyLimit)
         return new Result(Outcome.FAILED,
            "on another file system and " + source[1] / (1024 * 1024)
            + " MB, too much to copy during a start");

      var parent = to.toAbsolutePath().getParent();
      // The copy sits in the target's parent folder, so the final Files.move is a rename inside
      // one file system. For example, a target named queue gives the name .queue.moving.
      var temporary = parent.resolve("." + to.getFileName() + ".moving");
      // This must run before copyTree, which creates the temporary root itself and would fail if
      // that root still existed.
      deleteTree(temporary); // left over from an earlier attempt
      try
      {
         copyTree(from, temporary);
         var copy = measure(temporary);
         // Only entry counts and byte totals are compared, not contents. A mismatch throws, so the
         // catch below removes the copy.
         if (copy[0] != source[0] || copy[1] != source[1])
            throw new IOException("the copy differs: " + copy[0] + " entries and "
               + copy[1] + " bytes instead of " + source[0] + " and " + source[1]);
         // If the target appeared during the copy, this throws FileAlreadyExistsException; the
         // copy is then deleted, and move reports TARGET_EXISTS.
         Files.move(temporary, to);
      }
      catch (IOException | RuntimeException e)
      {
         // A failure during cleanup is dropped, so that the first exception is the one rethrown.
         try { deleteTree(temporary); } catch (IOException ignored) {}
         throw e; // the original is untouched
      }
      try
      {
         // The original is removed only once the copy sits under the target's name. If this
         // deletion stops part way, the outcome is still MOVED, and the error text tells the
         // caller that the old place needs cleaning up.
         deleteTree(from);
         return new Result(Outcome.MOVED, null);
      }
      catch (IOException e)
      {
         return new Result(Outcome.MOVED, e.getClass().getSimpleName()+": "+e.getMessage());
      }
   }

   /** {@code [entries with the root, bytes]} */
   static long[] measure( Path root ) throws IOException
   {
      // The totals live in an array so the anonymous visitor can change them; a captured local
      // variable must be effectively final.
      var totals = new long[2];
      Files.walkFileTree(root, new SimpleFileVisitor<Path>()
      {
         @Override
         public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attributes )
         {
            // Each folder, the root included, counts as one entry and adds no bytes.
            totals[0]++;
            return FileVisitResult.CONTINUE;
         }

         @Override
         public FileVisitResult visitFile( Path file, BasicFileAttributes attributes )
         {
            totals[0]++;
            // walkFileTree does not follow links by default, so a link counts as an entry with no
            // bytes, as does any other entry that is not a regular file. visitFileFailed is not
            // overridden, so an unreadable entry makes the walk throw.
            if (attributes.isRegularFile())
               totals[1] += attributes.size();
            return FileVisitResult.CONTINUE;
         }
      });
      return totals;
   }

   /** a fresh tree: the target must not exist yet */
   private static void copyTree( Path from, Path to ) throws IOException
   {
      Files.walkFileTree(from, new SimpleFileVisitor<Path>()
      {
         @Override
         public FileVisitResult preVisitDirectory( Path dir, BasicFileAttributes attributes
         ) throws IOException
         {
            // Going through toString lets the path resolve even when the two paths come from
            // different providers. For example, from /a/queue, dir /a/queue/x and to
            // /b/.queue.moving give /b/.queue.moving/x.
            var target = to.resolve(from.relativize(dir).toString());
            // Copying a folder creates only an empty folder with its attributes; its contents
            // follow as the walk goes down. The root is created on the first call, which is why
            // the target must not exist yet.
            Files.copy(dir, target, StandardCopyOption.COPY_ATTRIBUTES,
               LinkOption.NOFOLLOW_LINKS);
            return FileVisitResult.CONTINUE;
         }

         @Override
         public FileVisitResult visitFile( Path file, BasicFileAttributes attributes
         ) throws IOException
         {
            // With NOFOLLOW_LINKS, a link is copied as a link and not as the file it points to.
            Files.copy(file, to.resolve(from.relativize(file).toString()),
               StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
            return FileVisitResult.CONTINUE;
         }
      });
   }

   /** symlinks are removed as themselves, never followed */
   static void deleteTree( Path root ) throws IOException
   {
      // A missing root does nothing, which lets copyFolder call this on a temporary folder that
      // may not exist.
      if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS))
         return;
      Files.walkFileTree(root, new SimpleFileVisitor<Path>()
      {
         @Override
         public FileVisitResult visitFile( Path file, BasicFileAttributes attributes
         ) throws IOException
         {
            // Because the walk does not follow links, links and files are both deleted as entries
            // here.
            Files.delete(file);
            return FileVisitResult.CONTINUE;
         }

         @Override
         public FileVisitResult postVisitDirectory( Path dir, IOException failure
         ) throws IOException
         {
            // A failure while listing this folder is rethrown, so the walk stops instead of trying
            // to delete a folder that still has contents.
            if (failure != null)
               throw failure;
            // This runs after all of the folder's children were visited and deleted, so the folder
            // is empty by now.
            Files.delete(dir);
            return FileVisitResult.CONTINUE;
         }
      });
   }

   /** recreates the link at the new place, so that it points where it pointed before */
   private static void moveLink( Path from, Path to ) throws IOException
   {
      // readSymbolicLink returns the stored target as written, which may be relative to the link's
      // folder.
      var target = Files.readSymbolicLink(from);
      if (!target.isAbsolute())
      {
         // the new link lies in another folder, keep the (possibly dangling) target
         var oldFolder = from.toAbsolutePath().getParent();
         var newFolder = to.toAbsolutePath().getParent();
         var absolute = oldFolder.resolve(target).normalize();
         // For example, a link /cfg/data pointing to ../shared and moved to /game/mc-sync/data:
         // absolute is /shared, so the new target becomes ../../shared. An absolute target is kept
         // as it is.
         target = newFolder.relativize(absolute);
      }
      // If the target appeared meanwhile, this throws FileAlreadyExistsException before the source
      // is touched.
      Files.createSymbolicLink(to, target);
      try
      {
         Files.delete(from);
      }
      catch (IOException e)
      {
         // Removing the new link restores the state before the call, so the link exists only at
         // its old place.
         Files.deleteIfExists(to);
         throw e;
      }
   }

   /**
    * The file always keeps at least one of its two names: the hard link adds the new name, and
    * then the old one is removed. If that removal fails, the new name is taken away again.
    */
   private static void moveFile( Path from, Path to ) throws IOException
   {
      // read before the move, restored afterwards when the move changed them
      var permissions = FolderMigration.permissions(from);

      // a hard link first: createLink fails rather than replace an existing
      // target. When linking is not possible, a plain move follows
      boolean linked;
      try
      {
         // createLink takes the new name first and the existing file second. Hard links work only
         // within one file system, so a failure here falls through to Files.move.
         Files.createLink(to, from);
         linked = true;
      }
      catch (FileAlreadyExistsException e)
      {
         throw e; // the target appeared in the meantime
      }
      catch (IOException | UnsupportedOperationException | SecurityException e)
      {
         linked = false;
      }

      if (linked)
         try
         {
            Files.delete(from);
         }
         catch (IOException e)
         {
            Files.deleteIfExists(to); // leave things as they were
            throw e;
         }
      else
         Files.move(from, to);

      try // best effort, a failure here must not undo the move
      {
         // The set is non-null only on stores with a POSIX view. The permissions are written only
         // when those read back after the move differ from those read before it.
         if (permissions != null && !permissions.equals(FolderMigration.permissions(to)))
            Files.setPosixFilePermissions(to, permissions);
      }
      catch (IOException | UnsupportedOperationException | SecurityException ignored)
      {
         // nothing to be done about it
      }
   }

   /**
    * the POSIX permissions when they can be read at all, otherwise null
    */
   static Set<PosixFilePermission> permissions( Path file )
   {
      try
      {
         // A store without a POSIX view gives null instead of an exception, so moveFile skips the
         // restore.
         if (!Files.getFileStore(file).supportsFileAttributeView(PosixFileAttributeView.class))
            return null;
         // With NOFOLLOW_LINKS, a link's own permissions would be read, but moveFile calls this
         // only for regular files.
         return Files.getPosixFilePermissions(file, LinkOption.NOFOLLOW_LINKS);
      }
      catch (IOException | UnsupportedOperationException | SecurityException e)
      {
         return null;
      }
   }
}
