/*
 * One page of the command catalogue upload. Gson writes it as
 * {"page":1,"pages":2,"total":150,"fingerprint":"...","commands":["tp <targets>",...]}.
 */
package eu.mc.sync.logic.model.rest;

import java.util.List;

/**
 * A page of the usages Discord may run on this server.
 */
public final class CommandCatalogueTO {
    /** This page's number, counted from 1. */
    private final int page;

    /** How many pages the upload has. */
    private final int pages;

    /** How many usages all pages hold together. */
    private final int total;

    /** Identifies the whole catalogue, the same on every page of one upload. */
    private final String fingerprint;

    /** This page's usage lines. */
    private final List<String> commands;

    private CommandCatalogueTO(int page, int pages, int total, String fingerprint, List<String> commands) {
        this.page = page;
        this.pages = pages;
        this.total = total;
        this.fingerprint = fingerprint;
        this.commands = commands;
    }

    public static CommandCatalogueTO of(int page, int pages, int total, String fingerprint, List<String> commands) {
        return new CommandCatalogueTO(page, pages, total, fingerprint, commands);
    }
}
