/*
 * Reads the title, description, icon, frame and announce flag from a display object known only at
 * run time, finding each getter by a list of candidate names. Each list is a ClassValue that
 * resolves, once per runtime class, to the methods actually present. call invokes those methods in
 * order and returns the first non-null result. Every invocation goes through invoke, which turns
 * any failure into null. On top of this, frame falls back to an enum-returning getter, and icon
 * does a second lookup that turns a template into a stack.
 */
package eu.mc.sync.platform;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads an advancement's {@code DisplayInfo} reflectively, so renamed methods are tolerated.
 *
 * <p>Every read is resolved through a {@link ClassValue}-cached lookup, so a name that is missing on this
 * build (or a getter that throws) degrades to {@code null} (or the announce-chat default) instead of
 * failing.
 */
public final class AdvancementDisplay {

    /** {@code DisplayInfo}: whether this advancement announces itself in chat. */
    private static final String[] NAMES = {"shouldAnnounceChat", "method_808", "announceToChat"};
    /**
     * Resolves the flag getter once per display class. The result is null when no listed name is a
     * public no-argument method returning primitive boolean, and announcesToChat then answers
     * true.
     */
    private static final ClassValue<Method> FLAG = new ClassValue<Method>() {
        @Override
        protected Method computeValue(Class<?> type) {
            // Names are tried in array order, so the first one that exists with a boolean return
            // wins.
            for (String name : NAMES) {
                try {
                    Method method = type.getMethod(name);
                    // A same-name getter returning something else is not the flag.
                    if (method.getReturnType() != boolean.class) {
                        continue;
                    }
                    return method;
                } catch (NoSuchMethodException ignored) {
                    // Try the next name.
                }
            }
            return null;
        }
    };

    /** Each getter of {@code DisplayInfo} under its known names, tried in order. */
    static final Getters TITLE = new Getters("getTitle", "title", "method_811");
    static final Getters DESCRIPTION = new Getters("getDescription", "description", "method_817");
    static final Getters ICON = new Getters("getIcon", "icon", "method_821");
    /** The task/goal/challenge frame type. */
    static final Getters FRAME = new Getters(
            "getType", "type", "getFrame", "frame", "method_815");
    /** Turns an item-stack template into an item stack. */
    private static final Getters CREATE = new Getters("create");
    /**
     * Fallback for frame: the first public no-argument method declared outside Object whose return
     * type is an enum. getMethods returns methods in no particular order, so a class with several
     * such methods has no fixed pick.
     */
    private static final ClassValue<Method> ENUM_GETTER = new ClassValue<Method>() {
        @Override
        protected Method computeValue(Class<?> type) {
            for (Method method : type.getMethods()) {
                if (method.getParameterTypes().length == 0
                        && method.getReturnType().isEnum()
                        && method.getDeclaringClass() != Object.class) {
                    return method;
                }
            }
            return null;
        }
    };

    /**
     * Holds, per class, every listed name that resolves to a public no-argument method of any
     * return type, in the order given. Names that are missing or fail to load are skipped, so the
     * array may be empty and call then yields null.
     */
    static final class Getters extends ClassValue<Method[]> {
        private final String[] names;

        Getters(String... names) {
            this.names = names;
        }

        @Override
        protected Method[] computeValue(Class<?> type) {
            List<Method> found = new ArrayList<Method>();
            for (String name : names) {
                try {
                    found.add(type.getMethod(name));
                } catch (NoSuchMethodException | RuntimeException | LinkageError ignored) {
                    // Try the next name.
                }
            }
            return found.toArray(new Method[0]);
        }
    }

    private AdvancementDisplay() {
    }

    /** The title text, or {@code null} if it could not be read. */
    public static Object title(Object display) {
        return call(display, TITLE);
    }

    /** The description text, or {@code null} if it could not be read. */
    public static Object description(Object display) {
        return call(display, DESCRIPTION);
    }

    /** The icon item stack, or {@code null} if it could not be read. */
    public static Object icon(Object display) {
        Object icon = call(display, ICON);
        // An item-stack template is resolved into the stack it describes.
        if (icon != null && icon.getClass().getSimpleName().equals("ItemStackTemplate")) {
            icon = call(icon, CREATE);
        }
        return icon;
    }

    /** The frame style ({@code task}/{@code goal}/{@code challenge}), or {@code null} if it could not be
     *  read or is not one of these. */
    public static String frame(Object display) {
        if (display == null) {
            return null;
        }
        Object frame = call(display, FRAME);
        // When the named getters yield nothing or a non-enum value, the first enum-returning
        // getter of the class is tried instead.
        if (!(frame instanceof Enum<?>)) {
            Method getter = ENUM_GETTER.get(display.getClass());
            frame = getter == null ? null : invoke(display, getter);
        }
        return frameName(frame);
    }

    /** Keeps only the known frame names; any other value yields {@code null}. */
    public static String frameName(Object frame) {
        if (!(frame instanceof Enum<?>)) {
            return null;
        }
        String name = ((Enum<?>) frame).name().toLowerCase(Locale.ROOT);
        // Example: an enum constant CHALLENGE becomes challenge; any other constant name yields
        // null.
        return name.equals("task") || name.equals("goal") || name.equals("challenge") ? name : null;
    }

    private static Object call(Object target, Getters getters) {
        if (target == null) {
            return null;
        }
        // getters.get computes the method list on first use for this runtime class and reuses it
        // afterwards.
        for (Method method : getters.get(target.getClass())) {
            Object value = invoke(target, method);
            // A null from one getter falls through to the next.
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /** Never propagates: a failed read yields {@code null}. */
    private static Object invoke(Object target, Method method) {
        try {
            return method.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Whether the advancement announces itself in chat. When the flag cannot be found or read, this
     * assumes it does.
     */
    public static boolean announcesToChat(Object display) {
        // A null flag means no boolean getter under any listed name.
        Method flag = FLAG.get(display.getClass());
        if (flag == null) {
            return true;
        }
        try {
            // FLAG only keeps methods returning boolean, so the reflective result arrives boxed as
            // a Boolean.
            return (Boolean) flag.invoke(display);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return true;
        }
    }
}
