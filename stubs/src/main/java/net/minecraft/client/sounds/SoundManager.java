// Stand-in of the game for running the mod here: plays sounds; there is no audio here, so it keeps the last ones played.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;

public class SoundManager {
    public final List<SimpleSoundInstance> played = new ArrayList<>();

    public void play(SimpleSoundInstance sound) {
        if (played.size() >= 64) played.remove(0);
        played.add(sound);
    }
}
