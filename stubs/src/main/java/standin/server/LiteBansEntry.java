// Stand-in for a LiteBans punishment record (the plugin's own Entry class): a permanent ban of a player.
package standin.server;

import java.util.UUID;

import litebans.api.Entry;

/** A permanent ban issued (or lifted) from the console. */
final class LiteBansEntry extends Entry {

    private static long nextId;

    private final long id = ++nextId;
    private final UUID player;
    private final String reason;
    private final boolean active;
    private final long start = System.currentTimeMillis();

    LiteBansEntry(UUID player, String reason, boolean active) {
        this.player = player;
        this.reason = reason;
        this.active = active;
    }

    @Override
    public long getId() {
        return id;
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
    public String getIp() {
        return "#";
    }

    @Override
    public String getReason() {
        return reason;
    }

    @Override
    public String getExecutorUUID() {
        return "CONSOLE";
    }

    @Override
    public String getExecutorName() {
        return "Console";
    }

    @Override
    public String getRemovedByUUID() {
        return active ? null : "CONSOLE";
    }

    @Override
    public String getRemovedByName() {
        return active ? null : "Console";
    }

    @Override
    public String getRemovalReason() {
        return null;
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
    public String getServerScope() {
        return "*";
    }

    @Override
    public String getServerOrigin() {
        return "standin";
    }

    @Override
    public boolean isSilent() {
        return false;
    }

    @Override
    public boolean isIpban() {
        return false;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isPermanent() {
        return true;
    }

    @Override
    public long getDuration() {
        return -1;
    }

    @Override
    public String getDurationString() {
        return "permanent";
    }
}
