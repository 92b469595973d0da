/*
 * Decides whether a signed command's nonce and validity window may be accepted and records
 * accepted nonces. judge checks the window's length, then whether the command is too far in the
 * future or already expired by the clock, then the forgetting watermark, and finally asks remember
 * to add the nonce. The three fields seen, newestIssuedAt and forgottenUpTo are filled once from
 * the store on the first judge call whose load returns and written back after every acceptance.
 * Every access is synchronized on judge.
 */
package eu.mc.sync.logic.services.command;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Remembers the nonces of signed commands until they expire (plus a clock
 * tolerance), persisted in a {@link CommandNonceStore}, so that a replayed
 * command is refused. The number of remembered nonces is bounded by the
 * capacity; a command that does not fit is refused with {@link Verdict#BUSY}.
 */
final class ReplayWindow {

    /** Allowed difference between the clocks of bot and server. */
    static final long CLOCK_TOLERANCE_MILLIS = 120_000L;
    /** The largest validity period a command may have. */
    static final long MAX_LIFETIME_MILLIS = 600_000L;
  private final BotClock clock;
  private final CommandNonceStore store;
  private final int capacity;
  /**
   * Set once the store has been read, so a load that throws is tried again by the next judge call.
   */
  private boolean loaded;

  enum Verdict {
    OK,
    VALIDITY,
    FUTURE,
    EXPIRED,
    FUTURE_BY_BOT_TIME,
    EXPIRED_BY_BOT_TIME,
    REPLAYED,
    BUSY;

    static Verdict future(boolean botTime) {
      return botTime ? FUTURE_BY_BOT_TIME : FUTURE;
    }

    static Verdict expired(boolean botTime) {
      return botTime ? EXPIRED_BY_BOT_TIME : EXPIRED;
    }
  }

  /** Remembered nonces and the time until which each is kept. */
  private final Map<String, Long> seen = new HashMap<>();

  /** The newest issued-at accepted so far; the current time never counts as earlier. */
  private long newestIssuedAt = Long.MIN_VALUE;

  /** Nonces kept until at or before this time may already have been forgotten. */
  private long forgottenUpTo = Long.MIN_VALUE;

  ReplayWindow(BotClock clock, CommandNonceStore store, int capacity) {
    this.clock = clock;
    this.store = store;
    this.capacity = capacity;
  }

  /** Checks the command's nonce and validity and remembers it, if accepted. */
  synchronized Verdict judge(String nonce, long issuedAt, long expiresAt) {
    // Example: issuedAt 1000 and expiresAt 61000 give a 60000 ms window, which passes. A window of
    // zero, a negative window or one over 600000 ms is refused before any state is touched.
    if (expiresAt <= issuedAt || expiresAt - issuedAt > MAX_LIFETIME_MILLIS) {
      return Verdict.VALIDITY;
    }
    loadOnce();
    boolean botTime = clock.isKnown();
    long now = notBefore(clock.now());
    // With the example above, keepUntil is 61000 + 120000 = 181000. A reading of now = 200000 is
    // then past it and the command is expired.
    long keepUntil = expiresAt + CLOCK_TOLERANCE_MILLIS;
    // The reported verdict says whether the bot's clock or only the local one was used.
    if (issuedAt > now + CLOCK_TOLERANCE_MILLIS) {
      return Verdict.future(botTime);
    }
    if (now > keepUntil) {
      return Verdict.expired(botTime);
    }
    // A command at or below the forgetting watermark may have been seen and
    // forgotten already, so it is rejected as expired.
    if (keepUntil <= forgottenUpTo && !seen.containsKey(nonce)) {
      return Verdict.expired(botTime);
    }
    Verdict verdict = remember(nonce, keepUntil, now);
    // newestIssuedAt only grows, and the store receives the whole map, so a restart reloads every
    // remembered nonce.
    if (verdict == Verdict.OK) {
      if (issuedAt > newestIssuedAt) {
        newestIssuedAt = issuedAt;
      }
      store.record(nonce, keepUntil, newestIssuedAt, forgottenUpTo, seen);
    }
    return verdict;
  }

  private void loadOnce() {
    if (loaded) return;
    CommandNonceStore.State state = store.load(capacity);
    loaded = true;
    // Taking the maximum keeps any values already raised in memory from being lowered by the
    // stored state.
    forgottenUpTo = Math.max(forgottenUpTo, state.forgottenUpTo);
    newestIssuedAt = Math.max(newestIssuedAt, state.newestIssuedAt);
    seen.putAll(state.nonces);
  }

  /**
   * The current time is never earlier than the newest accepted command, so
   * setting the clock back cannot make a remembered nonce forgettable early.
   */
  private long notBefore(long now) {
    return Math.max(now, newestIssuedAt);
  }

  /**
   * forgetBefore is the adjusted current time. Entries whose keep-until time is before it are
   * pruned, and the largest pruned time raises forgottenUpTo. The capacity check runs only after
   * pruning, so expired entries free room before BUSY is returned.
   */
  private Verdict remember(String nonce, long keepUntil, long forgetBefore) {
    // The replay test comes before pruning, so a nonce still in the map is always reported as
    // replayed.
    if (seen.containsKey(nonce)) {
      return Verdict.REPLAYED;
    }
    Iterator<Long> iterator = seen.values().iterator();
    while (iterator.hasNext()) {
      long until = iterator.next();
      if (until < forgetBefore) {
        forgottenUpTo = Math.max(forgottenUpTo, until);
        iterator.remove();
      }
    }
    if (seen.size() >= capacity) {
      return Verdict.BUSY;
    }
    seen.put(nonce, keepUntil);
    return Verdict.OK;
  }
}
