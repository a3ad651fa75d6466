// Stand-in for a Paper server (not Paper's code): a position in the stand-in world.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

record StandInBlock(StandInWorld world, int getX, int getY, int getZ) implements Block {
    @Override
    public Material getType() {
        return getBlockData().getMaterial();
    }

    @Override
    public void setType(Material type, boolean applyPhysics) {
        // applyPhysics is ignored, so neighbours never update as they would on Paper.
        world.setData(getX, getY, getZ, world.createBlockData(type));
    }

    @Override
    public Block getRelative(int dx, int dy, int dz) {
        return new StandInBlock(world, getX + dx, getY + dy, getZ + dz);
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return new Location(world, getX, getY, getZ);
    }

    @Override
    public BlockData getBlockData() {
        return world.dataAt(getX, getY, getZ);
    }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.setData(getX, getY, getZ, data);
    }

    @Override
    public boolean breakNaturally(ItemStack tool, boolean triggerEffect, boolean dropExperience) {
        return world.breakNaturally(this, tool, dropExperience);
    }

    @Override
    public boolean isPreferredTool(ItemStack tool) {
        return world.isPreferredTool(getType(), tool);
    }

    @Override
    public BlockState getState() {
        // An empty state, unlike Paper's snapshot of the block.
        return new BlockState() {
        };
    }
}
