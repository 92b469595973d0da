/*
 * Describes a vehicle or ridden animal for a scene and writes it as JSON. Entity ids go through
 * type(), which lowercases, namespaces, renames legacy ids and picks a wood for generic boats.
 * nbt() then refines the type from parsed SNBT and fills the appearance fields, sending worn items
 * through wears() so both paths share one normalization. Fields left null are unknown, and
 * appendJson writes saddle and chest only when they are set.
 */
package eu.mc.sync.logic.services.scene;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Vehicle or animal in a scene. Legacy entity ids are normalized to their current names. */
public final class SceneVehicle extends SceneFigure {

	/**
	 * Both keys and values carry the minecraft: namespace, so a lookup only matches after type()
	 * has lowercased and prefixed the id.
	 */
	private static final Map<String, String> LEGACY = new HashMap<>();
	static {
		String[][] pairs = {
			{"minecart_rideable", "minecart"}, {"minecart_empty", "minecart"},
			{"minecart_chest", "chest_minecart"}, {"minecart_furnace", "furnace_minecart"},
			{"minecart_t_n_t", "tnt_minecart"}, {"minecart_tnt", "tnt_minecart"},
			{"minecart_hopper", "hopper_minecart"}, {"minecart_spawner", "spawner_minecart"},
			{"minecart_mob_spawner", "spawner_minecart"},
			{"minecart_command_block", "command_block_minecart"},
			{"minecart_command", "command_block_minecart"},
			{"commandblock_minecart", "command_block_minecart"},
			{"entity_horse", "horse"}
		};
		for (int i = 0; i < pairs.length; i++) {
			LEGACY.put("minecraft:" + pairs[i][0], "minecraft:" + pairs[i][1]);
		}
	}

	/**
	 * Order matters: a plain carpet item's subtype indexes this list, so subtype 3 gives
	 * light_blue.
	 */
	static final List<String> COLORS = Arrays.asList("white", "orange", "magenta", "light_blue",
		"yellow", "lime", "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black");
	/**
	 * These are the accepted armor materials; wears() maps golden to gold before checking, and any
	 * other material leaves the stored armor untouched.
	 */
	private static final Set<String> MATERIALS = new HashSet<>(Arrays.asList(
		"leather", "copper", "iron", "gold", "diamond", "netherite"));
	/**
	 * These types get an explicit false saddle when nbt() finds none, so their JSON always states
	 * whether they are saddled.
	 */
	private static final Set<String> SADDLED = ids("horse", "donkey", "mule", "skeleton_horse",
		"zombie_horse", "pig", "strider", "camel", "camel_husk", "nautilus", "zombie_nautilus");
	private static final Set<String> CHESTED = ids("donkey", "mule", "llama", "trader_llama");

	private static Set<String> ids(String... names) {
		Set<String> ids = new HashSet<>();
		for (String name : names) {
			ids.add("minecraft:" + name);
		}
		return ids;
	}

	/**
	 * Indexed by the low byte of a horse's packed Variant; HORSE_MARKINGS is indexed by the next
	 * byte.
	 */
	private static final String[] HORSE_COLORS = {"white", "creamy", "chestnut", "brown", "black", "gray", "dark_brown"};
	private static final String[] HORSE_MARKINGS = {"none", "white", "white_field", "white_dots", "black_dots"};
	private static final String[] LLAMA_COLORS = {"creamy", "white", "brown", "gray"};
	/**
	 * Indexed by an integer Type stored on a horse, turning the horse into the matching horse-like
	 * id.
	 */
	private static final String[] LEGACY_HORSES = {"horse", "donkey", "mule", "zombie_horse", "skeleton_horse"};

	private String type;
	private String variant;
	private String markings;
	private Boolean saddle;
	private Boolean chest;
	private String armor;
	private String carpet;
	private String harness;

	public SceneVehicle(String type, double x, double y, double z, double yaw) {
		super(x, y, z, yaw);
		this.type = type;
	}

	/** Normalizes an entity id. Generic boats get the wood-qualified id of the given wood, oak by
	 *  default. */
	public static String type(String raw, String wood) {
		if (raw == null) {
			return null;
		}
		String id = raw.toLowerCase(Locale.ROOT);
		if (id.indexOf(':') < 0) {
			id = "minecraft:" + id;
		}
		// A legacy rename returns early, so a renamed id never takes the boat path below.
		String renamed = LEGACY.get(id);
		if (renamed != null) {
			return renamed;
		}
		boolean chest = "minecraft:chest_boat".equals(id);
		if (!chest && !"minecraft:boat".equals(id)) {
			return id;
		}
		// Example: "Boat" with wood "Birch" becomes minecraft:birch_boat, and chest_boat with
		// bamboo becomes minecraft:bamboo_chest_raft, since bamboo uses the raft ids.
		String kind = wood(wood);
		if ("bamboo".equals(kind)) {
			return chest ? "minecraft:bamboo_chest_raft" : "minecraft:bamboo_raft";
		}
		return "minecraft:" + kind + (chest ? "_chest_boat" : "_boat");
	}

	static String wood(String raw) {
		if (raw == null || raw.isEmpty()) {
			return "oak";
		}
		String name = raw.toLowerCase(Locale.ROOT);
		if ("generic".equals(name)) {
			return "oak";
		}
		if ("redwood".equals(name)) {
			return "spruce";
		}
		// A name that is not 1 to 32 lowercase letters or underscores falls back to oak, so
		// "Dark_Oak" gives dark_oak but "dark-oak" gives oak.
		return name.matches("[a-z_]{1,32}") ? name : "oak";
	}

	public SceneVehicle variant(String s) {
		this.variant = s == null ? null : s.toLowerCase(Locale.ROOT);
		return this;
	}

	public SceneVehicle markings(String s) {
		String name = s == null ? null : s.toLowerCase(Locale.ROOT);
		// "none" is stored as null so no markings field is written, and the spelling whitefield is
		// rewritten to white_field.
		this.markings = name == null || "none".equals(name) ? null
			: "whitefield".equals(name) ? "white_field" : name;
		return this;
	}

	public SceneVehicle saddle(boolean saddled) {
		this.saddle = saddled;
		return this;
	}

	public SceneVehicle chest(boolean chested) {
		this.chest = chested;
		return this;
	}

	public SceneVehicle wears(String itemId, int subtype) {
		if (itemId == null) {
			return this;
		}
		String id = itemId.toLowerCase(Locale.ROOT);
		id = id.substring(id.indexOf(':') + 1);
		if ("saddle".equals(id)) {
			saddle = Boolean.TRUE;
		} else if (id.endsWith("_horse_armor") || id.endsWith("_nautilus_armor") || id.endsWith("_barding")) {
			// Cuts off whichever suffix matched, so minecraft:golden_horse_armor yields golden,
			// which then becomes gold.
			String material = id.substring(0, id.lastIndexOf(id.endsWith("_barding") ? "_barding"
				: id.endsWith("_horse_armor") ? "_horse_armor" : "_nautilus_armor"));
			material = "golden".equals(material) ? "gold" : material;
			armor = MATERIALS.contains(material) ? material : armor;
		} else if ("carpet".equals(id)) {
			// A plain carpet takes its color from the subtype; an out-of-range subtype keeps the
			// previous carpet.
			carpet = subtype >= 0 && subtype < COLORS.size() ? COLORS.get(subtype) : carpet;
		} else if (id.endsWith("_carpet")) {
			carpet = color(id.substring(0, id.length() - "_carpet".length()), carpet);
		} else if (id.endsWith("_harness")) {
			harness = color(id.substring(0, id.length() - "_harness".length()), harness);
		}
		return this;
	}

	/**
	 * Maps the old name silver to light_gray and returns keep for anything not in COLORS, so an
	 * unknown color never overwrites a stored one.
	 */
	private static String color(String raw, String keep) {
		String color = "silver".equals(raw) ? "light_gray" : raw;
		return COLORS.contains(color) ? color : keep;
	}

	/** Reads saved SNBT entity data into this vehicle. */
	public SceneVehicle nbt(String raw) {
		Map<String, Object> root = Snbt.parse(raw);
		if (root == null) {
			return this;
		}

		Object kind = root.get("Type");
		Integer legacy = Snbt.integer(kind);
		// The type is refined first because every later check keys on it: a horse with Type 1
		// becomes minecraft:donkey, so its Variant is no longer read as horse coloring, but its
		// ChestedHorse flag is read.
		if ("minecraft:horse".equals(type) && legacy != null && legacy >= 0 && legacy < LEGACY_HORSES.length) {
			type = "minecraft:" + LEGACY_HORSES[legacy];
		} else if (kind instanceof String && legacy == null
			&& (("minecraft:oak_boat".equals(type)) || ("minecraft:oak_chest_boat".equals(type)))) {
			// A string Type on an oak boat is read as its wood name; for example, Type "spruce"
			// turns minecraft:oak_boat into minecraft:spruce_boat.
			type = type("minecraft:oak_boat".equals(type) ? "minecraft:boat" : "minecraft:chest_boat", (String) kind);
		}

		Integer packed = Snbt.integer(root.get("Variant"));
		if (packed != null && "minecraft:horse".equals(type)) {
			// Example: Variant 513 gives color 513 & 255 = 1 (creamy) and marking 2 (white_field);
			// an index past the end of its table stores null.
			int color = packed & 255;
			int marking = packed >> 8 & 255;
			variant(color < HORSE_COLORS.length ? HORSE_COLORS[color] : null);
			markings(marking < HORSE_MARKINGS.length ? HORSE_MARKINGS[marking] : null);
		} else if (packed != null && ("minecraft:llama".equals(type) || "minecraft:trader_llama".equals(type))) {
			variant(packed >= 0 && packed < LLAMA_COLORS.length ? LLAMA_COLORS[packed] : null);
		}
		Object named = root.get("variant");
		if (named instanceof String && "minecraft:pig".equals(type)) {
			String key = (String) named;
			variant(key.substring(key.indexOf(':') + 1));
		}

		if (CHESTED.contains(type)) {
			chest(Snbt.flag(root.get("ChestedHorse")));
		}
		// The Saddle flag can only set the saddle; a false flag leaves alone a saddle found
		// elsewhere.
		if (Snbt.flag(root.get("Saddle"))) {
			saddle = Boolean.TRUE;
		}
		// Worn items are looked up under every key a save may use for them.
		wearsItem(root.get("SaddleItem"));
		// Items are applied in this order, so a later key can overwrite armor, carpet or harness
		// set by an earlier one.
		wearsItem(root.get("ArmorItem"));
		wearsItem(root.get("DecorItem"));
		wearsItem(root.get("body_armor_item"));
		wearsItem(Snbt.at(root, "equipment", "saddle"));
		wearsItem(Snbt.at(root, "equipment", "body"));

		if (saddle == null && SADDLED.contains(type)) {
			saddle = Boolean.FALSE;
		}
		return this;
	}

	/**
	 * Skips values that are not compounds or lack a string id; a missing Damage counts as 0, so a
	 * plain carpet item without it is white.
	 */
	private void wearsItem(Object item) {
		if (item instanceof Map) {
			Map<String, Object> stack = (Map<String, Object>) item;
			Object id = stack.get("id");
			Integer damage = Snbt.integer(stack.get("Damage"));
			if (id instanceof String) {
				wears((String) id, damage == null ? 0 : damage);
			}
		}
	}

	String getType() {
		return type;
	}

	@Override
	void appendJson(StringBuilder out, int originX, int originY, int originZ) {
		out.append("{\"type\":");
		SceneJson.appendString(out, type);
		out.append(',');
		appendPlace(out, originX, originY, originZ);
		SceneJson.appendField(out, "variant", variant);
		SceneJson.appendField(out, "markings", markings);
		if (saddle != null) {
			out.append(",\"saddle\":").append(saddle.booleanValue());
		}
		if (chest != null) {
			out.append(",\"chest\":").append(chest.booleanValue());
		}
		SceneJson.appendField(out, "armor", armor);
		SceneJson.appendField(out, "carpet", carpet);
		SceneJson.appendField(out, "harness", harness);
		out.append('}');
	}
}
