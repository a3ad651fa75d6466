/*
 * Runs an opt-in diagnostic in the first loaded world: it builds log columns, ore clusters and
 * crops at fixed far-off coordinates, runs BlockSearch over them, breaks what is found with
 * generated tools, and counts the item and experience-orb entities that drop. run calls the four
 * test groups in turn and combines their booleans, while testOres also calls testEnchants, which
 * relies on measureBreak. Each group writes to its own coordinate area, so the groups share only
 * the world and the logger. At least one world must be loaded, because world() reads index 0.
 */
package store.aslynx.survival.diag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

import store.aslynx.survival.config.PluginSettings;
import store.aslynx.survival.feature.autoreplant.CropRegistry;
import store.aslynx.survival.feature.treefeller.TreeStructure;
import store.aslynx.survival.operation.BlockSearch;
import store.aslynx.survival.util.ToolDamage;

/**
 * Opt-in diagnostic that drives the server-independent logic end-to-end
 * (block search, block breaking with enchanted tools, drop collection)
 * and logs PASSED/FAILED.
 *
 * <p>Enabled only when the JVM system property {@code lynx.selftest=true} is
 * set at startup; otherwise it is a no-op.
 */
public final class SelfTest {

    /**
     * Read once per run call; Boolean.parseBoolean ignores case, so "TRUE" also enables the tests,
     * while any other value or an absent property leaves them off.
     */
    private static final String SYSPROP = "lynx.selftest";

    /**
     * Only static members exist, so instances are never needed.
     */
    private SelfTest() {}

    /** Runs the self-tests when enabled. Returns true if every check passed. */
    public static boolean run(JavaPlugin plugin) {
        // A disabled run returns false, the same value as a failed run, so callers cannot tell the
        // two apart from the result alone.
        if (!Boolean.parseBoolean(System.getProperty(SYSPROP, "false"))) return false;
        plugin.getLogger().info("[SELFTEST] Starting pure logic tests...");
        boolean ok = true;
        // The non-short-circuit &= evaluates every test even after an earlier one fails, so every
        // group always writes its log lines.
        ok &= testSpruceTree();
        ok &= testLargeTree();
        ok &= testOres();
        ok &= testCrop();
        plugin.getLogger().info("[SELFTEST] Finished: " + (ok ? "PASSED" : "FAILED"));
        return ok;
    }

    private static World world() {
        // Throws IndexOutOfBoundsException when no world is loaded yet.
        return Bukkit.getWorlds().get(0);
    }

    private static Block place(World w, int x, int y, int z, Material mat) {
        // Passing false for physics stops neighbouring blocks from updating while structures are
        // assembled; the block is then fetched again so callers get the updated block.
        w.getBlockAt(x, y, z).setType(mat, false);
        return w.getBlockAt(x, y, z);
    }

    private static void clearDrops(World w, int cx, int cy, int cz) {
        // The 6-block radius reaches past the 2-block spacing that tests use between placements,
        // so leftovers from the previous break are removed and not counted again.
        for (Entity e : w.getNearbyEntities(new Location(w, cx, cy, cz), 6, 6, 6)) {
            if (e.getType() == EntityType.ITEM || e.getType() == EntityType.EXPERIENCE_ORB) e.remove();
        }
    }

    private static ItemStack toolAxe() {
        return withUnbreaking(new ItemStack(Material.NETHERITE_AXE), 3);
    }

    private static ItemStack toolPick() {
        return withUnbreaking(new ItemStack(Material.NETHERITE_PICKAXE), 3);
    }

    private static ItemStack withUnbreaking(ItemStack tool, int level) {
        // If the registry has no entry for the key, the tool stays unenchanted and the tests still
        // run without it.
        Enchantment unbreaking = Registry.ENCHANTMENT.get(NamespacedKey.minecraft("unbreaking"));
        if (unbreaking != null) tool.addUnsafeEnchantment(unbreaking, level);
        return tool;
    }

    // ---------------------------------------------------------------- tree BFS

    private static boolean testSpruceTree() {
        World w = world();
        // Each test group uses its own base coordinate (10000, 11000, 12000, 13000) so that
        // structures from one group never touch another's.
        int x = 10000, y = 64, z = 10000;
        int height = 9;
        // Clear a volume (radius 5, y -1..height+2) so leftovers never re-enter the search.
        for (int dy = -1; dy <= height + 2; dy++)
            for (int dx = -5; dx <= 5; dx++)
                for (int dz = -5; dz <= 5; dz++)
                    w.getBlockAt(x + dx, y + dy, z + dz).setType(Material.AIR, false);

        // The trunk is 9 spruce logs from y to y+8; the list keeps them so the first one can serve
        // as the search origin.
        List<Block> trunk = new ArrayList<>();
        for (int h = 0; h < height; h++) trunk.add(place(w, x, y + h, z, Material.SPRUCE_LOG));
        // Crown of leaves around the top of the trunk.
        for (int dy = 0; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++)
                for (int dz = -2; dz <= 2; dz++) {
                    // Skipping the centre means that at dy=0 the leaves ring the top log at y+8,
                    // and the two layers above that log stay air from the clearing pass.
                    if (dx == 0 && dz == 0) continue; // keep the trunk column logs only
                    place(w, x + dx, y + height - 1 + dy, z + dz, Material.SPRUCE_LEAVES);
                }
        }

        Block origin = trunk.get(0);
        boolean isTrunk = TreeStructure.isTrunk(origin, PluginSettings.defaultLogs());

        // The predicate accepts only spruce logs, so leaves are never part of the result and the
        // expected count is exactly the 9 trunk logs.
        BlockSearch.Result result = BlockSearch.search(origin, 512, 64, false, 24.0,
                m -> m == Material.SPRUCE_LOG);

        // Break every found block except the origin.
        int broke = 0;
        for (Block b : result.blocks()) {
            // The origin is skipped on purpose; only the 8 logs above it are broken, and it is
            // left in place.
            if (b.equals(origin)) continue;
            // A fresh Unbreaking III axe for each block means wear never carries over from one
            // break to the next; the third flag is the experience-drop switch, as measureBreak's
            // use shows.
            if (b.breakNaturally(toolAxe(), true, true)) broke++;
        }
        int remaining = 0;
        for (int h = 1; h < height; h++)
            if (w.getBlockAt(x, y + h, z).getType() == Material.SPRUCE_LOG) remaining++;

        // With height 9 the check expects found=9, broke=8, and no spruce log left between y+1 and
        // y+8.
        boolean ok = isTrunk && result.blocks().size() == height && broke == height - 1 && remaining == 0;
        Bukkit.getLogger().info("[SELFTEST spruce] isTrunk=" + isTrunk
                + " found=" + result.blocks().size() + "(expect " + height + ")"
                + " broke=" + broke + "(expect " + (height - 1) + ")"
                + " remainingLogs=" + remaining + "(expect 0) -> " + (ok ? "PASSED" : "FAILED"));
        return ok;
    }

    /** Large tree: 2x2 trunk, 26 logs tall, wide leaf crown. BFS must cap at 64
     *  and still reach the full trunk when the cap is raised. */
    private static boolean testLargeTree() {
        World w = world();
        int x = 13000, y = 64, z = 13000; // origin = corner of the 2x2 trunk
        int height = 26;
        // clear a volume large enough for the crown
        for (int dy = -1; dy <= height + 2; dy++)
            for (int dx = -4; dx <= 5; dx++)
                for (int dz = -4; dz <= 5; dz++)
                    w.getBlockAt(x + dx, y + dy, z + dz).setType(Material.AIR, false);
        // Counts every placed log: 26 layers of 2x2 give 104, which becomes the expected uncapped
        // result size.
        int expected = 0;
        for (int h = 0; h < height; h++)
            for (int dx = 0; dx <= 1; dx++)
                for (int dz = 0; dz <= 1; dz++) { place(w, x + dx, y + h, z + dz, Material.DARK_OAK_LOG); expected++; }
        // crown: leaf slab around the top of the trunk
        for (int dy = 0; dy <= 2; dy++)
            for (int dx = -4; dx <= 5; dx++)
                for (int dz = -4; dz <= 5; dz++) {
                    // The crown spans dx and dz from -4 to 5, which is 100 columns per layer;
                    // skipping the 4 trunk columns leaves 96 leaves in each of the 3 layers.
                    boolean trunkColumn = dx >= 0 && dx <= 1 && dz >= 0 && dz <= 1;
                    if (trunkColumn) continue;
                    place(w, x + dx, y + height - 1 + dy, z + dz, Material.DARK_OAK_LEAVES);
                }

        Block origin = w.getBlockAt(x, y, z);
        // Run twice from the same origin: with 64 the test expects exactly 64 blocks and the
        // truncated flag set, and with 256, which is more than the 104 logs, it expects all 104
        // and no truncation.
        BlockSearch.Result capped = BlockSearch.search(origin, 2048, 64, false, 48.0,
                m -> m == Material.DARK_OAK_LOG);
        BlockSearch.Result full = BlockSearch.search(origin, 2048, 256, false, 48.0,
                m -> m == Material.DARK_OAK_LOG);

        int broke = 0;
        // Only the uncapped result is broken, so the remaining check can require all 103
        // non-origin logs to be gone.
        for (Block b : full.blocks()) {
            if (b.equals(origin)) continue;
            if (b.breakNaturally(toolAxe(), true, true)) broke++;
        }
        int remaining = 0;
        for (int h = 0; h < height; h++)
            for (int dx = 0; dx <= 1; dx++)
                for (int dz = 0; dz <= 1; dz++) {
                    // The origin corner is excluded here because the break loop deliberately left
                    // it standing.
                    if (h == 0 && dx == 0 && dz == 0) continue;
                    if (w.getBlockAt(x + dx, y + h, z + dz).getType() == Material.DARK_OAK_LOG) remaining++;
                }
        boolean cappedOk = capped.blocks().size() == 64 && capped.truncated();
        boolean fullOk = full.blocks().size() == expected && !full.truncated();
        boolean ok = cappedOk && fullOk && broke == expected - 1 && remaining == 0;
        Bukkit.getLogger().info("[SELFTEST large-tree] trunk=" + expected
                + " logs cap64=" + capped.blocks().size() + "(truncated=" + capped.truncated() + ")"
                + " cap256=" + full.blocks().size() + "(truncated=" + full.truncated() + ")"
                + " broke=" + broke + " remainingLogs=" + remaining + " -> " + (ok ? "PASSED" : "FAILED"));
        return ok;
    }

    // ------------------------------------------------------------- ore / vein

    private static boolean testOres() {
        World w = world();
        int cy = 64;

        // (a) 3x3x3 diamond cube, cap 16.
        int cx = 11000, cz = 11000;
        // Builds 27 diamond ore blocks around the centre; with a limit of 16 the check expects
        // exactly 16 results.
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++)
                    place(w, cx + dx, cy + dy, cz + dz, Material.DIAMOND_ORE);
        BlockSearch.Result r1 = BlockSearch.search(w.getBlockAt(cx, cy, cz), 512, 16, false, 24.0,
                m -> m == Material.DIAMOND_ORE);
        boolean aOk = r1.blocks().size() == 16;

        // (b) only the clicked block: neighbour is a different type (iron) -> nothing else is found.
        place(w, cx + 5, cy, cz, Material.COAL_ORE);
        // The iron ore sits directly next to the coal, and the predicate accepts only coal, so the
        // expected result is the clicked block alone.
        place(w, cx + 6, cy, cz, Material.IRON_ORE);
        BlockSearch.Result r2 = BlockSearch.search(w.getBlockAt(cx + 5, cy, cz), 512, 16, false, 24.0,
                m -> m == Material.COAL_ORE);
        boolean bOk = r2.blocks().size() == 1;

        // (c) drops / xp for a range of ores (iron pickaxe, netherite for ancient debris).
        Material[] ores = {Material.COAL_ORE, Material.DIAMOND_ORE, Material.EMERALD_ORE,
                Material.IRON_ORE, Material.GOLD_ORE, Material.REDSTONE_ORE, Material.LAPIS_ORE,
                Material.NETHER_QUARTZ_ORE, Material.ANCIENT_DEBRIS, Material.NETHER_GOLD_ORE};
        // Ores go in a row from cx+10, 2 blocks apart, which keeps them clear of the cube at cx±1
        // and the coal and iron at cx+5 and cx+6.
        int ox = cx + 10; // separate area for the watched breaks
        boolean cOk = true;
        for (Material mat : ores) {
            place(w, ox, cy, cz, mat);
            // A new tool is built for each ore with no enchantments, so Fortune and Silk Touch do
            // not affect this baseline.
            ItemStack tool = new ItemStack(mat == Material.ANCIENT_DEBRIS
                    ? Material.NETHERITE_PICKAXE : Material.IRON_PICKAXE);
            // Clearing before the break and counting within 3 blocks afterwards means only this
            // block's drops are measured.
            clearDrops(w, ox, cy, cz);
            w.getBlockAt(ox, cy, cz).breakNaturally(tool, true, true);
            int itemCount = 0;
            long xpTotal = 0;
            for (Entity e : w.getNearbyEntities(new Location(w, ox, cy, cz), 3, 3, 3)) {
                if (e.getType() == EntityType.ITEM) itemCount += ((Item) e).getItemStack().getAmount();
                else if (e.getType() == EntityType.EXPERIENCE_ORB) xpTotal += ((ExperienceOrb) e).getExperience();
            }
            Bukkit.getLogger().info(String.format("[SELFTEST ore] %s -> itemCount=%d xp=%d", mat, itemCount, xpTotal));
            // Only the item count decides the result; the experience total is logged but never
            // checked.
            if (itemCount <= 0) cOk = false;
            ox += 2;
        }

        boolean ok = aOk && bOk && cOk;
        Bukkit.getLogger().info("[SELFTEST ores] A(diamond cap 16)= " + (aOk ? "ok" : "fail")
                + " B(coal-only, iron skipped)= " + (bOk ? "ok" : "fail")
                + " C(drops/xp each ore)= " + (cOk ? "ok" : "fail"));

        // (d) Fortune III drops and Silk Touch XP rule.
        boolean dOk = testEnchants(w, cx + 40, cy, cz);
        ok &= dOk;
        Bukkit.getLogger().info("[SELFTEST ores] D(fortune/silk)= " + (dOk ? "ok" : "fail")
                + " -> " + (ok ? "PASSED" : "FAILED"));
        return ok;
    }

    /** Fortune III must still drop items; Silk Touch must not grant XP. */
    private static boolean testEnchants(World w, int ox, int cy, int cz) {
        boolean ok = true;
        // diamond ore with Fortune III -> drops >= baseline (1 diamond)
        long[] fortune = measureBreak(w, ox, cy, cz, Material.DIAMOND_ORE,
                enchanted(Material.NETHERITE_PICKAXE, "fortune", 3));
        Bukkit.getLogger().info("[SELFTEST enchant] DIAMOND_ORE + Fortune III -> items="
                + fortune[0] + " xp=" + fortune[1]);
        // Fortune III fails only if nothing dropped; a higher count is not required.
        if (fortune[0] < 1) ok = false;

        // diamond ore with Silk Touch -> at least 1 item, 0 xp
        long[] silk = measureBreak(w, ox + 2, cy, cz, Material.DIAMOND_ORE,
                enchanted(Material.NETHERITE_PICKAXE, "silk_touch", 1));
        // silkItems is only logged; the method's result depends on silkNoXp and the Fortune check.
        boolean silkItems = silk[0] >= 1;
        boolean silkNoXp = silk[1] == 0;
        Bukkit.getLogger().info("[SELFTEST enchant] DIAMOND_ORE + Silk Touch -> items="
                + silk[0] + "(silky=" + silkItems + ") xp=" + silk[1] + "(expect 0)"
                + " -> " + (silkNoXp ? "matches vanilla" : "DEVIATING"));
        // Silk Touch on coal ore: drops are logged, no xp expected
        long[] silkCoal = measureBreak(w, ox + 4, cy, cz, Material.COAL_ORE,
                enchanted(Material.NETHERITE_PICKAXE, "silk_touch", 1));
        // The coal and family checks below are informational and do not change the returned value.
        Bukkit.getLogger().info("[SELFTEST enchant] COAL_ORE + Silk Touch -> items="
                + silkCoal[0] + " xp=" + silkCoal[1] + "(expect 0)");

        // deepslate_diamond_ore + diamond_ore merged into one vein
        place(w, ox + 6, cy, cz, Material.DEEPSLATE_DIAMOND_ORE);
        place(w, ox + 7, cy, cz, Material.DIAMOND_ORE);
        // The predicate accepts both diamond ore variants, so a result of 2 blocks shows that
        // adjacent variants are joined into one vein.
        BlockSearch.Result family = BlockSearch.search(w.getBlockAt(ox + 6, cy, cz), 512, 16,
                false, 24.0, m -> m == Material.DEEPSLATE_DIAMOND_ORE || m == Material.DIAMOND_ORE);
        Bukkit.getLogger().info("[SELFTEST enchant] DEEPSLATE_DIAMOND_ORE + DIAMOND_ORE (family) -> "
                + family.blocks().size() + " blocks (expect 2 when variants grouped)");
        return ok && silkNoXp;
    }

    private static ItemStack enchanted(Material material, String key, int level) {
        ItemStack tool = new ItemStack(material);
        Enchantment enchantment = Registry.ENCHANTMENT.get(NamespacedKey.minecraft(key));
        if (enchantment != null) tool.addUnsafeEnchantment(enchantment, level);
        return tool;
    }

    /** Breaks a single placed block with the given tool and returns [itemCount, xpTotal]. */
    private static long[] measureBreak(World w, int x, int y, int z, Material block, ItemStack tool) {
        place(w, x, y, z, block);
        clearDrops(w, x, y, z);
        // Experience is requested only when the tool lacks Silk Touch, so the silk_touch checks in
        // testEnchants depend on ToolDamage.hasSilkTouch spotting the enchantment.
        boolean dropXp = !ToolDamage.hasSilkTouch(tool);
        w.getBlockAt(x, y, z).breakNaturally(tool, true, dropXp);
        long items = 0;
        long xp = 0;
        for (Entity e : w.getNearbyEntities(new Location(w, x, y, z), 3, 3, 3)) {
            if (e.getType() == EntityType.ITEM) items += ((Item) e).getItemStack().getAmount();
            else if (e.getType() == EntityType.EXPERIENCE_ORB) xp += ((ExperienceOrb) e).getExperience();
        }
        // Index 0 holds the summed item stack amounts and index 1 holds the summed orb experience.
        return new long[] {items, xp};
    }

    // ------------------------------------------------------- autoreplant crops

    private static boolean testCrop() {
        World w = world();
        int cx = 12000, cy = 64, cz = 12000;
        boolean allOk = true;
        // Every crop in CropRegistry is placed with its registered soil underneath, one crop every
        // 2 blocks along x starting at 12000.
        for (Material crop : CropRegistry.all().keySet()) {
            CropRegistry.Crop info = CropRegistry.resolve(crop);
            place(w, cx, cy - 1, cz, info.soil());
            Block b = place(w, cx, cy, cz, crop);
            BlockData data = b.getBlockData();
            boolean harvestable = false;
            // A crop whose block data is not Ageable keeps harvestable false and so fails the
            // group.
            if (data instanceof Ageable ageable) {
                ageable.setAge(ageable.getMaximumAge());
                // Physics is off so the matured crop is not updated or dropped before it is read
                // back.
                b.setBlockData(ageable, false);
                // Read back from the block, so a crop that did not take the new age fails.
                harvestable = b.getBlockData() instanceof Ageable placed
                        && placed.getAge() >= placed.getMaximumAge();
            }
            Bukkit.getLogger().info("[SELFTEST crop] " + crop + " soil=" + b.getRelative(0, -1, 0).getType()
                    + " mature=" + harvestable + " -> " + (harvestable ? "PASSED" : "FAILED"));
            allOk &= harvestable;
            cx += 2;
        }
        // The group passes only if every registered crop read back at its maximum age.
        Bukkit.getLogger().info("[SELFTEST crop] all MVP crops detected mature -> " + (allOk ? "PASSED" : "FAILED"));
        return allOk;
    }
}
