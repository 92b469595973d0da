/*
 * Classifies block state strings of the form namespace:id[properties]. isOpen and isLiquid first
 * reduce the state to its bare id with idOf and then test that id against name patterns. isAir
 * instead compares the whole state string. Every method is static and needs a non-null state.
 */
package eu.mc.sync.logic.services.scene;

import java.util.regex.Pattern;

/** Which block states are open, and which are liquids. */
public final class BlockShapes {

    private BlockShapes() {}

    // Blocks drawn with an open shape.
    private static final Pattern OPEN = Pattern.compile(
            "(.*_)?(fence|fence_gate|pane|bars|trapdoor|slab|stairs|carpet|door|wall|torch|glass|leaves"
                    + "|shelf|banner|wall_banner|sign|wall_sign|hanging_sign|rail|button|lever|chain|lantern"
                    + "|candle|rod|flower|sapling|vine|vines|plate|ladder|scaffolding|water|lava|bubble_column"
                    + "|ice|bed|head|skull|wall_head|wall_skull|flower_pot|bush|coral|coral_fan|coral_wall_fan"
                    + "|kelp|kelp_plant|sugar_cane|bamboo|cake|anvil|bell|campfire|hopper|cauldron"
                    + "|brewing_stand|enchanting_table|lectern|stonecutter|grindstone|cobweb|redstone_wire"
                    + "|repeater|comparator|daylight_detector|cluster|bud|pointed_dripstone|petals|tulip|orchid"
                    + "|allium|bluet|daisy|lily_pad|lily_of_the_valley|rose_bush|wither_rose|dandelion|poppy"
                    + "|cornflower|wheat|carrots|potatoes|beetroots|pumpkin_stem|melon_stem|big_dripleaf_stem"
                    + "|cocoa|nether_wart|light|item_frame|snow|piston_head|azalea|dripleaf|spore_blossom|chest"
                    + "|farmland|dirt_path|cactus|slime_block|honey_block|tripwire|tripwire_hook|string|seagrass"
                    + "|tall_seagrass|short_grass|tall_grass|dry_grass|fern|large_fern|sea_pickle|turtle_egg"
                    + "|sniffer_egg|conduit|beacon|spawner|vault|trial_spawner|mushroom|fungus|roots|sprouts"
                    + "|lichen|moss_carpet|pale_moss_carpet|hanging_moss|leaf_litter|wildflowers"
                    + "|mangrove_propagule|resin_clump|frogspawn|pitcher_plant|pitcher_crop|sunflower|peony|lilac"
                    + "|torchflower|torchflower_crop|eyeblossom|sweet_berry_bush|cave_vines|cave_vines_plant"
                    + "|twisting_vines|weeping_vines|end_rod|lightning_rod|decorated_pot|sculk_vein|sculk_sensor"
                    + "|sculk_shrieker|chorus_plant|heavy_core|portal|shulker_box|copper_golem_statue|composter"
                    + "|end_portal_frame|dragon_egg|dried_ghast"
                    + "|tallgrass|deadbush|reeds|waterlily|snow_layer|double_plant|web|grass_path|slime"
                    + "|stone_slab2|piston_extension|daylight_detector_inverted|barrier|structure_void"
                    + "|moving_piston|grate|copper_grate|iron_chain)");
    // Full blocks whose names would otherwise match the open pattern.
    private static final Pattern CLOSED = Pattern.compile(
            "powder_snow|sea_lantern|jack_o_lantern|packed_ice|blue_ice|muddy_mangrove_roots"
                    + "|(.*_)?double(_.*)?_slab");
    /**
     * These are exact names only, so a prefixed id such as foo_water never counts as a liquid.
     * Properties are removed by idOf first, so water[level=3] still does.
     */
    private static final Pattern LIQUID = Pattern.compile(
            "water|flowing_water|lava|flowing_lava|bubble_column");

    public static boolean isOpen(String state) {
        String id = idOf(state);
        // CLOSED is tested before OPEN because OPEN allows any prefix that ends in an underscore.
        // sea_lantern would match (.*_)?lantern and double_stone_slab would match (.*_)?slab, yet
        // both are ruled out here.
        if (CLOSED.matcher(id).matches()) return false;
        // Plain "grass" is the plant; with legacy data it is the old full grass block.
        if ("grass".equals(id)) return state.indexOf("legacy_data") < 0;
        // matches() needs the whole id to fit. oak_fence passes as the prefix oak_ plus fence,
        // while fence_post or fenceless do not.
        return OPEN.matcher(id).matches();
    }

    public static boolean isLiquid(String state) {
        return LIQUID.matcher(idOf(state)).matches();
    }

    /**
     * Cuts off the bracketed properties first and then everything up to the first colon, so
     * minecraft:oak_stairs[facing=east] gives oak_stairs. Cutting at '[' first keeps a colon
     * inside the properties from being taken as the namespace separator. A string with neither is
     * returned unchanged.
     */
    public static String idOf(String state) {
        String id = state;
        int bracket = id.indexOf('[');
        if (bracket >= 0) id = id.substring(0, bracket);
        int colon = id.indexOf(':');
        if (colon >= 0) id = id.substring(colon + 1);
        return id;
    }

    // Plain, cave and void air.
    public static boolean isAir(String state) {
        // Compares the full state rather than idOf, so only the namespaced forms count. Plain air
        // may carry properties, but cave_air and void_air must be bare, and an unnamespaced air
        // returns false.
        return "minecraft:air".equals(state) || state.startsWith("minecraft:air[")
                || "minecraft:cave_air".equals(state) || "minecraft:void_air".equals(state);
    }
}
