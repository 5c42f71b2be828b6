// Stand-in of the game for running the mod here.
package net.minecraft.world.level;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.BlockCapability;

/**
 * One flat level in chunks of sections: bedrock at the bottom, stone, three dirt and grass on top at y=64
 * (or the layers set before first use). Chunks within LOADED_RADIUS chunks of 0,0 are loaded, made on first use.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final int LOADED_RADIUS = 32;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    /** Shared with a client view of the same level. */
    protected final Storage storage;

    /** Blocks, entities and time of a level. */
    protected static final class Storage {
        final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
        final List<Entity> entities = new CopyOnWriteArrayList<>();
        /** Chunks read from the world folder and not yet used, and the chunks changed since start. */
        final Map<Long, CompoundTag> saved = new ConcurrentHashMap<>();
        final Set<Long> dirty = ConcurrentHashMap.newKeySet();
        List<BlockState> layers;
        long gameTime;
    }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, Level sharedWith) {
        this.dimension = dimension; this.isClientSide = isClientSide;
        // A client level here shares the server level's blocks, entities and time; in the game
        // each side keeps its own copy.
        storage = sharedWith != null ? sharedWith.storage : new Storage();
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILT_IN; }
    public abstract MinecraftServer getServer();
    public RandomSource getRandom() { return random; }
    public long getGameTime() { return storage.gameTime; }
    public void setGameTime(long t) { storage.gameTime = t; }
    @Override public int getHeight() { return 384; }
    @Override public int getMinBuildHeight() { return -64; }

    /** The layers of a new chunk from the bottom up; set before any chunk is made. */
    public void setFlatLayers(List<BlockState> layers) { storage.layers = List.copyOf(layers); }
    private List<BlockState> layers() {
        if (storage.layers == null) {
            List<BlockState> l = new ArrayList<>();
            l.add(Blocks.BEDROCK.defaultBlockState());
            for (int y = -63; y < 61; y++) l.add(Blocks.STONE.defaultBlockState());
            for (int y = 61; y < 64; y++) l.add(Blocks.DIRT.defaultBlockState());
            l.add(Blocks.GRASS_BLOCK.defaultBlockState());
            storage.layers = l;
        }
        return storage.layers;
    }

    /**
     * A fixed square of 65 by 65 chunks around 0,0 counts as loaded here, whatever players do; the
     * game tracks the chunks actually loaded.
     */
    @Override public boolean hasChunk(int cx, int cz) { return Math.abs(cx) <= LOADED_RADIUS && Math.abs(cz) <= LOADED_RADIUS; }
    public ChunkSource getChunkSource() { return new ChunkSource(this); }

    public LevelChunk getChunk(int cx, int cz) {
        return storage.chunks.computeIfAbsent(ChunkPos.asLong(cx, cz), k -> {
            LevelChunkSection[] sections = new LevelChunkSection[getSectionsCount()];
            List<BlockState> layers = layers();
            BlockState air = Blocks.AIR.defaultBlockState();
            for (int i = 0; i < sections.length; i++) {
                int y0 = (getSectionYFromSectionIndex(i) << 4) - getMinBuildHeight();
                BlockState first = y0 < layers.size() ? layers.get(y0) : air;
                LevelChunkSection s = sections[i] = new LevelChunkSection(first);
                for (int dy = 0; dy < 16; dy++) {
                    BlockState st = y0 + dy < layers.size() ? layers.get(y0 + dy) : air;
                    if (st != first) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) s.setBlockState(x, dy, z, st);
                }
            }
            CompoundTag t = storage.saved.remove(k);
            LevelChunk c = new LevelChunk(this, new ChunkPos(cx, cz), sections);
            if (t == null) return c;
            ListTag ss = t.getList("sections", Tag.TAG_COMPOUND), bes = t.getList("block_entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < ss.size() && i < sections.length; i++) sections[i] = LevelChunkSection.read(ss.getCompound(i));
            for (int i = 0; i < bes.size(); i++) {
                CompoundTag b = bes.getCompound(i);
                BlockPos p = new BlockPos(b.getInt("x"), b.getInt("y"), b.getInt("z"));
                BlockEntity be = BlockEntity.loadStatic(p, c.getBlockState(p), b, registryAccess());
                if (be != null) { be.setLevel(this); c.getBlockEntities().put(p, be); }
            }
            storage.dirty.add(k);
            return c;
        });
    }

    /** Changed chunks (and those read but not used) as tags, for the world folder. */
    protected ListTag saveChunks() {
        ListTag out = new ListTag();
        out.addAll(storage.saved.values());
        for (long k : storage.dirty) {
            LevelChunk c = storage.chunks.get(k);
            if (c == null) continue;
            CompoundTag t = new CompoundTag();
            t.putInt("x", c.getPos().x); t.putInt("z", c.getPos().z);
            ListTag ss = new ListTag(), bes = new ListTag();
            for (LevelChunkSection s : c.getSections()) ss.add(s.write());
            for (BlockEntity be : c.getBlockEntities().values()) bes.add(be.saveWithFullMetadata(registryAccess()));
            t.put("sections", ss); t.put("block_entities", bes);
            out.add(t);
        }
        return out;
    }
    protected void loadChunks(ListTag chunks) {
        for (int i = 0; i < chunks.size(); i++) storage.saved.put(ChunkPos.asLong(chunks.getCompound(i).getInt("x"), chunks.getCompound(i).getInt("z")), chunks.getCompound(i));
    }
    public LevelChunk getChunkAt(BlockPos p) { return getChunk(p.getX() >> 4, p.getZ() >> 4); }

    @Override public BlockState getBlockState(BlockPos p) {
        // Outside the build height the game gives void air; this gives plain air there.
        if (isOutsideBuildHeight(p.getY()) || !hasChunkAt(p)) return Blocks.AIR.defaultBlockState();
        return getChunkAt(p).getBlockState(p);
    }
    @Override public FluidState getFluidState(BlockPos p) { return getBlockState(p).getFluidState(); }
    @Override public BlockEntity getBlockEntity(BlockPos p) { return hasChunkAt(p) ? getChunkAt(p).getBlockEntities().get(p) : null; }


    /**
     * Sets a state; the old block is told it is removed (which drops its block entity when the block changes),
     * and a block with a block entity gets a new one. Neighbour shapes are not updated.
     */
    public boolean setBlock(BlockPos p, BlockState s, int flags) {
        if (isOutsideBuildHeight(p.getY()) || !hasChunkAt(p)) return false;
        p = p.immutable();
        LevelChunk chunk = getChunkAt(p);
        BlockState old = chunk.setBlockState(p, s);
        if (old == null || old == s) return false;
        storage.dirty.add(ChunkPos.asLong(p.getX() >> 4, p.getZ() >> 4));
        old.getBlock().onRemoveFromLevel(old, this, p, s);
        BlockEntity be = chunk.getBlockEntities().get(p);
        if (s.hasBlockEntity()) {
            if (be != null && be.getType().isValid(s)) be.setBlockState(s);
            else {
                Block b = s.getBlock();
                BlockEntity made = b instanceof EntityBlock eb ? eb.newBlockEntity(p, s) : b.props().blockEntity.create(p, s);
                if (made != null) setBlockEntity(made);
            }
        }
        // Only Block.UPDATE_CLIENTS is read from the flags; neighbour notification and the other
        // flags have no effect here.
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(p, old, s, flags);
        return true;
    }

    public void setBlockEntity(BlockEntity be) {
        BlockPos p = be.getBlockPos();
        if (!hasChunkAt(p)) return;
        be.setLevel(this);
        be.clearRemoved();
        BlockEntity old = getChunkAt(p).getBlockEntities().put(p, be);
        if (old != null && old != be) old.setRemoved();
        be.onLoad();
    }
    public void removeBlockEntity(BlockPos p) {
        if (!hasChunkAt(p)) return;
        BlockEntity be = getChunkAt(p).getBlockEntities().remove(p);
        if (be != null) be.setRemoved();
    }
    public void blockEntityChanged(BlockPos p) { storage.dirty.add(ChunkPos.asLong(p.getX() >> 4, p.getZ() >> 4)); }
    /**
     * Empty here, so no client is told of the change.
     */
    public void sendBlockUpdated(BlockPos p, BlockState old, BlockState now, int flags) {}
    /**
     * Empty here; the game notifies the block's neighbours.
     */
    public void blockUpdated(BlockPos p, Block b) {}

    /** One past the highest block in the column that the heightmap type counts. */
    @Override public int getHeight(Heightmap.Types type, int x, int z) {
        if (!hasChunk(x >> 4, z >> 4)) return getMinBuildHeight();
        LevelChunk c = getChunk(x >> 4, z >> 4);
        LevelChunkSection[] sections = c.getSections();
        for (int i = sections.length - 1; i >= 0; i--) {
            if (sections[i].hasOnlyAir()) continue;
            int base = getSectionYFromSectionIndex(i) << 4;
            for (int dy = 15; dy >= 0; dy--) if (type.isOpaque().test(sections[i].getBlockState(x & 15, dy, z & 15))) return base + dy + 1;
        }
        return getMinBuildHeight();
    }
    /**
     * Every position is plains here.
     */
    @Override public Holder<Biome> getBiome(BlockPos pos) { return Holder.direct(Biome.PLAINS); }

    public <T, C> T getCapability(BlockCapability<T, C> cap, BlockPos pos, C context) {
        return cap.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    public boolean addFreshEntity(Entity e) { if (!storage.entities.contains(e)) storage.entities.add(e); e.setLevel(this); return true; }
    public void removeEntity(Entity e) { storage.entities.remove(e); }
    public List<Entity> entities() { return Collections.unmodifiableList(storage.entities); }
    /**
     * Tests only the entity's position against the box, where the game tests its bounding box for
     * overlap.
     */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : storage.entities)
            if (cls.isInstance(e) && !e.isRemoved() && box.contains(e.getX(), e.getY(), e.getZ()) && filter.test(cls.cast(e))) out.add(cls.cast(e));
        return out;
    }

    public boolean mayInteract(Player player, BlockPos pos) { return true; }
    /**
     * Empty here; in the game the sound is played to players nearby.
     */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public StructureManager structureManager() { return STRUCTURES; }
    private static final StructureManager STRUCTURES = new StructureManager();
}
