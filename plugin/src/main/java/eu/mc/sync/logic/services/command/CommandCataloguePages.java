/*
 * Cuts the command catalogue into the pages CommandCataloguePublisher uploads, and fingerprints
 * it so that an unchanged catalogue is not sent again.
 */
package eu.mc.sync.logic.services.command;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * Paging and fingerprint of the catalogue's usage lines.
 */
final class CommandCataloguePages {

    /** Usage lines per page; with at most 400 lines of 300 chars a page stays near 30 KB. */
    static final int PAGE_SIZE = 100;

    private CommandCataloguePages() {
    }

    /**
     * The usages of a {@code commands=N} / {@code cmd=<usage>} block, in order, without the
     * {@code cmd=} key; the count line and anything else is left out.
     */
    static List<String> linesOf(String catalogue) {
        List<String> lines = new ArrayList<>();
        if (catalogue == null) {
            return lines;
        }
        for (String line : catalogue.split("\\R")) {
            if (line.startsWith(CommandCatalogue.COMMAND_KEY)) {
                lines.add(line.substring(CommandCatalogue.COMMAND_KEY.length()));
            }
        }
        return lines;
    }

    /** The hex SHA-256 of the lines joined by line feeds; equal lists give equal fingerprints. */
    static String fingerprint(List<String> lines) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** How many pages the lines fill; at least one, so an empty catalogue is still sent. */
    static int pageCount(int lineCount) {
        return Math.max(1, (lineCount + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /** The lines of page {@code page}, counted from 1; empty past the end. */
    static List<String> page(List<String> lines, int page) {
        int from = Math.min(lines.size(), (page - 1) * PAGE_SIZE);
        return new ArrayList<>(lines.subList(from, Math.min(lines.size(), from + PAGE_SIZE)));
    }
}
