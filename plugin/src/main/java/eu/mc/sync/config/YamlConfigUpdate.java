/*
 * Adds to a user's YAML text every mapping key that a shipped defaults text defines and the user's
 * text lacks. Each missing key's lines, with the comments directly above it, are copied from the
 * defaults, and all existing lines are left as they were. merge splits both texts into lines, and
 * parse builds a tree of Node per mapping key with the range of lines that key owns. collect
 * gathers every dotted path the user has, and walk visits the shipped tree and picks, for each
 * missing key, the user line after which its block goes. Insertions are queued in a map keyed by
 * line and depth, then spliced in from the bottom up so that the line indices still waiting stay
 * valid.
 */
package eu.mc.sync.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adds keys that shipped defaults introduced to a hand-edited YAML config,
 * without reformatting what is already there.
 *
 * <p>It works on lines, not on a parsed tree, so that everything already present
 * is returned verbatim, comments included. Only keys the user does not have are
 * added, and they are added with the comments that precede them in the defaults.</p>
 *
 * <p>It is not a general YAML parser. It handles nested mappings keyed by
 * indentation, block sequences, and ordinary comments. Flow style ({@code {}},
 * {@code []}), anchors and multi-line scalars are out of scope, and flow
 * collections are simply treated as leaf values.</p>
 *
 * <p>It has no dependencies.</p>
 *
 * <p><b>Deletion is not supported, and neither is rewriting a value.</b> A file is
 * never shortened, restructured or re-serialised, and a value is never overwritten;
 * this can only add what is missing.</p>
 */
public final class YamlConfigUpdate {

    /** What {@link #merge} produced. */
    public static final class Result {

        private final String text;
        /**
         * Paths of inserted leaf keys; a missing section contributes each of its leaves rather
         * than its own path.
         */
        private final List<String> added;

        Result(String text, List<String> added) {
            this.text = text;
            // The list is wrapped here, so a caller of merge cannot alter the list that decides
            // changed().
            this.added = Collections.unmodifiableList(added);
        }

        /** The merged file, in the line separator the current file already used. */
        public String text() {
            return text;
        }

        /** Dotted paths that were inserted, in the order they were found. */
        public List<String> added() {
            return added;
        }

        /** Whether {@link #text()} differs from what was passed in. */
        public boolean changed() {
            // Tied to added rather than to a text comparison: when nothing was added, merge
            // returns the current string itself.
            return !added.isEmpty();
        }
    }

    static final Pattern KEY =
        Pattern.compile("^(\\s*)([A-Za-z0-9_.\\-]+|\"[^\"]*\"|'[^']*')\\s*:(\\s.*|)$");

    private YamlConfigUpdate() {
    }

    /**
     * Merges every key defined in {@code defaults} but absent from {@code current}.
     *
     * @param current what is on disk now
     * @param defaults the file shipped with this version, used as the schema
     * @return the merged text; {@link Result#changed()} is false when there was
     *     nothing to add
     */
    public static Result merge(String current, String defaults) {
        // The predicate rejects every path, so only what the user's file holds counts as present.
        return merge(current, defaults, path -> false);
    }

    /**
     * Like {@link #merge(String, String)}, but a shipped key that returns true from
     * {@code skip} is left alone.
     */
    public static Result merge(String current, String defaults, Predicate<String> skip) {
        // A single CRLF anywhere makes every output line end in CRLF; otherwise LF is used.
        String newline = current.contains("\r\n") ? "\r\n" : "\n";
        List<String> mine = lines(current);
        List<String> shipped = lines(defaults);

        Node mineRoot = parse(mine);
        Node shippedRoot = parse(shipped);

        // Every path in the user's file, at any depth.
        Set<String> found = new HashSet<>();
        collect(mineRoot.children, found);
        // A skipped path counts as present, so it is not inserted, and its children are then
        // compared like those of any present section.
        Predicate<String> has = path -> found.contains(path) || skip.test(path);

        // The user's step falls back to the shipped one when the user file has no indented key,
        // and reindent then leaves the copied lines as they are.
        int shippedUnit = indentUnit(shippedRoot, 2);
        int mineUnit = indentUnit(mineRoot, shippedUnit);
        Map<Integer, List<String>> inserts = new TreeMap<>();
        List<String> added = new ArrayList<>();
        // Top-level keys go after the last line of the user's file, index mine.size() - 1, which
        // is -1 for an empty file.
        walk(shippedRoot, shipped, mineRoot, has, shippedUnit, mineUnit, mine.size() - 1, inserts, added);

        if (added.isEmpty()) {
            // Returning the input object keeps its exact text, including a missing final newline.
            return new Result(current, added);
        }
        List<String> out = new ArrayList<>(mine);
        // Highest slot first, so inserting from the bottom of the file up never
        // moves a point that still has something to go there.
        List<Integer> positions = new ArrayList<>(inserts.keySet());
        Collections.reverse(positions);
        for (Integer slot : positions) {
            // floorDiv recovers the line from the slot, and +1 puts the block after that line. For
            // an empty file, slot -1 (line -1, depth 0) gives floorDiv(-1, 32) = -1 and inserts at
            // index 0.
            out.addAll(Math.floorDiv(slot.intValue(), DEPTHS) + 1, inserts.get(slot));
        }
        StringBuilder text = new StringBuilder();
        for (String line : out) {
            // Every line gets a separator, so a changed result always ends with a newline.
            text.append(line).append(newline);
        }
        return new Result(text.toString(), added);
    }

    /** Slots reserved per line when ranking insertion points by depth. */
    static final int DEPTHS = 32;

    /**
     * Compares one shipped level: shippedParent's children are checked against mineParent, the
     * user's node at the same path, or null if the user has none. A missing node is copied whole,
     * with its subtree, so that subtree is not visited again.
     */
    private static void walk(Node shippedParent, List<String> shipped, Node mineParent,
                             Predicate<String> has, int shippedUnit, int mineUnit,
                             int endOfFile, Map<Integer, List<String>> inserts, List<String> added) {
        for (Node node : shippedParent.children) {
            if (has.test(node.path)) {
                // Present, so descend and keep comparing inside it.
                Node mineNode = mineParent == null ? null : mineParent.child(node.path);
                // A present section is compared child by child, so that a single new key deep
                // inside it is still found.
                if (!node.children.isEmpty()) {
                    walk(node, shipped, mineNode, has, shippedUnit, mineUnit, endOfFile, inserts, added);
                }
                continue;
            }
            // Only sections the user kept as a block are extended. A flow section
            // (foo: { a, b }) belongs to the user, and a key added after it would
            // be swallowed into the flow literal rather than read as a sibling.
            int after;
            // A null path marks the synthetic root, so the node is a top-level key.
            if (shippedParent.path == null) {
                after = endOfFile;
            } else if (mineParent != null && mineParent.isBlockSection) {
                // end is the last line the user's section owns, so the new key becomes its last
                // child.
                after = mineParent.end;
            } else {
                // Reached when the user's value for this parent sits on the key line, or when the
                // parent is absent but counts as present through skip; nothing is added there.
                continue;
            }
            List<String> block = new ArrayList<>();
            // Keep the blank line that separated this block in the shipped file.
            int first = node.commentStart;
            // At most one blank line is kept, and only if it directly precedes the block's first
            // comment or key line.
            if (first > 0 && shipped.get(first - 1).trim().isEmpty()) {
                block.add("");
            }
            for (int i = first; i <= node.end; i++) {
                // node.end covers the key's whole subtree in the shipped file, so a missing
                // section arrives with all its children and their comments.
                block.add(reindent(shipped.get(i), shippedUnit, mineUnit));
            }
            // Deeper keys get lower slots, so at the same line they land ahead of
            // shallower keys inserted there.
            int slot = after * DEPTHS + (DEPTHS - 1 - Math.min(DEPTHS - 1, depth(node.path)));
            List<String> at = inserts.get(slot);
            if (at == null) {
                at = new ArrayList<>();
                inserts.put(slot, at);
            }
            // Blocks that share a slot keep the shipped order, because each one is appended.
            at.addAll(block);
            collectLeaves(node, added);
        }
    }

    /** The number of dots in a path, i.e. how deeply the key is nested. */
    private static int depth(String path) {
        int dots = 0;
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) == '.') {
                dots++;
            }
        }
        return dots;
    }

    /** Rewrites the leading spaces of one line for a file that indents differently. */
    private static String reindent(String line, int from, int to) {
        // With equal steps, lines come back untouched.
        if (from == to) {
            return line;
        }
        int indent = indentOf(line);
        if (indent % from != 0) {
            // Not on the shipped grid, so we cannot say what it means here either.
            return line;
        }
        StringBuilder spaces = new StringBuilder();
        // The indent is scaled by level: with from 2 and to 4, six spaces become twelve. Only
        // spaces are counted, through indentOf.
        for (int i = 0, n = indent / from * to; i < n; i++) {
            spaces.append(' ');
        }
        return spaces + line.substring(indent);
    }

    private static void collect(List<Node> nodes, Set<String> paths) {
        for (Node node : nodes) {
            // Sections are recorded as well as leaves, so walk can tell a present section from a
            // missing one.
            paths.add(node.path);
            collect(node.children, paths);
        }
    }

    private static void collectLeaves(Node node, List<String> paths) {
        // A key with no nested keys counts as a leaf even when its value is a block sequence, so
        // it is reported by its own path.
        if (node.children.isEmpty()) {
            paths.add(node.path);
            return;
        }
        for (Node child : node.children) {
            collectLeaves(child, paths);
        }
    }

    /**
     * The indentation step a file uses, read from the file itself, so that a key
     * pasted into a file indented differently from the shipped copy keeps its grid.
     */
    private static int indentUnit(Node root, int fallback) {
        int unit = Integer.MAX_VALUE;
        List<Node> pending = new ArrayList<>(root.children);
        while (!pending.isEmpty()) {
            Node node = pending.remove(pending.size() - 1);
            // Top-level keys, at indent 0, are ignored, and the smallest positive key indent is
            // taken as the step; keys at 0, 4 and 8 give 4.
            if (node.indent > 0) {
                unit = Math.min(unit, node.indent);
            }
            pending.addAll(node.children);
        }
        return unit == Integer.MAX_VALUE ? fallback : unit;
    }

    static List<String> lines(String text) {
        List<String> lines = new ArrayList<>();
        if (text.isEmpty()) {
            return lines;
        }
        // The -1 limit keeps trailing empty strings, so blank lines at the end survive. An \r is
        // removed only when it comes right before \n.
        String[] split = text.split("\r?\n", -1);
        // A trailing newline yields one empty tail entry; it is not a line.
        int count = split.length;
        // Example: "a\n" splits into "a" and "", which gives one line; "\n" gives one empty line.
        if (count > 0 && split[count - 1].isEmpty()) {
            count--;
        }
        for (int i = 0; i < count; i++) {
            lines.add(split[i]);
        }
        return lines;
    }

    private static int indentOf(String line) {
        int i = 0;
        while (i < line.length() && line.charAt(i) == ' ') {
            i++;
        }
        return i;
    }

    private static boolean isContent(String line) {
        String trimmed = line.trim();
        // parse skips blank lines and comment lines; they are seen only through commentStart and
        // the blank-line check in walk.
        return !trimmed.isEmpty() && !trimmed.startsWith("#");
    }

    /**
     * Parses just enough structure to know, for every mapping key, which lines
     * belong to it and where a sibling may be inserted.
     */
    static Node parse(List<String> lines) {
        // The root's indent of -1 means the pop loop never removes it, and its null path marks
        // top-level children.
        Node root = new Node(null, -1, -1, -1, true);
        List<Node> stack = new ArrayList<>();
        stack.add(root);
        // Indent of the dash of the sequence item being read, or -1 outside one.
        int itemIndent = -1;

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (!isContent(line)) {
                continue;
            }
            int indent = indentOf(line);
            String rest = line.substring(indent);
            if (itemIndent >= 0 && indent > itemIndent) {
                // A line nested under a sequence item belongs to that item, not to a mapping key.
                extend(stack, i);
                continue;
            }
            itemIndent = rest.startsWith("-") ? indent : -1;

            Node top = stack.get(stack.size() - 1);
            // Catches a sequence written at the same indent as its key, as with "list:" followed
            // by "- a". Without this check, the pop below would close "list", because the item has
            // the same indent.
            if (rest.startsWith("-") && top.indent >= 0 && indent == top.indent) {
                // An element of the sequence under `top`, not a child mapping of it.
                extend(stack, i);
                continue;
            }

            // Pops every open key at the same or deeper indent; what remains on top is the parent
            // of this line.
            while (stack.size() > 1 && stack.get(stack.size() - 1).indent >= indent) {
                stack.remove(stack.size() - 1);
            }
            Node parent = stack.get(stack.size() - 1);

            Matcher key = KEY.matcher(line);
            // The dash check excludes lines such as "-x: 1", which the key pattern accepts because
            // '-' is a key character.
            if (!key.matches() || rest.startsWith("-")) {
                // Not a mapping key. Attribute its lines to whatever we were
                // already in rather than inventing a key for it.
                extend(stack, i);
                // Continuation lines, such as indented sequence items, lengthen every open key, so
                // each section's end covers them.
                continue;
            }

            String name = unquote(key.group(2));
            String value = key.group(3).trim();
            // A value that is only a comment counts as empty, so "foo: # note" opens a block. Any
            // other value, including a flow literal, makes a section that walk never extends.
            boolean blockSection = value.isEmpty() || value.startsWith("#");
            // Example: key "port" under "server" gets the path "server.port".
            String path = parent.path == null ? name : parent.path + "." + name;

            Node node = new Node(path, indent, i, commentStart(lines, i), blockSection);
            parent.children.add(node);
            // The key line extends its ancestors before the key is pushed, so each section's end
            // reaches at least its last child key.
            extend(stack, i);
            stack.add(node);
        }
        return root;
    }

    private static void extend(List<Node> stack, int line) {
        // Skip the synthetic root; top-level keys are inserted at the end of the file.
        for (int s = 1; s < stack.size(); s++) {
            stack.get(s).end = line;
        }
    }

    /**
     * Only an unbroken run of comment lines counts; a blank line stops the search.
     */
    private static int commentStart(List<String> lines, int keyLine) {
        int start = keyLine;
        while (start > 0 && lines.get(start - 1).trim().startsWith("#")) {
            start--;
        }
        return start;
    }

    private static String unquote(String key) {
        // Only the first character is checked, because the key pattern ensures a quoted key also
        // ends with its quote.
        if (key.length() >= 2 && (key.startsWith("\"") || key.startsWith("'"))) {
            return key.substring(1, key.length() - 1);
        }
        return key;
    }

    static final class Node {

        /**
         * Dotted path from the top level; null only for the root.
         */
        final String path;
        final int indent;
        final int keyLine;
        final int commentStart;
        /** False when the value sits on the key line ({@code foo: {..}} or a scalar). */
        final boolean isBlockSection;
        /**
         * Index of the last line the key owns, nested content included; it starts at keyLine and
         * grows through extend and the sequence case in parse.
         */
        int end;
        final List<Node> children = new ArrayList<>();

        Node(String path, int indent, int keyLine, int commentStart, boolean isBlockSection) {
            this.path = path;
            this.indent = indent;
            this.keyLine = keyLine;
            this.end = keyLine;
            this.commentStart = commentStart;
            this.isBlockSection = isBlockSection;
        }

        /**
         * Matches the full dotted path, not the bare name.
         */
        Node child(String childPath) {
            for (Node child : children) {
                if (child.path.equals(childPath)) {
                    return child;
                }
            }
            return null;
        }
    }
}
