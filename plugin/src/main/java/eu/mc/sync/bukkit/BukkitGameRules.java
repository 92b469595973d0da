/*
 * The method handles are resolved once when the class loads, and any that are missing stay null.
 * Reading a rule picks the string-keyed path or the typed path from those handles, and enabled
 * folds the result into a boolean.
 */
package eu.mc.sync.bukkit;

/**
 * Reads game rules by reflection, through the string-keyed API where the
 * server has it and through the typed {@code GameRule} API otherwise.
 */
final class BukkitGameRules {

  private BukkitGameRules() {
  }

  private static final java.lang.reflect.Method BY_STRING =
      method(org.bukkit.World.class, "getGameRuleValue", String.class);
  private static final Class<?> GAME_RULE =
      BukkitReflection.type("org.bukkit.GameRule");
  /**
   * Both typed handles exist only when the GameRule class does.
   */
  private static final java.lang.reflect.Method BY_NAME = GAME_RULE == null
      ? null : method(GAME_RULE, "getByName", String.class);
  private static final java.lang.reflect.Method BY_RULE = GAME_RULE == null
      ? null
      : method(org.bukkit.World.class, "getGameRuleValue", GAME_RULE);

  /**
   * False only when the first of the named rules that has a value reads
   * "false"; true when none can be read.
   */
  static boolean enabled(org.bukkit.World world, String... names) {
    // A null world counts as enabled.
    if (world == null) {
      return true;
    }

    // Missing or blank values are skipped. Example: for names "a" and "b", where "a" cannot be
    // read and "b" reads "FALSE", the result is false.
    for (String name : names) {
      Object value = value(world, name);
      if (value == null || value.toString().trim().isEmpty()) {
        continue;
      }

      return !"false".equalsIgnoreCase(value.toString().trim());
    }

    return true;
  }

  /** The named rule's value, or null when it cannot be read. */
  static Object value(org.bukkit.World world, String name) {
    if (BY_STRING != null) {
      return call(BY_STRING, world, name);
    }

    // The typed path first resolves the rule by name through the static getByName, called with a
    // null target, and then reads that rule.
    return byRule(world, BY_NAME == null ? null : call(BY_NAME, null, name));
  }

  /** A typed rule's value, or null without one that resolves. */
  static Object byRule(org.bukkit.World world, Object rule) {
    // The isInstance guard keeps a non-GameRule object from reaching invoke.
    if (rule == null || BY_RULE == null || !GAME_RULE.isInstance(rule)) {
      return null;
    }

    return call(BY_RULE, world, rule);
  }

  private static Object call(java.lang.reflect.Method method, Object target,
      Object argument) {
    try {
      return method.invoke(target, argument);
    } catch (ReflectiveOperationException | RuntimeException e) {
      return null;
    } catch (LinkageError e) {
      return null;
    }
  }

  private static java.lang.reflect.Method method(Class<?> type, String name,
      Class<?> parameter) {
    try {
      return type.getMethod(name, parameter);
    } catch (NoSuchMethodException | RuntimeException e) {
      return null;
    } catch (LinkageError e) {
      return null;
    }
  }
}
