/*
 * The way remote commands come in and their results go back, as RemoteCommandService sees it.
 * The REST CommandService implements it over the bot API.
 */
package eu.mc.sync.logic.services.command;

import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;

import java.util.List;

/**
 * Fetches the commands waiting for this server and reports their results.
 */
public interface CommandTransport {

    /** The commands waiting to be run; empty (or null) when there are none or the fetch failed. */
    List<ServerCommandTO> fetchPending();

    /** Sends the result of one command; true when the bot took it. */
    boolean report(String commandId, CommandResultTO result);
}
