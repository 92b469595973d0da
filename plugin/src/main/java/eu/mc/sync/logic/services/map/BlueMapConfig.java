/*
 * Finds BlueMap's webserver.conf in the plugin or mod layout under a server directory and pulls
 * the enabled flag and the port out of it with line-anchored patterns. It also lists map ids from
 * the maps directory beside that file. find reads the first existing file and parse turns its text
 * into a WebServer; mapIds works on its own. The file's block structure is not read, so the first
 * matching line anywhere in the file counts.
 */
package eu.mc.sync.logic.services.map;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads BlueMap's webserver config: whether its webserver runs and on which port. An
 * absent or unreadable file means unknown; the caller decides what unknown costs. Parsed
 * with patterns, line by line. */
final class BlueMapConfig {

    /** The plugin layout first, then the mod layout. */
    static final String[] LOCATIONS = {"plugins/BlueMap/webserver.conf", "config/bluemap/webserver.conf"};

    /**
     * Multiline mode anchors at each line start, allows leading spaces and either : or =, and the
     * word boundary keeps a value such as truex from matching.
     */
    private static final Pattern ENABLED = Pattern.compile("(?m)^\\s*enabled\\s*[:=]\\s*(true|false)\\b");
    /**
     * Example: "port: 8100" gives 8100. "port: 123456" does not match, because the boundary fails
     * after five digits and fewer digits fail too.
     */
    private static final Pattern PORT = Pattern.compile("(?m)^\\s*port\\s*[:=]\\s*(\\d{1,5})\\b");

    private BlueMapConfig() {}

    static final class WebServer {
        private final boolean enabled;
        private final int port;

        WebServer(boolean enabled, int port) {
            this.enabled = enabled;
            this.port = port;
        }

        /** On unless the file says off. */
        boolean enabled() {
            return enabled;
        }

        /** 0-65535, 0 when the file had none. */
        int port() {
            return port;
        }
    }

    /** BlueMap's map ids, one <id>.conf each in the maps directory next to the first
     * config location that has one, sorted, up to the limit. */
    static List<String> mapIds(File serverDirectory, int limit) {
        List<String> ids = new ArrayList<String>();
        if (serverDirectory == null) return ids;
        for (String location : LOCATIONS) {
            // In both layouts the maps directory sits beside webserver.conf.
            File maps = new File(new File(serverDirectory, location).getParentFile(), "maps");
            String[] names = maps.list();
            // list returns null when the directory is missing or cannot be read, and the next
            // layout is then tried.
            if (names == null) continue;
            // Sorting before the limit check makes the kept ids the first ones in name order; for
            // example, world.conf yields world.
            Arrays.sort(names);
            for (String name : names) {
                if (name.endsWith(".conf") && ids.size() < limit) {
                    ids.add(name.substring(0, name.length() - ".conf".length()));
                }
            }
            // The first layout that has a maps directory decides the result, even when it holds no
            // .conf files.
            return ids;
        }
        return ids;
    }

    /** Finds the webserver.conf under the server directory, null when no known location has
     * it or it cannot be read. */
    static WebServer find(File serverDirectory) {
        if (serverDirectory == null) return null;
        for (String location : LOCATIONS) {
            File file = new File(serverDirectory, location);
            // Only the first existing file is read; a read error returns null without trying the
            // other layout.
            if (!file.isFile()) continue;
            try {
                return parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    static WebServer parse(String text) {
        Matcher enabled = ENABLED.matcher(text);
        Matcher port = PORT.matcher(text);
        // Five digits allow values up to 99999, and 65536 or more becomes 0, the same as a missing
        // port.
        int number = port.find() ? Integer.parseInt(port.group(1)) : 0;
        // Only a literal false turns the webserver off; a file with no enabled line leaves it on.
        return new WebServer(!enabled.find() || Boolean.parseBoolean(enabled.group(1)),
                number < 65536 ? number : 0);
    }
}
