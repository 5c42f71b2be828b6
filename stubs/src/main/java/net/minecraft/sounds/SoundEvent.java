// Stand-in of the game for running the mod here.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvent {
    private final ResourceLocation location;
    private SoundEvent(ResourceLocation location) { this.location = location; }
    public static SoundEvent createVariableRangeEvent(ResourceLocation id) { return new SoundEvent(id); }
    public ResourceLocation getLocation() { return location; }
    /**
     * Gives only the id, while the game's SoundEvent record prints all its fields.
     */
    @Override public String toString() { return location.toString(); }
}
