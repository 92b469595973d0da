/*
 * Remembers which players have switched Discord chat off with /mcsync toggle. Players are keyed by
 * name, lower-cased, because the dispatcher asks with the names of online players. The set is
 * loaded once from a Store and saved back through it after every toggle; IN_MEMORY keeps nothing
 * across a restart, and file keeps one name per line in an owner-only text file.
 */
package eu.mc.sync.logic.services.player;

import eu.mc.sync.config.FileConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The players who do not want to see Discord chat in game.
 */
public final class DiscordChatMutes {

    /** Where the muted names are kept between restarts. */
    public interface Store {

        /** The muted names saved last, empty when there are none. */
        Set<String> load();

        /** Replaces what is kept with these names. */
        void save(Set<String> muted);
    }

    /** Keeps nothing: every player hears Discord chat again after a restart. */
    public static final Store IN_MEMORY = new Store() {
        @Override
        public Set<String> load() {
            return Collections.emptySet();
        }

        @Override
        public void save(Set<String> muted) {
        }
    };

    private final Store store;
    /** Lower-cased names; guarded by this object's monitor. */
    private final Set<String> muted = new LinkedHashSet<>();

    public DiscordChatMutes(Store store) {
        this.store = store == null ? IN_MEMORY : store;
        try {
            for (String name : this.store.load()) {
                muted.add(key(name));
            }
        } catch (RuntimeException e) {
            // An unreadable store starts with nobody muted rather than stopping the core.
        }
    }

    /**
     * Flips the player's choice and saves it.
     *
     * @param name the player's name
     * @return true when Discord chat is now off for the player
     */
    public synchronized boolean toggle(String name) {
        String key = key(name);
        boolean nowMuted = muted.add(key);
        if (!nowMuted) {
            muted.remove(key);
        }
        try {
            store.save(Collections.unmodifiableSet(new LinkedHashSet<>(muted)));
        } catch (RuntimeException e) {
            // The choice holds in memory even when saving fails; it is only lost at the next restart.
        }
        return nowMuted;
    }

    /** Whether the player has Discord chat switched off. */
    public synchronized boolean isMuted(String name) {
        return name != null && muted.contains(key(name));
    }

    private static String key(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A store in a text file, one name per line, written owner-only. A missing file means
     * nobody is muted; a file that cannot be read or written throws UncheckedIOException.
     */
    public static Store file(Path file) {
        return new Store() {
            @Override
            public Set<String> load() {
                Set<String> names = new LinkedHashSet<>();
                try {
                    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                        if (!line.trim().isEmpty()) {
                            names.add(line.trim());
                        }
                    }
                } catch (NoSuchFileException e) {
                    // Nobody has muted yet.
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return names;
            }

            @Override
            public void save(Set<String> muted) {
                StringBuilder text = new StringBuilder();
                for (String name : muted) {
                    text.append(name).append('\n');
                }
                try {
                    Files.createDirectories(file.toAbsolutePath().getParent());
                    FileConfig.writeOwnerOnly(file, text.toString().getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }
}
