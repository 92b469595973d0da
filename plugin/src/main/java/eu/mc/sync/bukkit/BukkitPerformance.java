/*
 * Builds a PerformanceSample of JVM figures plus tick rate and tick time, taking the rate from
 * whatever source the running server offers. Server methods are looked up once by reflection into
 * static fields. Each reading goes through invoke, so a missing method or a failing call gives
 * null instead of an exception. When ServerThread.isFolia() is true, the rate is the lowest
 * one-minute region average found at player positions and world spawns. Otherwise it comes from
 * getTPS, or from the recentTps field when getTPS is missing and the version is 1.21 or later.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.McVersions;
import eu.mc.sync.logic.services.status.PerformanceSample;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;

final class BukkitPerformance {

    /**
     * Supplies the tick averages for the region that holds a location; oneMinute reads the array,
     * and a null or empty array counts as no reading.
     */
    interface RegionTps {

        double[] at(Location location);

    }

    private BukkitPerformance() {}

    /**
     * No region lookup is passed here, so on Folia this always reports the rate as unsupported.
     */
    static PerformanceSample of(Server server) {
        return of(server, ServerThread.isFolia(), null, null);
    }

    static PerformanceSample of(Server server, String minecraftVersion) {
        // The reflected region lookup is built only when the server declares
        // getRegionTPS(Location); otherwise Folia sampling falls back to unsupported.
        return of(
            server,
            ServerThread.isFolia(),
            minecraftVersion,
            REGION_TPS == null ? null : reflectedRegionTps(server)
        );
    }

    /**
     * The checks run in a fixed order: Folia first, then a null server, then a missing getTPS. A
     * paused server returns before any TPS or MSPT is read, so a paused sample carries neither.
     */
    static PerformanceSample of(Server server, boolean folia, String minecraftVersion, RegionTps regions) {
        PerformanceSample sample = PerformanceSample.ofJvm();
        if (server != null && folia) {
            // Region probing needs a lookup and a version that parses and compares at or above
            // 1.21; a version of 1.20.4, for example, skips probing and is reported as
            // unsupported.
            Double lowest = regions != null && McVersions.parses(minecraftVersion)
                && McVersions.compare(minecraftVersion, "1.21") >= 0
                ? lowestRegionTps(server, regions)
                : null;
            return lowest == null ? sample.tpsMissing("unsupported") : sample.tps(lowest);
        }
        if (server == null) {
            return sample.tpsMissing("unsupported");
        }
        // Without getTPS the only source is the recentTps field, tried only from 1.21 on; this
        // path never records MSPT.
        if (GET_TPS == null) {
            boolean from121 = McVersions.parses(minecraftVersion)
                && McVersions.compare(minecraftVersion, "1.21") >= 0;
            Double recent = from121 ? spigotTps(server) : null;
            return recent == null ? sample.tpsMissing("unsupported") : sample.tps(recent);
        }
        // Boolean.TRUE.equals treats a missing isPaused method, a failed call or a non-Boolean
        // result as not paused.
        if (Boolean.TRUE.equals(invoke(IS_PAUSED, server))) {
            return sample.tpsMissing("paused");
        }
        // A failed rate read does not stop the tick time from being recorded below, so the sample
        // can carry MSPT while tps is marked failed.
        Double tps = firstTps(server);
        if (tps != null) {
            sample.tps(tps);
        } else {
            sample.tpsMissing("failed");
        }
        Double mspt = averageTickTime(server);
        if (mspt != null) {
            sample.mspt(mspt);
        }
        return sample;
    }

    /**
     * Probes every online player's location and every world's spawn, then returns the smallest
     * one-minute value that any probe yields, or null when none yields a usable number.
     */
    static Double lowestRegionTps(Server server, RegionTps regions) {
        List<Location> probes = new ArrayList<Location>();
        try {
            for (Player player : server.getOnlinePlayers()) {
                Location location = locationOf(player);
                if (location != null) {
                    probes.add(location);
                }
            }
            for (World world : server.getWorlds()) {
                Location spawn = world == null ? null : world.getSpawnLocation();
                if (spawn != null) {
                    probes.add(spawn);
                }
            }
        } catch (RuntimeException ignored) {
            // A failed read keeps the probes already gathered.
        }
        Double lowest = null;
        for (Location probe : probes) {
            Double tps;
            // A lookup that throws for one probe is skipped so the remaining probes still count.
            try {
                tps = oneMinute(regions.at(probe));
            } catch (RuntimeException ignored) {
                tps = null;
            }
            // Keeps the minimum: readings of 19.8, 12.5 and 20.0 give 12.5.
            if (tps != null && (lowest == null || tps < lowest)) {
                lowest = tps;
            }
        }
        return lowest;
    }

    private static Location locationOf(Player player) {
        try {
            return player == null ? null : player.getLocation();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * An array of five or more entries is read at index 2, a shorter one at index 0; NaN and
     * negative values count as missing. For example {20, 19.9, 18.7, 18.0, 17.5} gives 18.7.
     */
    private static Double oneMinute(double[] averages) {
        if (averages == null || averages.length == 0) {
            return null;
        }
        double value = averages.length >= 5 ? averages[2] : averages[0];
        return !Double.isNaN(value) && value >= 0 ? Double.valueOf(value) : null;
    }

    /**
     * Wraps the reflected getRegionTPS call for one server. Reflective failures, including
     * exceptions thrown by the target and wrapped by invoke, become null, as does any result that
     * is not a double array.
     */
    private static RegionTps reflectedRegionTps(final Server server) {
        return new RegionTps() {
            @Override
            public double[] at(Location location) {
                try {
                    Object result = REGION_TPS.invoke(server, location);
                    return result instanceof double[] ? (double[]) result : null;
                } catch (ReflectiveOperationException ignored) {
                    return null;
                }
            }
        };
    }

    /**
     * Tells callers to gather world totals only when not on Folia.
     */
    static boolean countsWorlds() {
        return !ServerThread.isFolia();
    }

    /**
     * Returns {chunks, entities} summed over all worlds, both zero for a null server. Each world
     * uses getChunkCount or getEntityCount when present and returning a Number, and otherwise
     * counts its loaded-chunk array and entity list.
     */
    static int[] worlds(Server server) {
        int chunks = 0;
        int entities = 0;
        if (server != null) {
            for (World world : server.getWorlds()) {
                if (world == null) {
                    continue;
                }
                Integer chunkCount = count(CHUNK_COUNT, world);
                chunks += chunkCount != null ? chunkCount : world.getLoadedChunks().length;
                Integer entityCount = count(ENTITY_COUNT, world);
                entities += entityCount != null ? entityCount : world.getEntities().size();
            }
        }
        return new int[]{chunks, entities};
    }

    /**
     * Returns null when the method is absent, the call fails or the result is not a Number; a long
     * result is narrowed with intValue.
     */
    private static Integer count(Method method, World world) {
        if (method == null) {
            return null;
        }
        try {
            Object result = method.invoke(world);
            return result instanceof Number ? Integer.valueOf(((Number) result).intValue()) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Calls getServer on the server object, then reads the public recentTps field of the result
     * and keeps its first entry, capped at 20. A first entry of 20.3 yields 20.0, NaN or a
     * negative entry yields null, and any lookup failure, a linkage error included, also gives
     * null.
     */
    static Double spigotTps(Object craftServer) {
        try {
            Object game = BukkitReflection.publicMethod(craftServer.getClass(), "getServer").invoke(craftServer);
            Object recent = game == null ? null : game.getClass().getField("recentTps").get(game);
            if (!(recent instanceof double[]) || ((double[]) recent).length == 0) {
                return null;
            }
            double value = ((double[]) recent)[0];
            return !Double.isNaN(value) && value >= 0 ? Double.valueOf(Math.min(value, 20.0)) : null;
        } catch (Exception | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Takes the first average as is, with no NaN check or cap, unlike spigotTps.
     */
    private static Double firstTps(Server server) {
        Object result = invoke(GET_TPS, server);
        if (!(result instanceof double[])) {
            return null;
        }
        double[] averages = (double[]) result;
        return averages.length == 0 ? null : Double.valueOf(averages[0]);
    }

    /**
     * Any Number result is widened to a Double; a missing method gives null, and then no MSPT is
     * set.
     */
    private static Double averageTickTime(Server server) {
        Object result = invoke(GET_AVERAGE_TICK_TIME, server);
        return result instanceof Number ? Double.valueOf(((Number) result).doubleValue()) : null;
    }

    /**
     * Shared gateway for the Server methods: a missing method or any exception from the call
     * yields null.
     */
    private static Object invoke(Method method, Server server) {
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(server);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Method worldLookup(String name) {
        try {
            return World.class.getMethod(name);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    /**
     * The parameter types select an overload, so getRegionTPS is found only in its single-Location
     * form.
     */
    private static Method lookup(String name, Class<?>... parameters) {
        try {
            return Server.class.getMethod(name, parameters);
        } catch (NoSuchMethodException ignored) {
            return null; // absent on servers without this method
        }
    }

    /**
     * Resolved once when the class loads; a null field means the server API lacks that method, and
     * every use checks for it.
     */
    private static final Method GET_TPS = lookup("getTPS");

    private static final Method CHUNK_COUNT = worldLookup("getChunkCount");

    private static final Method ENTITY_COUNT = worldLookup("getEntityCount");

    private static final Method GET_AVERAGE_TICK_TIME = lookup("getAverageTickTime");

    private static final Method IS_PAUSED = lookup("isPaused");

    private static final Method REGION_TPS = lookup("getRegionTPS", Location.class);

}
