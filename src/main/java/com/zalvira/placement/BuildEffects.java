package com.zalvira.placement;

import com.zalvira.structure.PrefabStructure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Server-sent particles and sounds shown while a prefab is built, so everyone near the site sees them.
 */
final class BuildEffects {
    private BuildEffects() {}

    /** Whether build effects are enabled in the config (on by default). */
    static boolean on() { return com.zalvira.config.PrefabConfig.get(com.zalvira.config.PrefabConfig.BUILD_EFFECTS, true); }

    /**
     * Compared squared against distanceToSqr, so 160 means 25600 in squared blocks.
     */
    private static final double REACH = 160; // players farther away than this see no particles
    private static final int SPARKS = 30;    // sampled blocks per strip
    private static final int DUST = 5;       // sampled blocks that also shed block dust

    /**
     * Sent per player with the long-distance flag true, so each player within REACH sees them even
     * beyond the usual particle range.
     */
    private static <T extends ParticleOptions> void emit(ServerLevel level, T type, double x, double y, double z,
                                                         int n, double dx, double dy, double dz, double speed) {
        for (ServerPlayer p : level.players())
            if (p.distanceToSqr(x, y, z) < REACH * REACH)
                level.sendParticles(p, type, true, x, y, z, n, dx, dy, dz, speed);
    }

    private static void sound(ServerLevel level, BlockPos at, net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        level.playSound(null, at, sound, net.minecraft.sounds.SoundSource.BLOCKS, volume, pitch);
    }

    /** A ring of points spaced two blocks apart around the box at height y. */
    private static void ring(ServerLevel level, net.minecraft.world.level.levelgen.structure.BoundingBox box,
                             double y, ParticleOptions type, int n, double speed) {
        // maxX + 1 is the far face of the last block, so the ring sits on the box's outer edges;
        // the step of 2 can skip that last edge when the span is even.
        for (int x = box.minX(); x <= box.maxX() + 1; x += 2) {
            emit(level, type, x, y, box.minZ(), n, 0.1, 0.1, 0.1, speed);
            emit(level, type, x, y, box.maxZ() + 1, n, 0.1, 0.1, 0.1, speed);
        }
        for (int z = box.minZ(); z <= box.maxZ() + 1; z += 2) {
            emit(level, type, box.minX(), y, z, n, 0.1, 0.1, 0.1, speed);
            emit(level, type, box.maxX() + 1, y, z, n, 0.1, 0.1, 0.1, speed);
        }
    }

    // -- the milestones ----------------------------------------------------------

    /** Start of the build: a ring at ground level and a beacon sound. */
    static void start(ServerLevel level, net.minecraft.world.level.levelgen.structure.BoundingBox box, int ground) {
        // The 1.2 lift puts the ring just above the first layer's blocks.
        ring(level, box, ground + 1.2, ParticleTypes.END_ROD, 2, 0.02);
        sound(level, new BlockPos(box.getCenter().getX(), ground, box.getCenter().getZ()),
                net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE, 3, 1.2f);
    }

    /** A strip going up: particles and the place sound, sampled where this strip's blocks stand. */
    static void strip(ServerLevel level, PrefabStructure data, BlockPos origin, Rotation rotation,
                      @Nullable Drape drape, int y, int x0, int x1, net.minecraft.util.RandomSource random) {
        // The first strip of a layer also outlines the layer.
        if (x0 == 0) halo(level, data, origin, rotation, drape, y);
        // The non-air cells of this strip.
        var cells = new it.unimi.dsi.fastutil.ints.IntArrayList();
        for (int x = x0; x < x1; x++)
            for (int z = 0; z < data.sizeZ; z++) {
                BlockState b = data.get(x, y, z);
                // Packs (x, z) as x * sizeZ + z; decoded below with / and %. With sizeZ 8, cell 19
                // is x 2, z 3.
                if (b != null && !b.isAir()) cells.add(x * data.sizeZ + z);
            }
        // Sampling is with replacement, so one cell may light up more than once; an empty strip
        // emits nothing and plays no sound.
        int n = Math.min(SPARKS, cells.size());
        for (int i = 0; i < n; i++) {
            int cell = cells.getInt(random.nextInt(cells.size()));
            int x = cell / data.sizeZ, z = cell % data.sizeZ;
            BlockPos p = PrefabPlacer.at(origin, rotation, x, y, z, drape);
            double px = p.getX() + 0.5, py = p.getY() + 1.1, pz = p.getZ() + 0.5;
            emit(level, ParticleTypes.END_ROD, px, py, pz, 2, 0.3, 0.15, 0.3, 0.02);
            if (i % 3 == 0) emit(level, ParticleTypes.POOF, px, py, pz, 3, 0.3, 0.1, 0.3, 0.03);
            // Only the first DUST samples shed block dust, and only the first plays the place
            // sound, once per strip.
            if (i < DUST) {
                BlockState b = data.get(x, y, z); // dust of the block placed here
                emit(level, new BlockParticleOption(ParticleTypes.BLOCK, b), px, py, pz, 10, 0.35, 0.1, 0.35, 0.05);
                if (i == 0) {
                    var type = b.getSoundType();
                    sound(level, p, type.getPlaceSound(), 2, type.getPitch() * (0.75f + random.nextFloat() * 0.3f));
                }
            }
        }
    }

    /** A ring of end-rod motes just outside the layer's footprint, mapped through the same rotation as the blocks. */
    private static void halo(ServerLevel level, PrefabStructure data, BlockPos origin,
                             Rotation rotation, @Nullable Drape drape, int y) {
        // maxX stays -1 when the layer has no solid cells, which the check below uses as empty.
        int minX = Integer.MAX_VALUE, maxX = -1, minZ = Integer.MAX_VALUE, maxZ = -1;
        for (int x = 0; x < data.sizeX; x++) for (int z = 0; z < data.sizeZ; z++) {
            BlockState b = data.get(x, y, z);
            if (b == null || b.isAir()) continue;
            minX = Math.min(minX, x); maxX = Math.max(maxX, x);
            minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z);
        }
        if (maxX < 0) return;
        // Lift the outline by the drape offset at the footprint's centre.
        int lift = drape == null ? 0 : drape.offset((minX + maxX) / 2, (minZ + maxZ) / 2);
        for (int x = minX - 1; x <= maxX + 1; x++) for (int z = minZ - 1; z <= maxZ + 1; z++) {
            if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) continue; // the ring only — the interior stays clear
            // Uses toWorld without the drape, so the lift above gives the drape's height instead.
            BlockPos p = PlacementMath.toWorld(origin, rotation, x, y, z);
            emit(level, ParticleTypes.END_ROD, p.getX() + 0.5, p.getY() + lift + 0.5, p.getZ() + 0.5, 1, 0.15, 0.15, 0.15, 0.005);
        }
    }

    /** Completion: bursts above the roof on a 3x3 grid, rings up the sides and a fanfare at the centre. */
    static void finish(ServerLevel level, net.minecraft.world.level.levelgen.structure.BoundingBox box, int ground) {
        var c = box.getCenter();
        double top = box.maxY() + 2;
        for (int i = -1; i <= 1; i++) for (int k = -1; k <= 1; k++) {
            // Dividing the span by 3.5 spreads the 3x3 points inside the roof; a span of 14 puts
            // them 4 blocks apart.
            double x = c.getX() + 0.5 + i * box.getXSpan() / 3.5, z = c.getZ() + 0.5 + k * box.getZSpan() / 3.5;
            emit(level, ParticleTypes.FLASH, x, top + 3, z, 1, 0, 0, 0, 0);
            emit(level, ParticleTypes.FIREWORK, x, top + 3, z, 70, 0.5, 0.5, 0.5, 0.3);
            emit(level, ParticleTypes.TOTEM_OF_UNDYING, x, top, z, 90, 2.0, 0.5, 2.0, 0.7);
        }
        // One ring every two blocks from just above ground to the top of the box.
        for (int y = ground + 1; y <= box.maxY(); y += 2) ring(level, box, y + 0.5, ParticleTypes.END_ROD, 1, 0.04);
        BlockPos at = new BlockPos(c.getX(), ground + 1, c.getZ());
        sound(level, at, net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 3, 1.0f);
        sound(level, at, net.minecraft.sounds.SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 4, 1.0f);
        sound(level, at, net.minecraft.sounds.SoundEvents.FIREWORK_ROCKET_TWINKLE, 4, 1.0f);
    }

}
