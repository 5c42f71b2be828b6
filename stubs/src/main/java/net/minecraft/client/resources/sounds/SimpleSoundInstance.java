// Stand-in of the game for running the mod here: a sound to play: event, volume, pitch.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

public record SimpleSoundInstance(SoundEvent sound, float volume, float pitch) {
    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.value(), volume, pitch);
    }
}
