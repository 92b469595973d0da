/*
 * Reads the vanilla advancement and death announcement gamerules from a level object through
 * reflection, so no game types are named at compile time. enabled() asks RULES_GETTER for the
 * level class's game-rules getter, invokes it, then asks the matching Rule for a {key, accessor}
 * pair on the returned rules class and invokes the accessor with that key. Both lookups are
 * ClassValue caches, so each class is searched once and a failed search, cached as null, is not
 * repeated. applyOn() is a separate version gate that callers check before reading; every failure
 * on the read path reports the message as shown.
 */
package eu.mc.sync.platform;

import eu.mc.sync.logic.McVersions;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Reflective reader of the vanilla chat-message gamerules for advancement and death announcements.
 * <p>
 * The rules getter, the rule keys and the boolean accessor are all resolved by name and shape against whatever jar is
 * running. Anything that cannot be read counts as the message still being shown.
 */
public final class MessageRules {

    private MessageRules()
    {
    }

    /**
     * Candidates are tried in array order, and the first public non-static method with no
     * parameters wins.
     */
    private static final String[] RULES = { "getGameRules", "method_64395", "method_8450" };
    private static final String[] ADVANCEMENTS = { "SHOW_ADVANCEMENT_MESSAGES", "RULE_ANNOUNCE_ADVANCEMENTS", "field_19409" };
    private static final String[] DEATHS = { "SHOW_DEATH_MESSAGES", "RULE_SHOWDEATHMESSAGES", "field_19398" };
    /**
     * The outer loop in reader() runs over these names, so a matching method under an earlier name
     * wins over any match under a later name.
     */
    private static final String[] VALUE = { "getBoolean", "method_8355", "get", "method_76185" };

    /** The non-static game-rules getter of a level class, or null when it has none. */
    private static final ClassValue<Method> RULES_GETTER = new ClassValue<Method>() {
        @Override
        protected Method computeValue(Class<?> type) {
            for (String name : RULES) {
                try {
                    Method m = type.getMethod(name);
                    // A static match is skipped because the getter is later invoked on the level
                    // instance.
                    if (!Modifier.isStatic(m.getModifiers())) {
                        return m;
                    }
                } catch (NoSuchMethodException | RuntimeException | LinkageError ignored) {
                }
            }
            // The null result is cached for this class, and enabled() then reports the message as
            // shown.
            return null;
        }
    };

    /**
     * One message gamerule - a static rule-key field plus the accessor taking it - resolved once per rules class.
     */
    private static final class Rule extends ClassValue<Object[]> {

        private final String[] names;

        Rule(String... names)
        {
            this.names = names;
        }

        @Override
        protected Object[] computeValue(Class<?> type) {
            for (String name : names) {
                try {
                    Field field = type.getField(name);
                    // Only a static field can be read with field.get(null) on the next step.
                    if (!Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    Object key = field.get(null);
                    Method reader = reader(type, key);
                    // A key with no matching accessor moves on to the next candidate field name
                    // rather than failing the rule.
                    if (reader == null) {
                        continue;
                    }
                    // {ruleKey, accessor}
                    return new Object[] { key, reader };
                } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                }
            }
            return null;
        }

        /**
         * Finds a public instance method, under one of the VALUE names, that takes exactly one
         * parameter the key can be passed as.
         */
        private static Method reader(Class<?> type, Object key)
        {
            if (key == null) {
                return null;
            }
            for (String name : VALUE) {
                for (Method method : type.getMethods()) {
                    if (!method.getName().equals(name) || Modifier.isStatic(method.getModifiers())) {
                        continue;
                    }
                    Class<?>[] params = method.getParameterTypes();
                    // isInstance rather than type equality, so an accessor declared with a
                    // supertype or interface of the key's class still matches.
                    if (params.length == 1 && params[0].isInstance(key)) {
                        return method;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Each Rule is its own ClassValue, so advancement and death lookups are cached separately for
     * the same rules class.
     */
    private static final Rule ADVANCEMENT_RULE = new Rule(ADVANCEMENTS);

    private static final Rule DEATH_RULE = new Rule(DEATHS);

    /** The first Minecraft version the message gamerules are read on. */
    public static final String FROM = "1.21";

    /**
     * Whether the message gamerules apply to the given Minecraft version.
     *
     * @param minecraftVersion the version the running server runs, or null when the server cannot say
     * @return true for 1.21 and above, false for null or an unparsable version
     */
    public static boolean applyOn(String minecraftVersion) {
        // All three checks must pass: a null or unparsable version gives false before compare is
        // reached, and only a result of zero or above against FROM gives true.
        return minecraftVersion != null
                && McVersions.parses(minecraftVersion)
                && McVersions.compare(minecraftVersion, FROM) >= 0;
    }

    /** Whether the server still announces advancements in chat. */
    public static boolean advancementsShown(Object level) {
        return enabled(level, ADVANCEMENT_RULE);
    }

    /** Whether the server still announces deaths in chat. */
    public static boolean deathsShown(Object level) {
        return enabled(level, DEATH_RULE);
    }

    /**
     * Reads a boolean gamerule, defaulting to enabled: only an explicit {@code false} counts as disabled, so any state
     * this class cannot read reports the message as shown.
     */
    private static boolean enabled(Object level, Rule rule) {
        if (level == null) {
            return true;
        }
        try {
            // Invocation failures from the getter or accessor, including an
            // InvocationTargetException, land in the catch below and count as shown.
            Method getRules = RULES_GETTER.get(level.getClass());
            Object rules = getRules == null ? null : getRules.invoke(level);
            // A rules class on which none of the rule's field names resolves to a readable key
            // yields null here and therefore true.
            Object[] reader = rules == null ? null : rule.get(rules.getClass());
            if (reader == null) {
                return true;
            }
            Object value = ((Method) reader[1]).invoke(rules, reader[0]);
            // Only Boolean.FALSE disables; a null or non-Boolean result, such as a wrapper object,
            // counts as shown.
            return !Boolean.FALSE.equals(value);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return true;
        }
    }
}
