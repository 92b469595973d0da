/*
 * The file manager's ops: list, read, write, create, delete, copy, move, search, zip with archive
 * fetch and discard, upload pieces, history versions and restore, and info. handle builds a
 * FileSandbox and a FilePolicy from one settings snapshot and the caller for every request, so
 * each path goes through the sandbox and each change through the policy's gates, and turns every
 * failure into exactly one failure answer. Changed files are written to a temporary sibling, the
 * old content is kept in FileHistory, and the new file is installed with FileTools.replace. The
 * caller's name and rights come from the signed request (Caller.of) or, for map visitors, from
 * MapShare, which grants none.
 */
package eu.mc.sync.logic.services.files;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import eu.mc.sync.config.McSyncPaths;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers one file-manager request with one frame. The ops and their fields are listed in the
 * README; every answer echoes the request's {@code id}, and a failure carries {@code error} and
 * {@code detail} as {@link FileFrame#failure} writes them.
 */
public final class FileOperations {

    /** The largest file {@code read} answers with; larger ones are fetched as an archive. */
    static final long READ_BYTES = 8L * 1024 * 1024;
    /** The largest piece, and the default one, an {@code archive.fetch} answers with. */
    static final int PIECE_BYTES = 4 * 1024 * 1024;
    /** The most entries one {@code list} answer carries, so its header stays well below 512 kB. */
    static final int LIST_ENTRIES = 5000;

    private static final LinkOption NO_LINKS = LinkOption.NOFOLLOW_LINKS;

    /** Who asks, with the rights the dashboard granted. Compared by identity. */
    public static final class Caller {
        public final boolean mayWrite;
        public final boolean mayRestore;
        /** The dashboard user or map visitor, for logs and per-user limits; may be null. */
        public final String name;

        public Caller(boolean mayWrite, boolean mayRestore, String name) {
            this.mayWrite = mayWrite;
            this.mayRestore = mayRestore;
            this.name = name;
        }

        /** The caller a signed request names: {@code user}, and the rights {@code write} and {@code restore}. */
        public static Caller of(FileFrame request) throws FileAccessException {
            String user = request.string("user");
            if (user == null || user.trim().isEmpty()) {
                throw new FileAccessException(FileAccessException.BAD_REQUEST, "user");
            }
            return new Caller(request.flag("write"), request.flag("restore"), user.trim());
        }
    }

    /** Where changes are logged. */
    public interface Log {
        void info(String message);
    }

    /** Whether direct channels can be offered here. */
    public interface Direct {
        boolean available();
    }

    /** What the server runs, for the info answer; either may be null. */
    public interface Runtime {
        String loader();
        String minecraft();
    }

    /** Fills a temporary file with the content about to be installed. */
    private interface Content {
        void write(Path temporary) throws IOException;
    }

    private final Gson gson;
    private final FilesSettings.Source settings;
    private final File server;
    private final File dataHome;
    /** The store to hide; null when it is a shared config folder, which the data rule covers. */
    private final File store;
    private final Log log;
    private final Direct direct;
    private final Runtime runtime;
    private final FileHistory history;
    private final FileHashes hashes = new FileHashes();
    private final FileUploads uploads;
    private final FileArchives archives;

    public FileOperations(Gson gson, FilesSettings.Source settings, File server, File dataHome, File store,
                          File workFolder, Log log, Direct direct, Runtime runtime) {
        this.gson = gson;
        this.settings = settings;
        this.server = server;
        this.dataHome = dataHome;
        // A store that is server/config itself would hide all of config/.
        this.store = McSyncPaths.isSharedConfig(store) ? null : store;
        this.log = log;
        this.direct = direct;
        this.runtime = runtime;
        TempSpace temp = new TempSpace(workFolder);
        this.history = new FileHistory(workFolder == null ? null : new File(workFolder, "history"));
        // The sweep reaches the uploads through the field, which is set right after.
        this.uploads = new FileUploads(temp, history, hashes, log, this::sweepUploads);
        this.archives = new FileArchives(temp);
    }

    private void sweepUploads() {
        uploads.sweep(System.currentTimeMillis());
    }

    /** Leftovers of an earlier run: archives (their tokens are gone), stale partials, old versions. */
    public void cleanUp() {
        archives.removeLeftovers();
        sweepUploads();
        history.sweep(false);
    }

    /** Answer one request; never throws. */
    public FileFrame handle(FileFrame request, Caller caller) {
        String op = request.string("op");
        try {
            FilesSettings current = settings.get();
            if ("info".equals(op)) return info(request, caller, current);
            if (current.mode() == FilesSettings.Mode.OFF) {
                throw new FileAccessException(FileAccessException.DISABLED, "files.mode");
            }
            FilePolicy policy = new FilePolicy(sandbox(current), current, caller);
            switch (op == null ? "" : op) {
                case "list": return list(request, policy, current);
                case "read": return read(request, policy);
                case "write": return write(request, policy, current, caller);
                case "create": return create(request, policy, caller);
                case "delete": return delete(request, policy, caller);
                case "copy": return copy(request, policy, caller);
                case "move": return move(request, policy, caller);
                case "search": return search(request, policy);
                case "zip": return archives.create(request, policy, caller);
                case "archive.fetch": return fetch(request);
                case "archive.discard":
                    archives.discard(request.string("token"));
                    return new FileFrame(request.answer());
                case "upload":
                    // FileUploads checks the target but not the write right.
                    policy.requireWriting();
                    return uploads.piece(request, policy, current, caller);
                case "versions": return versions(request, policy);
                case "restore": return restore(request, policy, caller);
                default:
                    throw new FileAccessException(FileAccessException.BAD_REQUEST, op == null ? "no op" : "op");
            }
        } catch (FileAccessException e) {
            return request.failure(e);
        } catch (NoSuchFileException e) {
            return request.failure(new FileAccessException(FileAccessException.NOT_FOUND, null));
        } catch (FileAlreadyExistsException e) {
            return request.failure(new FileAccessException(FileAccessException.EXISTS, null));
        } catch (IOException | RuntimeException e) {
            return request.failure(new FileAccessException(FileAccessException.IO,
                    e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName()));
        }
    }

    private FileSandbox sandbox(FilesSettings current) throws FileAccessException {
        try {
            if (server == null) throw new IOException("no server folder");
            return new FileSandbox(server, dataHome, store, current.hidden());
        } catch (IOException e) {
            throw new FileAccessException(FileAccessException.DISABLED, "no server folder");
        }
    }

    /** {@code info}: what this server's file manager allows this caller, and what it runs. */
    private FileFrame info(FileFrame request, Caller caller, FilesSettings current) {
        JsonObject answer = request.answer();
        answer.addProperty("mode", current.mode().wire());
        answer.addProperty("write", current.mode().allowsWriting() && caller.mayWrite);
        answer.addProperty("restore", caller.mayRestore);
        answer.addProperty("p2p", current.p2p() && direct.available());
        answer.addProperty("allowCode", current.allowCode());
        answer.addProperty("maxUpload", current.maxUploadBytes());
        answer.addProperty("maxRead", READ_BYTES);
        answer.addProperty("piece", PIECE_BYTES);
        answer.addProperty("loader", runtime.loader());
        answer.addProperty("minecraft", runtime.minecraft());
        return new FileFrame(answer);
    }

    /** {@code list}: the visible entries of a folder, by name, without partial uploads. */
    private FileFrame list(FileFrame request, FilePolicy policy, FilesSettings current)
            throws IOException, FileAccessException {
        FileSandbox fence = policy.fence();
        Path folder = policy.mayRead(request.string("path"));
        if (!Files.exists(folder)) throw new FileAccessException(FileAccessException.NOT_FOUND, request.string("path"));
        if (!Files.isDirectory(folder)) {
            throw new FileAccessException(FileAccessException.NOT_A_DIRECTORY, request.string("path"));
        }
        List<Path> children = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
            for (Path child : stream) children.add(child);
        }
        Collections.sort(children);
        JsonArray entries = new JsonArray();
        boolean truncated = false;
        for (Path child : children) {
            String name = child.getFileName().toString();
            if (FileUploads.isPart(name) || !policy.mayRead(child)) continue;
            if (entries.size() >= LIST_ENTRIES) {
                truncated = true;
                break;
            }
            BasicFileAttributes attributes;
            try {
                attributes = Files.readAttributes(child, BasicFileAttributes.class);
            } catch (IOException e) {
                continue;
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("name", name);
            entry.addProperty("dir", attributes.isDirectory());
            entry.addProperty("size", attributes.isDirectory() ? 0 : attributes.size());
            entry.addProperty("mtime", attributes.lastModifiedTime().toMillis());
            if (Files.isSymbolicLink(child)) entry.addProperty("link", true);
            if (!current.allowCode() && (FileSandbox.isCode(name) || FileSandbox.isCodePath(fence.relative(child)))) {
                entry.addProperty("code", true);
            }
            if (FilePolicy.isEssential(fence, child)) entry.addProperty("essential", true);
            if (fence.isMasked(child)) entry.addProperty("masked", true);
            entries.add(entry);
        }
        JsonObject answer = request.answer();
        answer.addProperty("path", fence.relative(folder));
        answer.add("entries", entries);
        answer.addProperty("truncated", truncated);
        return new FileFrame(answer);
    }

    /** {@code read}: a file's content as the payload, masked where its secrets must not show. */
    private FileFrame read(FileFrame request, FilePolicy policy) throws IOException, FileAccessException {
        FileSandbox fence = policy.fence();
        Path path = policy.mayRead(request.string("path"));
        File file = path.toFile();
        if (!file.exists()) throw new FileAccessException(FileAccessException.NOT_FOUND, request.string("path"));
        if (file.isDirectory()) throw new FileAccessException(FileAccessException.IS_A_DIRECTORY, request.string("path"));
        if (file.length() > READ_BYTES) throw new FileAccessException(FileAccessException.TOO_LARGE, "read");
        byte[] bytes = Files.readAllBytes(path);
        boolean masked = fence.isMasked(path);
        byte[] shown = masked ? SecretFiles.mask(fence.realRelative(path), bytes) : bytes;
        JsonObject answer = request.answer();
        answer.addProperty("path", fence.relative(path));
        answer.addProperty("size", bytes.length);
        answer.addProperty("mtime", file.lastModified());
        // The hash of the content on disk; a write sends it back to prove it saw this version.
        answer.addProperty("hash", FileHashes.of(bytes));
        answer.addProperty("binary", FileTools.isBinary(shown));
        if (masked) answer.addProperty("masked", true);
        return FileTools.packed(answer, shown, !FileTools.isPacked(file.getName()));
    }

    /** {@code write}: saves the payload as the file, guarded by the hash the caller read. */
    private FileFrame write(FileFrame request, FilePolicy policy, FilesSettings current, Caller caller)
            throws IOException, FileAccessException {
        policy.requireWriting();
        String requested = request.string("path");
        Path path = policy.mayModify(requested);
        File file = path.toFile();
        if (file.isDirectory()) throw new FileAccessException(FileAccessException.IS_A_DIRECTORY, requested);
        byte[] bytes = request.payload();
        if (bytes.length > current.maxUploadBytes()) throw new FileAccessException(FileAccessException.TOO_LARGE, null);
        policy.checkContent(bytes);
        String base = request.string("hash");
        // A hash that no longer matches means the file changed (or went) since the caller read it.
        if (base != null && (!file.isFile() || !base.equals(hashes.hash(file)))) {
            throw new FileAccessException(FileAccessException.CONFLICT, requested);
        }
        if (base == null && file.exists() && !request.flag("overwrite")) {
            throw new FileAccessException(FileAccessException.EXISTS, requested);
        }
        byte[] content = file.isFile() && policy.fence().isMasked(path)
                ? SecretFiles.unmask(bytes, Files.readAllBytes(path)) : bytes;
        String relative = policy.fence().relative(path);
        install(path, relative, temporary -> Files.write(temporary, content));
        log.info("[Files] " + caller.name + " wrote " + relative + " (" + content.length + " bytes)");
        return written(request, relative, file, content);
    }

    private static FileFrame written(FileFrame request, String relative, File file, byte[] content) {
        JsonObject answer = request.answer();
        answer.addProperty("path", relative);
        answer.addProperty("size", content.length);
        answer.addProperty("mtime", file.lastModified());
        answer.addProperty("hash", FileHashes.of(content));
        return new FileFrame(answer);
    }

    /** {@code create}: an empty file, or a folder with {@code dir}, with missing parents. */
    private FileFrame create(FileFrame request, FilePolicy policy, Caller caller)
            throws IOException, FileAccessException {
        policy.requireWriting();
        String requested = request.string("path");
        Path path = policy.mayCreate(requested);
        if (Files.exists(path, NO_LINKS)) throw new FileAccessException(FileAccessException.EXISTS, requested);
        if (request.flag("dir")) {
            Files.createDirectories(path);
        } else {
            Files.createDirectories(path.getParent());
            Files.createFile(path);
        }
        String relative = policy.fence().relative(path);
        log.info("[Files] " + caller.name + " created " + relative);
        JsonObject answer = request.answer();
        answer.addProperty("path", relative);
        answer.addProperty("mtime", path.toFile().lastModified());
        return new FileFrame(answer);
    }

    /**
     * {@code delete}: every named path must pass the removal gate, or nothing is deleted. Inside a
     * folder, entries the policy keeps are skipped and counted. A file deleted by name keeps its
     * last content in history.
     */
    private FileFrame delete(FileFrame request, FilePolicy policy, Caller caller)
            throws IOException, FileAccessException {
        policy.requireWriting();
        FileSandbox fence = policy.fence();
        List<String> requested = FileTools.strings(request.header().get("paths"));
        if (request.string("path") != null) requested.add(request.string("path"));
        if (requested.isEmpty()) throw new FileAccessException(FileAccessException.BAD_REQUEST, "nothing to delete");
        List<Path> targets = new ArrayList<>();
        for (String each : requested) {
            Path target = policy.mayRemove(each);
            if (!Files.exists(target, NO_LINKS)) throw new FileAccessException(FileAccessException.NOT_FOUND, each);
            targets.add(target);
        }
        int[] counts = {0, 0};
        for (Path target : targets) {
            if (Files.isDirectory(target, NO_LINKS)) {
                removeTree(policy, target, counts);
                continue;
            }
            if (Files.isRegularFile(target, NO_LINKS)) history.keep(fence.relative(target), target.toFile());
            Files.delete(target);
            hashes.forget(target.toFile());
            counts[0]++;
        }
        log.info("[Files] " + caller.name + " deleted " + String.join(", ", requested)
                + " (" + counts[0] + " removed, " + counts[1] + " kept)");
        JsonObject answer = request.answer();
        answer.addProperty("removed", counts[0]);
        answer.addProperty("skipped", counts[1]);
        return new FileFrame(answer);
    }

    private void removeTree(FilePolicy policy, Path root, int[] counts) throws IOException {
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                if (policy.mayRemoveInside(dir)) return FileVisitResult.CONTINUE;
                counts[1]++;
                return FileVisitResult.SKIP_SUBTREE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                if (!policy.mayRemoveFile(file)) {
                    counts[1]++;
                    return FileVisitResult.CONTINUE;
                }
                try {
                    Files.delete(file);
                    hashes.forget(file.toFile());
                    counts[0]++;
                } catch (IOException e) {
                    counts[1]++;
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException e) {
                counts[1]++;
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException e) {
                // A folder that still holds something kept stays.
                try {
                    Files.delete(dir);
                    counts[0]++;
                } catch (IOException notEmpty) {
                    // kept
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * {@code copy}: a file or folder from {@code from} to {@code to}. A file may replace another
     * with {@code overwrite}; a folder only lands where nothing is. Inside a folder, entries the
     * policy refuses are skipped and counted; masked files are copied masked.
     */
    private FileFrame copy(FileFrame request, FilePolicy policy, Caller caller) throws IOException, FileAccessException {
        policy.requireWriting();
        FileSandbox fence = policy.fence();
        String fromText = request.string("from");
        String toText = request.string("to");
        Path from = policy.mayRead(fromText);
        if (!Files.exists(from)) throw new FileAccessException(FileAccessException.NOT_FOUND, fromText);
        policy.requireCopyable(from, fromText);
        Path to = policy.mayCreate(toText);
        boolean folder = Files.isDirectory(from);
        if (folder && to.startsWith(from)) throw new FileAccessException(FileAccessException.BAD_REQUEST, "into itself");
        if (Files.exists(to, NO_LINKS) && (folder || Files.isDirectory(to) || !request.flag("overwrite"))) {
            throw new FileAccessException(FileAccessException.EXISTS, toText);
        }
        if (folder ? !policy.mayCopyInside(from, from) : !policy.mayCopyFile(from, to)) {
            throw new FileAccessException(FileAccessException.CODE, from.getFileName().toString());
        }
        int[] counts = {0, 0};
        if (folder) {
            copyTree(policy, from, to, counts);
        } else {
            install(to, fence.relative(to), temporary -> copyShown(fence, from, temporary));
            counts[0]++;
        }
        log.info("[Files] " + caller.name + " copied " + fence.relative(from) + " to " + fence.relative(to)
                + " (" + counts[0] + " files)");
        JsonObject answer = request.answer();
        answer.addProperty("copied", counts[0]);
        answer.addProperty("skipped", counts[1]);
        return new FileFrame(answer);
    }

    private static void copyTree(FilePolicy policy, Path from, Path to, int[] counts) throws IOException {
        Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                if (!policy.mayCopyInside(dir, dir)) {
                    counts[1]++;
                    return FileVisitResult.SKIP_SUBTREE;
                }
                Files.createDirectories(to.resolve(from.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                Path destination = to.resolve(from.relativize(file).toString());
                if (FileUploads.isPart(file.getFileName().toString()) || !policy.mayCopyFile(file, destination)) {
                    counts[1]++;
                    return FileVisitResult.CONTINUE;
                }
                try {
                    copyShown(policy.fence(), file, destination);
                    counts[0]++;
                } catch (IOException e) {
                    counts[1]++;
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException e) {
                counts[1]++;
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** Copies a file as the dashboard may see it: a masked file as its masked copy. */
    private static void copyShown(FileSandbox fence, Path from, Path to) throws IOException {
        if (fence.isMasked(from)) {
            Files.write(to, SecretFiles.mask(fence.realRelative(from), Files.readAllBytes(from)));
        } else {
            Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * {@code move}: renames or moves {@code from} to {@code to}. The source must be movable and no
     * code, and a folder must carry no code where it is or where it lands. With {@code overwrite}
     * a file may replace another file, which is kept in history.
     */
    private FileFrame move(FileFrame request, FilePolicy policy, Caller caller) throws IOException, FileAccessException {
        policy.requireWriting();
        FileSandbox fence = policy.fence();
        String fromText = request.string("from");
        String toText = request.string("to");
        Path from = policy.mayRead(fromText);
        if (!Files.exists(from, NO_LINKS)) throw new FileAccessException(FileAccessException.NOT_FOUND, fromText);
        policy.requireMovable(from, fromText);
        policy.requireNotCode(from);
        // Under another name its secrets would no longer be masked.
        if (fence.isMasked(from)) throw new FileAccessException(FileAccessException.FORBIDDEN, fromText);
        Path to = policy.mayCreate(toText);
        if (to.startsWith(from)) throw new FileAccessException(FileAccessException.BAD_REQUEST, "into itself");
        if (policy.movesCode(from, to)) throw new FileAccessException(FileAccessException.CODE, from.getFileName().toString());
        boolean replace = Files.exists(to, NO_LINKS);
        if (replace && (!request.flag("overwrite") || Files.isDirectory(to, NO_LINKS)
                || Files.isDirectory(from, NO_LINKS))) {
            throw new FileAccessException(FileAccessException.EXISTS, toText);
        }
        if (replace) history.keep(fence.relative(to), to.toFile());
        Files.createDirectories(to.getParent());
        if (replace) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.move(from, to);
        }
        hashes.forget(from.toFile());
        hashes.forget(to.toFile());
        log.info("[Files] " + caller.name + " moved " + fence.relative(from) + " to " + fence.relative(to));
        JsonObject answer = request.answer();
        answer.addProperty("path", fence.relative(to));
        return new FileFrame(answer);
    }

    /** {@code search}: by name or content below a folder, see {@link FileSearch}. */
    private static FileFrame search(FileFrame request, FilePolicy policy) throws IOException, FileAccessException {
        FileSearch.Result result = FileSearch.run(request, policy);
        JsonObject answer = request.answer();
        answer.add("hits", result.hits);
        answer.addProperty("truncated", result.truncated);
        return new FileFrame(answer);
    }

    /** {@code archive.fetch}: one piece of a packed archive, from {@code offset}, at most {@code length}. */
    private FileFrame fetch(FileFrame request) throws IOException, FileAccessException {
        String token = request.string("token");
        File file = archives.file(token);
        long size = file.length();
        long offset = request.number("offset", 0);
        long length = Math.min(PIECE_BYTES, request.number("length", PIECE_BYTES));
        if (offset < 0 || offset > size || length < 0) {
            throw new FileAccessException(FileAccessException.BAD_REQUEST, "bad range");
        }
        byte[] piece = new byte[(int) Math.min(length, size - offset)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(offset);
            in.readFully(piece);
        }
        JsonObject answer = request.answer();
        answer.addProperty("token", token);
        answer.addProperty("offset", offset);
        answer.addProperty("size", size);
        answer.addProperty("done", offset + piece.length == size);
        return new FileFrame(answer, piece);
    }

    /** {@code versions}: the kept versions of a file, newest first. */
    private FileFrame versions(FileFrame request, FilePolicy policy) throws FileAccessException {
        policy.requireRestore();
        Path path = policy.mayRead(request.string("path"));
        JsonObject answer = request.answer();
        answer.addProperty("path", policy.fence().relative(path));
        answer.add("versions", gson.toJsonTree(history.versions(policy.fence().relative(path))));
        return new FileFrame(answer);
    }

    /** {@code restore}: installs a kept version again; the current content becomes a version itself. */
    private FileFrame restore(FileFrame request, FilePolicy policy, Caller caller)
            throws IOException, FileAccessException {
        policy.requireRestore();
        policy.requireWriting();
        String requested = request.string("path");
        Path path = policy.mayModify(requested);
        if (Files.isDirectory(path)) throw new FileAccessException(FileAccessException.IS_A_DIRECTORY, requested);
        String relative = policy.fence().relative(path);
        File old = history.version(relative, request.number("version", -1));
        if (old == null) throw new FileAccessException(FileAccessException.NOT_FOUND, "version");
        byte[] content = Files.readAllBytes(old.toPath());
        policy.checkContent(content);
        install(path, relative, temporary -> Files.write(temporary, content));
        log.info("[Files] " + caller.name + " restored " + relative + " from " + request.number("version", -1));
        return written(request, relative, path.toFile(), content);
    }

    /**
     * Writes new content beside the file (beside a link's target), keeps the current file in
     * history and installs the new one through {@link FileTools#replace}.
     */
    private void install(Path target, String relative, Content content) throws IOException {
        File file = target.toFile();
        Files.createDirectories(target.getParent());
        File real = FileTools.realTarget(file);
        File temporary = new File(real.getParentFile(),
                "." + real.getName() + "." + FileTools.token().substring(0, 8) + FileUploads.PART_SUFFIX);
        try {
            content.write(temporary.toPath());
            if (file.isFile()) history.keep(relative, file);
            FileTools.replace(temporary, file);
        } finally {
            FileTools.delete(temporary);
        }
        hashes.forget(file);
    }
}
