/*
 * The three answers a send of interactions can end with. A null outcome is not one of them: the
 * batch service uses null internally for "refused, try smaller pieces".
 */
package eu.mc.sync.rest.service;

/**
 * What the bot made of a batch of interactions, and so what the caller does with it.
 */
public enum SendOutcome {
    /** The bot took the batch (or at least one piece of it); drop it. */
    DELIVERED,
    /** Not taken this time; keep the batch and resend it later under the same batch id. */
    RETRY_LATER,
    /** The bot will never take the batch; drop it. */
    DISCARD
}
