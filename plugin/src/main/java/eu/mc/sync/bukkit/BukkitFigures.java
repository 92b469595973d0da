/*
 * Adapts a Bukkit world to SceneFigures.Source so SceneFigures.collect can build the scene around
 * one player. of() starts a collection at a location, while source() hands the adapter out for the
 * caller to drive. collect calls back into entitiesIn, vehicle, self and describe, using the
 * world, player and location captured at construction. Optional Bukkit methods are looked up once
 * by reflection, and each read has a non-reflective fallback when the call yields nothing usable.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.scene.Dimensions;
import eu.mc.sync.logic.services.scene.SceneFigure;
import eu.mc.sync.logic.services.scene.SceneFigures;
import eu.mc.sync.logic.services.scene.SceneMob;
import eu.mc.sync.logic.services.scene.ScenePlayer;
import eu.mc.sync.logic.services.scene.SceneSelf;
import eu.mc.sync.logic.services.scene.SceneVehicle;

/**
 * Builds the scene figures around a player.
 */
final class BukkitFigures
    implements SceneFigures.Source<org.bukkit.entity.Entity> {

  private static final java.lang.reflect.Method TYPE_KEY =
      BukkitReflection.method("org.bukkit.entity.EntityType", "getKey");
  private static final java.lang.reflect.Method IS_BABY =
      BukkitReflection.method("org.bukkit.entity.Zombie", "isBaby");
  private static final String SPECTATOR = "SPECTATOR";
  private static final java.lang.reflect.Method POSE =
      BukkitReflection.method("org.bukkit.entity.Entity", "getPose");
  private static final java.lang.reflect.Method GLIDING =
      BukkitReflection.method("org.bukkit.entity.LivingEntity", "isGliding");

  private final org.bukkit.World world;
  private final org.bukkit.entity.Player self;
  private final org.bukkit.Location at;

  private BukkitFigures(org.bukkit.World world, org.bukkit.entity.Player self,
      org.bukkit.Location at) {
    this.world = world;
    this.self = self;
    this.at = at;
  }

  static SceneFigures of(org.bukkit.entity.Player player, org.bukkit.Location at) {
    return SceneFigures.collect(new BukkitFigures(at.getWorld(), player, at),
        at.getX(), at.getY(), at.getZ(),
        at.getBlockX(), at.getBlockY(), at.getBlockZ());
  }

  static SceneFigures.Source<org.bukkit.entity.Entity> source(
      org.bukkit.entity.Player player, org.bukkit.Location at) {
    return new BukkitFigures(at.getWorld(), player, at);
  }

  @Override
  public Iterable<org.bukkit.entity.Entity> entitiesIn(double minX, double minY,
      double minZ, double maxX, double maxY, double maxZ) {
    // Turns the box into a centre and half-extents. Example: min (0, 60, 0) and max (10, 70, 4)
    // give centre (5, 65, 2) and half-sizes 5, 5 and 2.
    org.bukkit.Location centre = new org.bukkit.Location(world,
        (minX + maxX) / 2.0, (minY + maxY) / 2.0, (minZ + maxZ) / 2.0);
    return world.getNearbyEntities(
        centre, (maxX - minX) / 2.0, (maxY - minY) / 2.0, (maxZ - minZ) / 2.0);
  }

  @Override
  public org.bukkit.entity.Entity vehicle() {
    return self.getVehicle();
  }

  @Override
  public SceneVehicle describeVehicle(org.bukkit.entity.Entity vehicle) {
    return BukkitVehicles.describe(vehicle);
  }

  @Override
  public String dimension() {
    // A key with a colon after its first character counts as namespaced; otherwise the world's
    // environment name is mapped through Dimensions.
    String key = BukkitReflection.key(world);
    if (key != null && key.indexOf(':') > 0) {
      return key;
    }
    return Dimensions.fromEnvironment(world.getEnvironment().name());
  }

  @Override
  public String biome() {
    /* Leave the biome out rather than load an unloaded chunk to read it. */
    if (!world.isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) {
      return null;
    }
    Object biome = world.getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ()).getBiome();

    /* The namespaced key where the biome has one, else the legacy enum name. */
    String key = BukkitReflection.key(biome);
    if (key != null && key.indexOf(':') > 0) {
      return key;
    }
    // A biome that is neither keyed nor an enum yields null.
    return biome instanceof Enum<?> ? legacyBiome(((Enum<?>) biome).name()) : null;
  }

  /** Maps a legacy biome enum name to a namespaced biome id. */
  static String legacyBiome(String name) {
    // Two legacy names are renamed; every other name is lowercased, so "PLAINS" becomes
    // "minecraft:plains".
    if ("HELL".equals(name) || "NETHER".equals(name)) {
      return "minecraft:nether_wastes";
    }
    if ("SKY".equals(name)) {
      return "minecraft:the_end";
    }
    return "minecraft:" + name.toLowerCase(java.util.Locale.ROOT);
  }

  @Override
  public SceneSelf self() {
    // The viewing player is described by pose, pitch and equipment rather than by position.
    return new SceneSelf(pose(self), self.getLocation().getPitch(),
        BukkitSceneItems.equipment(self));
  }

  static String pose(org.bukkit.entity.Player player) {
    /* The declared pose, read reflectively; without it the pose is derived
     * from the player's flags. */
    Object pose = BukkitReflection.call(POSE, player);
    // The declared pose wins when present. Without it, the checks run in this order: sleeping
    // beats gliding, and gliding beats sneaking.
    if (pose instanceof Enum<?>) {
      return SceneSelf.pose(((Enum<?>) pose).name());
    }
    if (player.isSleeping()) {
      return "sleeping";
    }
    if (Boolean.TRUE.equals(BukkitReflection.call(GLIDING, player))) {
      return "fall_flying";
    }

    return player.isSneaking()
        ? "crouching" : "standing";
  }

  @Override
  public SceneFigure describe(org.bukkit.entity.Entity entity) {
    // The search box contains the viewing player too, so self is dropped here and reported through
    // self() instead.
    if (entity.equals(self)) {
      return null;
    }

    /* Spectators and vanished players are left out of the scene. */
    if (entity instanceof org.bukkit.entity.Player) {
      return player((org.bukkit.entity.Player) entity);
    }

    // Scene entity types are handed to BukkitSceneKinds before the mob test. Anything that is not
    // a living entity of a mob type is left out.
    String type = type(entity);
    if (SceneFigures.isSceneEntity(type)) {
      return BukkitSceneKinds.describe(entity, type);
    }
    if (!(entity instanceof org.bukkit.entity.LivingEntity)
        || !SceneFigures.isMob(type)) {
      return null;
    }
    org.bukkit.Location at = entity.getLocation();
    return new SceneMob(type, at.getX(), at.getY(), at.getZ(), at.getYaw())
        .baby(baby(entity))
        .equipment(BukkitSceneItems.equipment(
            (org.bukkit.entity.LivingEntity) entity));
  }

  private static ScenePlayer player(org.bukkit.entity.Player other) {
    // The game mode is compared by enum name rather than by constant.
    if (SPECTATOR.equals(other.getGameMode().name())
        || BukkitPlatformAdapter.isVanished(other)) {
      return null;
    }

    org.bukkit.Location at = other.getLocation();
    return new ScenePlayer(other.getName(), other.getUniqueId().toString(),
        at.getX(), at.getY(), at.getZ(), at.getYaw())
        .sneaking(other.isSneaking())
        .equipment(BukkitSceneItems.equipment(other));
  }

  static String type(org.bukkit.entity.Entity entity) {
    // The entity type's namespaced key is used when it can be read. Otherwise a few entity classes
    // map to fixed ids, and anything else uses its lowercased type name, so ZOMBIE becomes
    // "minecraft:zombie".
    Object key = BukkitReflection.call(TYPE_KEY, entity.getType());
    if (key != null) {
      return key.toString();
    }
    if (entity instanceof org.bukkit.entity.ItemFrame) {
      return "minecraft:item_frame";
    }
    if (entity instanceof org.bukkit.entity.Painting) {
      return "minecraft:painting";
    }

    if (entity instanceof org.bukkit.entity.ArmorStand) {
      return "minecraft:armor_stand";
    }
    if (entity instanceof org.bukkit.entity.Item) {
      return "minecraft:item";
    }
    return "minecraft:" + String.valueOf(entity.getType()).toLowerCase(java.util.Locale.ROOT);
  }

  private static boolean baby(org.bukkit.entity.Entity entity) {
    // Ageable entities decide by isAdult. Others fall back to the reflective isBaby, where any
    // result other than Boolean.TRUE, null included, counts as adult.
    if (entity instanceof org.bukkit.entity.Ageable) {
      return !((org.bukkit.entity.Ageable) entity).isAdult();
    }
    return Boolean.TRUE.equals(BukkitReflection.call(IS_BABY, entity));
  }
}
