// Stand-in for a LiteBans punishment record (the plugin's own Entry class): a permanent ban of a player.
package standin.server;

import java.util.UUID;

import litebans.api.Entry;

/** A permanent ban issued (or lifted) from the console. */
final class LiteBansEntry extends Entry {

    private final UUID player;
    private final String reason;
    private final long start = System.currentTimeMillis();

    LiteBansEntry(UUID player, String reason) {
        this.player = player;
        this.reason = reason;
    }

    @Override
    public String getType() {
        return "ban";
    }

    @Override
    public String getUuid() {
        return player.toString();
    }

    @Override
    public String getReason() {
        return reason;
    }

    @Override
    public String getExecutorName() {
        return "Console";
    }

    @Override
    public long getDateStart() {
        return start;
    }

    @Override
    public long getDateEnd() {
        return -1;
    }

    @Override
    public boolean isPermanent() {
        return true;
    }
}
