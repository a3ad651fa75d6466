// Stand-in for the Paper API, written from the plug-in's calls: not Paper's code.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends CommandSender {
    UUID getUniqueId();

    boolean isSneaking();

    PlayerInventory getInventory();

    GameMode getGameMode();

    boolean isOnline();

    boolean isValid();

    void sendActionBar(Component message);

    /** Shows the player a block as if it were this data; the world is not changed. */
    void sendBlockChange(Location location, BlockData data);

    Location getLocation();

    World getWorld();

    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);
}
