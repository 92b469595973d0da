// Stand-in for the game server object behind CraftServer.getServer(): only its public recentTps field.
package standin.server;

/**
 * The ticks per second of the last 1, 5 and 15 minutes, averaged as the game does: every 100
 * ticks the rate of those ticks is folded into three exponential averages.
 */
public final class TickTimes {

    private static final double[] EXP = {
        1 / Math.exp(5.0 / 60), 1 / Math.exp(5.0 / (60 * 5)), 1 / Math.exp(5.0 / (60 * 15))
    };

    /** Ticks per second over 1, 5 and 15 minutes. */
    public final double[] recentTps = {20, 20, 20};

    private long count;
    private long sampleStart;

    void tick(long now) {
        if (sampleStart == 0) {
            sampleStart = now;
        }
        if (++count % 100 == 0) {
            double tps = Math.min(20, 1e9 * 100 / Math.max(1, now - sampleStart));
            for (int i = 0; i < recentTps.length; i++) {
                recentTps[i] = recentTps[i] * EXP[i] + tps * (1 - EXP[i]);
            }
            sampleStart = now;
        }
    }
}
