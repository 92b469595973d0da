/*
 * Publishes a player's LuckPerms group memberships to a caller-supplied sink. attach checks for
 * the API class, takes a new generation number and subscribes through Hook; when LuckPerms is not
 * ready, a daemon single-thread scheduler retries the subscription. Each recalculation event runs
 * Hook.report, which computes the user's lowercased, sorted group list, stores it in last and
 * calls the sink only when the list changed. The generation counter, guarded by lock, ties each
 * subscription to the latest attach: adopt accepts only a matching number and detach bumps it, so
 * a subscription from a late retry is closed instead of kept.
 */
package eu.mc.sync.logic.services.rank;

import eu.mc.sync.logic.services.general.DaemonThreads;
import eu.mc.sync.logic.services.proxy.BehindProxy;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.context.ContextSet;
import net.luckperms.api.event.EventBus;
import net.luckperms.api.event.EventSubscription;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.NodeType;

/**
 * Rank sync for LuckPerms: publishes a player's group memberships
 * whenever they change. The LuckPerms API is only used once a runtime
 * check confirms LuckPerms is present, and failures degrade to "no rank
 * sync" instead of crashing the server.
 *
 * <p>Duplicates are suppressed per player: only a group set that differs
 * from the last report is passed on.</p>
 */
public final class LuckPermsRanks {

    /**
     * The class name that isPresent probes with Class.forName.
     */
    private static final String MARKER = "net.luckperms.api.LuckPerms";

    /**
     * The last reported groups per lowercased player name. Cleared by
     * {@link #detach()}.
     */
    private final Map<String, List<String>> last = new ConcurrentHashMap<>();

    /**
     * Retries when LuckPerms is not ready yet: six attempts, ten seconds apart.
     */
    private static final int ATTACH_ATTEMPTS = 6;
    /**
     * Used as both the initial delay and the period, so the first retry runs ten seconds after the
     * failed attempt and the sixth at about sixty seconds.
     */
    private static final int ATTACH_RETRY_SECONDS = 10;

    /**
     * The live subscription, the pending retry executor, and the
     * generation counter guarded by {@code lock}.
     */
    private volatile EventSubscription<UserDataRecalculateEvent> subscription;
    /**
     * detach reads and clears this field and then shuts the executor down.
     */
    private volatile ScheduledExecutorService retries;
    private final Object lock = new Object();
    /**
     * Read and written only while holding lock; subscription is volatile so isAttached can read it
     * without the lock.
     */
    private long generation;

    /**
     * Hooks into LuckPerms if present. Every attach gets a new
     * generation number, so a subscription from an outdated attach is
     * closed instead of adopted.
     *
     * @param onChange reporting sink: player name, new groups
     */
    public void attach(PlatformAdapter adapter, BiConsumer<String, List<String>> onChange) {
        // Without the API class no generation is taken and nothing is scheduled.
        if (!isPresent()) {
            return;
        }
        long generation;
        synchronized (lock) {
            // The local copy is the token for this attach and all its retries; any later attach or
            // detach makes it stale.
            generation = ++this.generation;
        }
        // True covers success, a stale token and a permanent failure alike; only the not-ready
        // case leads to retries.
        if (tryAttach(adapter, onChange, generation)) {
            return;
        }
        retryLater(adapter, onChange, generation);
    }

    /**
     * One attach attempt; true when no retry is needed.
     */
    private boolean tryAttach(PlatformAdapter adapter,
                              BiConsumer<String, List<String>> onChange, long generation) {
        try {
            // Hook catches LinkageError itself; this catch covers errors raised before Hook's own
            // try, such as while Hook is being linked, and treats them as permanent.
            return Hook.tryAttach(this, adapter, onChange, generation);
        } catch (LinkageError e) {
            adapter.logSevere("Could not hook into LuckPerms, rank sync disabled", e);
            return true;
        }
    }

    /**
     * Retries the attach every ten seconds until it succeeds or the
     * attempts run out.
     */
    private void retryLater(PlatformAdapter adapter,
                            BiConsumer<String, List<String>> onChange, long generation) {
        ScheduledExecutorService executor =
                Executors.newSingleThreadScheduledExecutor(DaemonThreads.factory("luckperms-attach"));
        retries = executor;
        // Shared by all runs and decremented only after a failed attempt; with every attempt
        // failing, the sixth run brings it to zero and stops the schedule, which makes seven
        // attempts counting the one in attach.
        AtomicInteger left = new AtomicInteger(ATTACH_ATTEMPTS);
        executor.scheduleAtFixedRate(new Runnable() {
                                         @Override
                                         public void run() {
                                             if (tryAttach(adapter, onChange, generation)
                                                     || left.decrementAndGet() <= 0) {
                                                 // Ends further periodic runs; the currently running
                                                 // task is allowed to finish.
                                                 executor.shutdown();
                                             }
                                         }
                                     },
                ATTACH_RETRY_SECONDS, ATTACH_RETRY_SECONDS, TimeUnit.SECONDS);
    }

    public void detach() {
        ScheduledExecutorService retrying = this.retries;
        // Cleared before shutdownNow, so a later read of the field never sees an executor that is
        // being stopped.
        this.retries = null;
        if (retrying != null) {
            retrying.shutdownNow();
        }
        EventSubscription<UserDataRecalculateEvent> old;
        synchronized (lock) {
            // Bumping the number makes an attempt still in flight fail adopt, so its subscription
            // is closed rather than stored.
            generation++;
            old = this.subscription;
            this.subscription = null;
        }
        // Closed outside the lock so that a slow close never holds up attach or adopt.
        closeQuietly(old);
        // After a detach, the first report for each player is passed on again.
        last.clear();
    }

    /**
     * Adopts the subscription only if it belongs to the current
     * generation; the displaced or rejected one is closed.
     */
    boolean adopt(EventSubscription<UserDataRecalculateEvent> candidate, long generation) {
        EventSubscription<UserDataRecalculateEvent> displaced;
        boolean adopted;
        synchronized (lock) {
            // Example: attach takes generation 3, detach bumps it to 4, then a retry carrying 3
            // arrives; it is rejected, its subscription is closed, and false is returned.
            adopted = generation == this.generation;
            if (adopted) {
                displaced = this.subscription;
                this.subscription = candidate;
            } else {
                displaced = candidate;
            }
        }
        // On adoption the displaced value is the previous subscription, possibly null; on
        // rejection it is the candidate itself.
        closeQuietly(displaced);
        return adopted;
    }

    private static void closeQuietly(EventSubscription<UserDataRecalculateEvent> sub) {
        if (sub != null) {
            try {
                sub.close();
            } catch (RuntimeException | LinkageError ignored) {
                // closing is best effort
            }
        }
    }

    // Test seams.
    long generationForTest() {
        synchronized (lock) {
            return generation;
        }
    }

    boolean isAttached() {
        // Reads the volatile field without taking the lock.
        return subscription != null;
    }

    void attachedForTest(EventSubscription<UserDataRecalculateEvent> sub) {
        synchronized (lock) {
            this.subscription = sub;
        }
    }

    /**
     * @return true when the LuckPerms API class can be loaded
     */
    public static boolean isPresent() {
        try {
            // Class.forName also initializes the class; a LinkageError while loading it counts as
            // absent too.
            Class.forName(MARKER);
            return true;
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }

    /**
     * Drops the tracked state for a player, so the next report is passed
     * on even if it equals the last one.
     */
    public void forget(String username) {
        if (username != null) {
            // Lowercased with Locale.ROOT to match the key used by report, so "Steve" and "steve"
            // clear the same entry.
            last.remove(username.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Reports a user's groups when they differ from the last report.
     *
     * @param user     the LuckPerms user
     * @param contexts the contexts of this server
     * @param onChange receives player name and new groups
     */
    void report(User user, ContextSet contexts, BiConsumer<String, List<String>> onChange) {
        // Defaults to filtering by this server's contexts rather than network-wide grants.
        report(user, contexts, false, onChange);
    }

    /**
     * {@link #report(User, ContextSet, BiConsumer)}, optionally counting
     * only grants without any context.
     */
    void report(User user, ContextSet contexts, boolean networkWideOnly,
                BiConsumer<String, List<String>> onChange) {
        // Passes this instance's map, so duplicate suppression is shared with the event-driven
        // reports.
        Hook.report(last, user, contexts, networkWideOnly, onChange);
    }

    /**
     * The filtered, lowercased, sorted groups of a user.
     */
    static List<String> groupsOf(User user, ContextSet contexts) {
        return Hook.groupsOf(user, contexts, false);
    }

    static List<String> groupsOf(User user, ContextSet contexts, boolean networkWideOnly) {
        return Hook.groupsOf(user, contexts, networkWideOnly);
    }

    /**
     * Holds the calls into the LuckPerms API.
     */
    private static final class Hook {

        /**
         * Subscribes to user data recalculations. Returns false when
         * LuckPerms is not ready yet, so the attach is retried.
         */
        static boolean tryAttach(LuckPermsRanks ranks, PlatformAdapter adapter,
                                 BiConsumer<String, List<String>> onChange, long generation) {
            try {
                // The not-ready case is signalled by IllegalStateException, which the first catch
                // turns into false so the attempt is retried.
                LuckPerms api = LuckPermsProvider.get();
                EventBus eventBus = api.getEventBus();
                // Decided once at subscribe time; a later change to the switch takes effect only
                // after a new attach.
                boolean networkWideOnly = BehindProxy.applies(adapter);
                EventSubscription<UserDataRecalculateEvent> fresh = eventBus.subscribe(
                        UserDataRecalculateEvent.class,
                        event -> report(ranks.last, event.getUser(),
                                api.getContextManager().getStaticContext(), networkWideOnly, onChange));

                // adopt either stores the subscription or closes it, so nothing is left open on a
                // stale token.
                if (!ranks.adopt(fresh, generation)) {
                    // a newer attach or a detach happened meanwhile
                    return true;
                }
                if (adapter.getDevMode()) {
                    adapter.logInfo("LuckPerms found, syncing ranks to Discord.");
                }
                return true;
            } catch (IllegalStateException notReadyYet) {
                // LuckPerms not loaded yet: try again later
                return false;
            } catch (RuntimeException | LinkageError failure) {
                // Any other failure is treated as permanent: logged, with true returned so no
                // retry follows.
                adapter.logSevere("Could not hook into LuckPerms, rank sync disabled", failure);
                return true;
            }
        }

        static void report(Map<String, List<String>> last, User user, ContextSet contexts,
                           boolean networkWideOnly,
                           BiConsumer<String, List<String>> onChange) {
            String username = user.getUsername();
            // A missing or empty username is skipped without touching last.
            if (username == null || username.isEmpty()) {
                return;
            }
            List<String> now = groupsOf(user, contexts, networkWideOnly);
            // Stored before comparing, so the map always holds the latest list; the first report
            // for a player always passes because previous is null. Example: [admin, vip], then
            // [admin, vip] again (suppressed), then [vip] (sent).
            List<String> previous = last.put(username.toLowerCase(Locale.ROOT), now);
            if (now.equals(previous)) {
                return;
            }
            // The sink receives the original-case name and the same list instance that was stored
            // in last.
            onChange.accept(username, now);

        }

        /**
         * Only active, unexpired group grants count: without contexts when
         * {@code networkWideOnly}, otherwise satisfied by this server's
         * contexts.
         */
        static List<String> groupsOf(User user, ContextSet contexts, boolean networkWideOnly) {
            List<String> groups = new ArrayList<>();
            user.getNodes(NodeType.INHERITANCE).forEach(node -> {
                // Negated and expired grants are skipped.
                if (!node.getValue() || node.hasExpired()) {
                    return;
                }
                // In network-wide mode only grants with no context count; otherwise a grant counts
                // when this server's static contexts satisfy it. For example, a grant limited to
                // server=lobby counts on a server whose static context includes server=lobby, but
                // never in network-wide mode.
                if (networkWideOnly ? !node.getContexts().isEmpty()
                        : !node.getContexts().isSatisfiedBy(contexts)) {
                    return;
                }
                String group = node.getGroupName();
                // Null or empty group names are dropped.
                if (group != null && !group.isEmpty()) {
                    groups.add(group.toLowerCase(Locale.ROOT));
                }
            });
            // Lowercasing plus sorting makes the comparison in report independent of case and
            // order, so ["VIP", "Admin"] and ["admin", "vip"] compare equal.
            Collections.sort(groups);
            return groups;
        }

    }

}
