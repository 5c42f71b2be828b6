// Stand-in of the game for running the mod here.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    private SoundEvents() {}
    public static final SoundEvent ANVIL_USE = of("block.anvil.use"), BARREL_CLOSE = of("block.barrel.close"),
            BEACON_ACTIVATE = of("block.beacon.activate"), FIREWORK_ROCKET_LARGE_BLAST = of("entity.firework_rocket.large_blast"),
            FIREWORK_ROCKET_TWINKLE = of("entity.firework_rocket.twinkle"), UI_CARTOGRAPHY_TABLE_TAKE_RESULT = of("ui.cartography_table.take_result"),
            UI_TOAST_CHALLENGE_COMPLETE = of("ui.toast.challenge_complete"), VILLAGER_NO = of("entity.villager.no"),
            WOOD_PLACE = of("block.wood.place");
    /**
     * These are direct holders without a registry key, while the game's are registry references.
     */
    public static final Holder<SoundEvent> NOTE_BLOCK_BELL = Holder.direct(of("block.note_block.bell"));
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(of("ui.button.click"));

    private static SoundEvent of(String id) { return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(id)); }
}
