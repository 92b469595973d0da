/*
 * Cleans a connect code as a player typed or pasted it after /mcsync connect: invisible characters
 * and wrapping quotes go as ApiToken.clean removes them, and so does any whitespace inside, which
 * a code copied across a line break or typed in groups picks up. The case is kept as typed.
 */
package eu.mc.sync.logic.services.connect;

import eu.mc.sync.config.ApiToken;

/**
 * The connect code as it is sent to be redeemed.
 */
public final class ConnectCode {

    private ConnectCode() {
    }

    /**
     * The code without quotes, invisible characters or whitespace.
     *
     * @param typed everything typed after the subcommand, may be null
     * @return the code, never null; empty when nothing was typed
     */
    public static String normalize(String typed) {
        // clean maps null to "" and turns non-breaking spaces into plain ones, which the
        // whitespace pattern then removes with the rest.
        return ApiToken.clean(typed).replaceAll("\\s+", "");
    }
}
