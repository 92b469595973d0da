// Stand-in for the Bukkit API enum org.bukkit.permissions.PermissionDefault.
package org.bukkit.permissions;

import java.util.Locale;

/** Who holds a permission nobody set: everyone, nobody, operators or non-operators. */
public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    /** @return the value for a sender who is, or is not, an operator */
    public boolean getValue(boolean op) {
        switch (this) {
            case TRUE:
                return true;
            case OP:
                return op;
            case NOT_OP:
                return !op;
            default:
                return false;
        }
    }

    /** @return the default a plugin.yml value names (true, false, op, not op, ...), or null */
    public static PermissionDefault getByName(String name) {
        switch (name.toLowerCase(Locale.ROOT).replaceAll("[\\s_]", "")) {
            case "true":
                return TRUE;
            case "false":
                return FALSE;
            case "op":
            case "isop":
            case "operator":
            case "isoperator":
            case "admin":
            case "isadmin":
                return OP;
            case "!op":
            case "notop":
            case "!operator":
            case "notoperator":
            case "!admin":
            case "notadmin":
                return NOT_OP;
            default:
                return null;
        }
    }
}
