// Stand-in for the Bukkit API class org.bukkit.NamespacedKey.
package org.bukkit;

/**
 * A namespace and key, written {@code namespace:key}.
 */
public final class NamespacedKey {

    public static final String MINECRAFT = "minecraft";

    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** @return the key read from {@code namespace:key}, or {@code minecraft:key} without a colon */
    public static NamespacedKey fromString(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? minecraft(text) : new NamespacedKey(text.substring(0, colon), text.substring(colon + 1));
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
