/*
 * Holds one parsed configuration: language, debug and feedback values plus one record each for
 * performance limits, protection flags, and the vein miner, tree feller and auto-replant features.
 * The constructor is package-private, so only code in this package, such as ConfigManager.parse,
 * builds instances. The ABSOLUTE_MAX constants are the upper bounds that parse clamps to. The
 * default*() factories supply the material lists used when a configured list is missing or has
 * nothing valid. oreFamily lets the vein miner treat the stone and deepslate variants of an ore as
 * one block type.
 */
package store.aslynx.survival.config;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Tag;

/**
 * Immutable, validated configuration snapshot.
 *
 * <p>Built by {@link ConfigManager} on each load or reload and published through a volatile
 * reference.
 */
public final class PluginSettings {

    /** Upper safety caps that config values may never exceed. */
    public static final int ABSOLUTE_MAX_BLOCKS = 1024;
    /**
     * Upper bound for max-search-nodes in ConfigManager.parse, whose lower bound there is 16.
     */
    public static final int ABSOLUTE_MAX_SEARCH_NODES = 4096;
    /**
     * Upper bound for max-search-radius; the lower bound in parse is 1.0.
     */
    public static final double ABSOLUTE_MAX_RADIUS = 64.0;

    private final String language;
    private final boolean debug;
    private final FeedbackMode feedback;
    private final Performance performance;
    private final Protection protection;
    private final VeinMiner veinMiner;
    private final TreeFeller treeFeller;
    private final AutoReplant autoReplant;
    /**
     * Parse warnings, kept as an unmodifiable copy made in the constructor.
     */
    private final List<String> warnings;

    /** Global planner/queue tuning. */
    public record Performance(
            int maxOperationsPerTick,
            int maxSearchNodes,
            int maxQueuedOperationsPerPlayer,
            double maxSearchRadius
    ) {
        /**
         * The same values ConfigManager.parse uses when these keys are missing.
         */
        public static Performance defaults() {
            return new Performance(32, 2048, 2, 24.0D);
        }
    }

    public record Protection(
            boolean respectCancelledEvents,
            boolean requireBreakPermission,
            boolean checkPlaceEvents
    ) {
        public static Protection defaults() {
            return new Protection(true, true, true);
        }
    }

    /**
     * blocks is the validated vein-miner list; maxBlocks is already within 1..ABSOLUTE_MAX_BLOCKS
     * and cooldownMillis within 0..60000.
     */
    public record VeinMiner(
            boolean enabled,
            Activation activation,
            int maxBlocks,
            boolean diagonal,
            boolean sameTypeOnly,
            boolean groupOreVariants,
            boolean durabilityPerBlock,
            boolean requireCorrectTool,
            long cooldownMillis,
            Set<Material> blocks
    ) {
        /**
         * The configured blocks that share the origin's ore family, treating stone and
         * deepslate variants as one; falls back to the origin alone if none match.
         */
        public Set<Material> oreFamily(Material origin) {
            // Example: origin DEEPSLATE_IRON_ORE gives key IRON_ORE, so IRON_ORE and
            // DEEPSLATE_IRON_ORE in blocks both join the family, while COPPER_ORE does not.
            String key = familyKey(origin);
            Set<Material> family = new LinkedHashSet<>();
            for (Material candidate : blocks) {
                if (familyKey(candidate).equals(key)) {
                    family.add(candidate);
                }
            }
            // Returning the origin alone keeps the result non-empty even when the origin is not in
            // the configured list; both results are unmodifiable sets.
            return family.isEmpty() ? Set.of(origin) : Set.copyOf(family);
        }

        /**
         * Only the exact DEEPSLATE_ prefix is stripped, so NETHER_GOLD_ORE keeps its name and
         * stays separate from GOLD_ORE.
         */
        private static String familyKey(Material material) {
            String name = material.name();
            return name.startsWith("DEEPSLATE_")
                    ? name.substring("DEEPSLATE_".length())
                    : name;
        }
    }

    /**
     * logs holds the validated list read from features.tree-feller.blocks.
     */
    public record TreeFeller(
            boolean enabled,
            Activation activation,
            int maxLogs,
            boolean includeLeaves,
            boolean durabilityPerLog,
            boolean requireCorrectTool,
            boolean requireTrunkStructure,
            boolean requireLeavesNearby,
            long cooldownMillis,
            Set<Material> logs
    ) {
    }

    /**
     * crops holds the validated list from features.auto-replant.crops; the other fields are
     * booleans with no validation.
     */
    public record AutoReplant(
            boolean enabled,
            boolean requireSeed,
            boolean matureOnly,
            boolean consumeSeedOnSuccess,
            boolean respectProtection,
            Set<Material> crops
    ) {
    }

    PluginSettings(
            String language,
            boolean debug,
            FeedbackMode feedback,
            Performance performance,
            Protection protection,
            VeinMiner veinMiner,
            TreeFeller treeFeller,
            AutoReplant autoReplant,
            List<String> warnings
    ) {
        this.language = language;
        this.debug = debug;
        this.feedback = feedback;
        this.performance = performance;
        this.protection = protection;
        this.veinMiner = veinMiner;
        this.treeFeller = treeFeller;
        this.autoReplant = autoReplant;
        // List.copyOf detaches the snapshot from the parser's mutable list, so later additions to
        // that list are not seen here.
        this.warnings = List.copyOf(warnings);
    }

    public String language() {
        return language;
    }

    public boolean debug() {
        return debug;
    }

    public FeedbackMode feedback() {
        return feedback;
    }

    public Performance performance() {
        return performance;
    }

    public Protection protection() {
        return protection;
    }

    public VeinMiner veinMiner() {
        return veinMiner;
    }

    public TreeFeller treeFeller() {
        return treeFeller;
    }

    public AutoReplant autoReplant() {
        return autoReplant;
    }

    /** Non-fatal configuration warnings produced while parsing. */
    public List<String> warnings() {
        return warnings;
    }

    /** The default vanilla ore set, also used as a fallback when the configured list is empty. */
    public static Set<Material> defaultOres() {
        // Each call builds a new mutable set, so a caller may change it without affecting later
        // calls.
        return new LinkedHashSet<>(List.of(
                Material.COAL_ORE,
                Material.DEEPSLATE_COAL_ORE,
                Material.IRON_ORE,
                Material.DEEPSLATE_IRON_ORE,
                Material.COPPER_ORE,
                Material.DEEPSLATE_COPPER_ORE,
                Material.GOLD_ORE,
                Material.DEEPSLATE_GOLD_ORE,
                Material.REDSTONE_ORE,
                Material.DEEPSLATE_REDSTONE_ORE,
                Material.LAPIS_ORE,
                Material.DEEPSLATE_LAPIS_ORE,
                Material.DIAMOND_ORE,
                Material.DEEPSLATE_DIAMOND_ORE,
                Material.EMERALD_ORE,
                Material.DEEPSLATE_EMERALD_ORE,
                Material.NETHER_GOLD_ORE,
                Material.NETHER_QUARTZ_ORE,
                Material.ANCIENT_DEBRIS
        ));
    }

    /** The default log/stem set, also used as a fallback. */
    public static Set<Material> defaultLogs() {
        Set<Material> logs = new LinkedHashSet<>();
        // Starts from the server's LOGS tag and adds the nether stems explicitly; the set ignores
        // any that the tag already contains.
        Tag.LOGS.getValues().forEach(logs::add);
        logs.add(Material.CRIMSON_STEM);
        logs.add(Material.WARPED_STEM);
        logs.add(Material.STRIPPED_CRIMSON_STEM);
        logs.add(Material.STRIPPED_WARPED_STEM);
        return logs;
    }

    /** The default supported crop set, also used as a fallback. */
    public static Set<Material> defaultCrops() {
        // Nether wart is included alongside the farmland crops.
        return new LinkedHashSet<>(List.of(
                Material.WHEAT,
                Material.CARROTS,
                Material.POTATOES,
                Material.BEETROOTS,
                Material.NETHER_WART
        ));
    }
}
