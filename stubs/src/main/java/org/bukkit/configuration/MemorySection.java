// Stand-in for the Bukkit API class org.bukkit.configuration.MemorySection: paths over nested maps.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A section kept as an ordered map. Paths are split at dots; a missing value falls back to the
 * same path in the root's defaults, as on a server.
 */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final String fullPath;

    /** The root: only a Configuration builds itself this way. */
    protected MemorySection() {
        this.root = (Configuration) this;
        this.fullPath = "";
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.root = parent.getRoot();
        this.fullPath = createPath(parent, path);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Keys from the root's defaults are never added here, unlike Bukkit, which adds them when
        // copying defaults is on.
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection) {
                for (String sub : ((ConfigurationSection) entry.getValue()).getKeys(true)) {
                    keys.add(entry.getKey() + "." + sub);
                }
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public String getCurrentPath() {
        return fullPath;
    }

    @Override
    public Configuration getRoot() {
        return root;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        // The separator is always a dot; Bukkit reads it from the configuration's options.
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value == null ? def : value;
        }
        Object section = map.get(path.substring(0, dot));
        return section instanceof ConfigurationSection
                ? ((ConfigurationSection) section).get(path.substring(dot + 1), def) : def;
    }

    /** Sets a value, creating sections along the path; null removes it. Maps become sections. */
    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            Object section = map.get(head);
            if (!(section instanceof ConfigurationSection)) {
                if (value == null) {
                    return;
                }
                section = createSection(head);
            }
            ((ConfigurationSection) section).set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) {
            map.remove(path);
        } else if (value instanceof Map) {
            createSection(path, (Map<?, ?>) value);
        } else {
            map.put(path, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            ConfigurationSection head = getConfigurationSection(path.substring(0, dot));
            if (head == null) {
                head = createSection(path.substring(0, dot));
            }
            return head.createSection(path.substring(dot + 1));
        }
        MemorySection section = new MemorySection(this, path);
        map.put(path, section);
        return section;
    }

    /** Creates a section filled from a map, whose nested maps become sections in turn. */
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            if (entry.getValue() instanceof Map) {
                ((MemorySection) section).createSection(entry.getKey().toString(), (Map<?, ?>) entry.getValue());
            } else {
                section.set(entry.getKey().toString(), entry.getValue());
            }
        }
        return section;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        // Unlike Bukkit, which builds a section from the defaults when none is set, a section only
        // in the defaults gives null here.
        Object value = get(path, null);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /** @return the value at the same path in the root's defaults, or null */
    protected Object getDefault(String path) {
        Configuration defaults = root == null ? null : root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }

    /** @return the full path of a key below a section */
    public static String createPath(ConfigurationSection section, String key) {
        String base = section.getCurrentPath();
        return base == null || base.isEmpty() ? key : base + "." + key;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='"
                + (root == null ? null : root.getClass().getSimpleName()) + "']";
    }
}
