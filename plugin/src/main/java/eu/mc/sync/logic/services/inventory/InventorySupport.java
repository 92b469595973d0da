/*
 * Decides what the handshake reports about inventory support, and whether extra item details
 * apply. Both answers compare Minecraft versions through McVersions against fixed floors, one per
 * loader.
 */
package eu.mc.sync.logic.services.inventory;

import eu.mc.sync.logic.BuildInfo;
import eu.mc.sync.logic.McVersions;
import eu.mc.sync.platform.PlatformAdapter;

import java.util.Locale;

/**
 * Whether a server can deliver inventories, reported in the handshake, and the lowest
 * Minecraft version each loader's reader supports.
 */
public final class InventorySupport {
  /** Lowest server version the Paper/Spigot reader can deliver for. */
  static final String BUKKIT_FLOOR = "1.13";

  /** Lowest server version the reader can deliver for on Fabric/Quilt/NeoForge. */
  static final String MOD_LOADER_FLOOR = "1.21.6";

  /** Lowest server version the Forge reader can deliver for. */
  static final String FORGE_FLOOR = "1.21.8";

  /** Lowest server version for which the extra item details are available. */
  static final String EXTRAS_FLOOR = "1.21";

  private InventorySupport() {}

  /**
   * The handshake value: "yes", "no:version" (the server version is below the loader's
   * floor) or "no:loader" (otherwise).
   */
  public static String capability(boolean reads, String loader, String minecraft) {
    if (reads) return "yes";
    // The loader name is matched without regard to case; an unknown loader has no floor.
    String floor = floor(loader);
    // For example, "paper" on "1.12.2" ranks below 1.13 and gives "no:version". An unknown loader,
    // or a version that does not parse, gives "no:loader".
    if (floor != null && McVersions.parses(minecraft)
        && McVersions.compare(minecraft, floor) < 0) {
      return "no:version";
    }
    return "no:loader";
  }

  /**
   * Whether the extra details are available for the running version; the compiled
   * version stands in when the running one does not parse.
   */
  public static boolean extras(String running, String compiled) {
    String version = McVersions.parses(running) ? running : compiled;
    // If neither version parses, the answer is false; "1.20.4" ranks below 1.21 and also gives
    // false.
    return McVersions.parses(version) && McVersions.compare(version, EXTRAS_FLOOR) >= 0;
  }

  /** Convenience for adapters on the running server's actual version. */
  public static boolean extras(PlatformAdapter platform) {
    String running;
    try {
      running = platform == null ? null : platform.minecraftVersion();
    } catch (RuntimeException ignored) {
      running = null;
    }
    return extras(running, BuildInfo.get().getMinecraftVersion());
  }

  static String floor(String loader) {
    String server = loader == null ? "" : loader.toLowerCase(Locale.ROOT);
    if ("spigot".equals(server) || "paper".equals(server)) return BUKKIT_FLOOR;
    if ("fabric".equals(server) || "quilt".equals(server)
        || "neoforge".equals(server)) {
      return MOD_LOADER_FLOOR;
    }
    if ("forge".equals(server)) return FORGE_FLOOR;
    return null;
  }
}
