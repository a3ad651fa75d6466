// Stand-in for a Paper server (not Paper's code): a player whose client is the console; messages
// print as "[NAME] text".
package standin;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class StandInPlayer implements Player {
    /** Slots 0 to 35 are storage, slot 0 the held one; slot 40 is the off hand. */
    final class Inventory implements PlayerInventory {
        private final ItemStack[] slots = new ItemStack[41];

        public ItemStack getItemInMainHand() {
            // The held slot is fixed at 0 here, whereas on Paper the player can switch to any
            // hotbar slot.
            return slots[0] == null ? ItemStack.empty() : slots[0];
        }

        public ItemStack getItemInOffHand() {
            return slots[40] == null ? ItemStack.empty() : slots[40];
        }

        public void setItemInMainHand(ItemStack item) {
            setItem(0, item);
        }

        public void setItemInOffHand(ItemStack item) {
            setItem(40, item);
        }

        public boolean contains(Material material) {
            for (ItemStack item : slots) {
                if (item != null && item.getType() == material) {
                    return true;
                }
            }
            return false;
        }

        public int getSize() {
            return slots.length;
        }

        public ItemStack getItem(int slot) {
            return slots[slot];
        }

        public void setItem(int slot, ItemStack item) {
            slots[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
        }

        /** Fills stacks of the same item up to 64 (tools one each), then empty storage slots. */
        void add(ItemStack item) {
            // Every non-tool material stacks to 64 here, although Minecraft caps some items lower,
            // such as at 16 or 1.
            int stackSize = item.getType().getMaxDurability() > 0 ? 1 : 64;
            int left = item.getAmount();
            for (int slot = 0; slot < 36 && left > 0; slot++) {
                ItemStack here = slots[slot];
                if (here == null || here.getType() == item.getType() && here.getAmount() < stackSize) {
                    int have = here == null ? 0 : here.getAmount();
                    int put = Math.min(left, stackSize - have);
                    slots[slot] = new ItemStack(item.getType(), have + put);
                    left -= put;
                }
            }
            if (left > 0) {
                throw new IllegalStateException("Inventory full: " + left + " " + item.getType() + " left over");
            }
        }
    }

    private final StandInServer server;
    private final String name;
    private final UUID id;
    final Inventory inventory = new Inventory();
    boolean sneaking;
    GameMode gameMode = GameMode.SURVIVAL;
    boolean online = true;

    StandInPlayer(StandInServer server, String name, UUID id) {
        this.server = server;
        this.name = name;
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(name, node);
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[" + name + "] " + StandInServer.plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        server.print("[" + name + " actionbar] " + StandInServer.plain(message));
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isValid() {
        // isValid follows only the online flag here; Paper's isValid is also false once the player
        // is dead.
        return online;
    }

    /** The client is not rendered: nothing to show. */
    @Override
    public void sendBlockChange(Location location, BlockData data) {
    }

    @Override
    public Location getLocation() {
        // Every player stands at the same fixed spot here, unlike Paper, which reports the
        // player's actual position.
        return new Location(server.world(), 0.5, 64, 0.5);
    }

    @Override
    public World getWorld() {
        return server.world();
    }

    /** The client is not rendered: nothing to hear. */
    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
    }
}
