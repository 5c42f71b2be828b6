// Stand-in of the game for running the mod here.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected GameType gameMode = GameType.SURVIVAL;
    /** Operator level: 0 a plain player, 4 an operator. */
    public int permissionLevel;
    private final List<String> messages = new ArrayList<>();
    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu containerMenu = inventoryMenu;

    protected Player(Level level, GameProfile profile) { super(level); this.profile = profile; uuid = profile.getId(); }

    public GameProfile getGameProfile() { return profile; }
    @Override public Component getName() { return Component.literal(profile.getName()); }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    @Override public float getEyeHeight() { return 1.62f; }

    public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
    /** Sets the mode and the abilities that go with it. */
    public void setGameMode(GameType t) {
        gameMode = t;
        abilities.instabuild = t == GameType.CREATIVE;
        abilities.mayfly = abilities.invulnerable = t == GameType.CREATIVE || t == GameType.SPECTATOR;
        abilities.mayBuild = t == GameType.SURVIVAL || t == GameType.CREATIVE;
        // In the game spectator mode also turns flying on; here flying is only ever cleared.
        if (!abilities.mayfly) abilities.flying = false;
    }
    public GameType gameMode() { return gameMode; }
    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    public ItemStack getItemInHand(InteractionHand h) { return h == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0); }
    public void setItemInHand(InteractionHand h, ItemStack s) { if (h == InteractionHand.MAIN_HAND) inventory.items.set(inventory.selected, s); else inventory.offhand.set(0, s); }
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    /**
     * The position, face and stack are ignored here; the game also lets adventure players use
     * items allowed on that block.
     */
    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack s) { return abilities.mayBuild; }

    /** Chat and action-bar lines sent to this player, kept until the console takes them. */
    public void displayClientMessage(Component c, boolean actionBar) { synchronized (messages) { messages.add((actionBar ? "[action bar] " : "") + c.getString()); } }
    @Override public void sendSystemMessage(Component c) { displayClientMessage(c, false); }
    public List<String> takeMessages() { synchronized (messages) { List<String> out = new ArrayList<>(messages); messages.clear(); return out; } }

    /**
     * Empty here; the game plays the sound at the player for others nearby.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {}

    /** Throws a stack out as an item entity in front of the player. */
    public net.minecraft.world.entity.item.ItemEntity drop(ItemStack s, boolean includeThrower) {
        if (s.isEmpty() || level == null) return null;
        var e = new net.minecraft.world.entity.item.ItemEntity(level, getX(), getY() + getEyeHeight() - 0.3, getZ(), s);
        level.addFreshEntity(e);
        return e;
    }
}
