// Stand-in of the game for running the mod here.
package net.minecraft.core.particles;

public final class ParticleTypes {
    private ParticleTypes() {}
    public static final ParticleType<BlockParticleOption> BLOCK = new ParticleType<>("block");
    public static final SimpleParticleType END_ROD = new SimpleParticleType("end_rod"), FIREWORK = new SimpleParticleType("firework"),
            FLASH = new SimpleParticleType("flash"), POOF = new SimpleParticleType("poof"), TOTEM_OF_UNDYING = new SimpleParticleType("totem_of_undying");
}
