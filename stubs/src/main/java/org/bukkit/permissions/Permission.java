// Stand-in for the Bukkit API class org.bukkit.permissions.Permission: a name and its default.
package org.bukkit.permissions;

/** A permission a plugin declares. */
public class Permission {

    /** The default of a permission no plugin declares. */
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;

    private final String name;
    private final String description;
    private final PermissionDefault defaultValue;

    public Permission(String name, String description, PermissionDefault defaultValue) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }
}
