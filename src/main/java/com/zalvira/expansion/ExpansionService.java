package com.zalvira.expansion;

import com.mojang.logging.LogUtils;
import com.zalvira.config.PrefabConfig;
import com.zalvira.gen.proc.AnnexSpec;
import com.zalvira.gen.proc.HouseConfig;
import com.zalvira.gen.proc.StyleId;
import com.zalvira.gen.proc.Styles;
import com.zalvira.network.ExpandInfoPacket;
import com.zalvira.network.ExpandPlanPacket;
import com.zalvira.network.ModNetwork;
import com.zalvira.network.PlacementResultPacket;
import com.zalvira.placement.PlacementCost;
import com.zalvira.placement.PlacementJob;
import com.zalvira.placement.PlacementService;
import com.zalvira.placement.PrefabPlacer;
import com.zalvira.prefab.PrefabHouse;
import com.zalvira.prefab.PrefabHouses;
import com.zalvira.registry.ModItems;
import com.zalvira.site.BuildingSites;
import com.zalvira.structure.GeneratedHouses;
import com.zalvira.structure.PrefabStructure;
import com.zalvira.structure.StructureRepository;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Adds annexes to a placed house after the fact.
 */
public final class ExpansionService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** A house cannot grow without limit. */
    public static final int MAX_ANNEXES = 8;

    /** Players whose annex is already being prepared, so a fast double click cannot start two. */
    private static final Set<UUID> BUSY = ConcurrentHashMap.newKeySet();
    /**
     * The last plan a player was shown for a house, so cycling through spots does not ask the planner
     * again. The saved house changes the moment a piece is added, so the cache is trusted only briefly.
     */
    private static final Map<UUID, Planned> PLANNED = new ConcurrentHashMap<>();
    private static final long PLAN_REUSE = 100;

    private record Planned(UUID house, String code, int annexes, long time, ExpansionPlanner.Result result) {
    }

    private ExpansionService() {
    }

    private static String key(String suffix) {
        return "expand.zalvira." + suffix;
    }

    /** Forgets anything in flight. */
    public static void clear() {
        BUSY.clear();
        PLANNED.clear();
    }

    /** Sends the expansion screen the house's details and how many annexes it already has. */
    public static void open(ServerPlayer player, BlockPos pos) {
        HouseRegistry.House house = HouseRegistry.get(player.serverLevel()).at(pos);
        if (house == null) {
            player.displayClientMessage(Component.translatable(key("not_a_house")).withStyle(ChatFormatting.GRAY), true);
            return;
        }
        if (!mayEdit(player, house)) {
            player.displayClientMessage(Component.translatable(key("not_yours")).withStyle(ChatFormatting.RED), true);
            return;
        }

        ModNetwork.sendTo(player, new ExpandInfoPacket(house.id(), house.houseId(), house.design(),
                house.annexes().size(), MAX_ANNEXES));
    }

    /** Owners and operators may extend a house. Ownerless houses are anyone's. */
    static boolean mayEdit(ServerPlayer player, HouseRegistry.House house) {
        // Permission level 2 is the usual operator level for commands.
        return house.owner() == null || house.owner().equals(player.getUUID()) || player.hasPermissions(2);
    }

    /**
     * The style the existing house was built in. The annex has to match it.
     */
    static StyleId styleOf(HouseRegistry.House house) {
        // An empty design marks a prefab house, whose style comes straight from its house id.
        if (!house.design().isEmpty()) {
            try {
                return HouseConfig.decode(house.design()).style;
            } catch (IllegalArgumentException ignored) {
                // an unreadable design falls back to the house id
            }
        }
        return StyleId.byKey(house.houseId());
    }

    public static Component annexName(AnnexSpec spec) {
        Component room = Component.translatable("room.zalvira."
                + Styles.get(spec.style()).label(spec.room()));
        return Component.translatable(key("annex." + spec.kind().name().toLowerCase(java.util.Locale.ROOT)), room);
    }

    /** Works out where an annex could go and shows the chosen spot. */
    public static void plan(ServerPlayer player, UUID houseId, String code, int spot) {
        ServerLevel level = player.serverLevel();
        HouseRegistry.House house = HouseRegistry.get(level).byId(houseId);
        AnnexSpec spec = checked(player, house, code, houseId, false);
        if (spec == null) return;

        withStructures(player, house, spec, (fresh, houseStructure, annex) -> {
            // A recent plan for the same house and annex is reused.
            Planned last = PLANNED.get(player.getUUID());
            ExpansionPlanner.Result result;
            // A cached plan counts only while the annex count is unchanged, so any piece added in
            // between forces a fresh plan.
            if (last != null && last.house().equals(houseId) && last.code().equals(code)
                    && last.annexes() == fresh.annexes().size()
                    && level.getGameTime() - last.time() >= 0 && level.getGameTime() - last.time() < PLAN_REUSE) {
                result = last.result();
            } else {
                result = ExpansionPlanner.plan(level, fresh, houseStructure, annex);
                PLANNED.put(player.getUUID(), new Planned(houseId, code, fresh.annexes().size(),
                        level.getGameTime(), result));
            }
            if (result.spots().isEmpty()) {
                planFailed(player, houseId, code, Component.translatable(key("no_spot." + result.problem()
                        .name().toLowerCase(java.util.Locale.ROOT))));
                return;
            }

            // Modulo, so a stale request from an earlier preview still lands on a real spot.
            int index = Math.floorMod(spot, result.spots().size());
            ExpansionPlanner.Spot chosen = result.spots().get(index);
            Component denied = PlacementService.protectedArea(player, level, annex, chosen.origin(), chosen.rotation());
            ModNetwork.sendTo(player, new ExpandPlanPacket(houseId, code, index, result.spots().size(),
                    denied == null, chosen.origin(), chosen.rotation(),
                    denied == null ? List.of() : List.of(denied)));
        }, reason -> planFailed(player, houseId, code, reason));
    }

    /** A failed plan must reach the screen that waits on it, not leave a server side line behind. */
    private static void planFailed(ServerPlayer player, UUID houseId, String code, Component reason) {
        // Size 0 and the player's own position stand in as an empty plan, so the screen can show
        // the reason.
        ModNetwork.sendTo(player, new ExpandPlanPacket(houseId, code, 0, 0, false,
                player.blockPosition(), net.minecraft.world.level.block.Rotation.NONE, List.of(reason)));
    }

    /**
     * Builds the annex. The spot is re-derived from the house as it stands rather than trusted from the
     * preview; if the world moved on in the meantime the build is refused.
     */
    public static void confirm(ServerPlayer player, UUID houseId, String code, int spot, BlockPos origin,
                               net.minecraft.world.level.block.Rotation rotation) {
        ServerLevel level = player.serverLevel();
        HouseRegistry.House house = HouseRegistry.get(level).byId(houseId);
        AnnexSpec spec = checked(player, house, code, houseId, true);
        if (spec == null) return;

        withStructures(player, house, spec, (fresh, houseStructure, annex) -> {
            // The cached preview is dropped and the plan recomputed here, so the build never
            // relies on a result that predates the current house.
            PLANNED.remove(player.getUUID());
            ExpansionPlanner.Result result = ExpansionPlanner.plan(level, fresh, houseStructure, annex);
            ExpansionPlanner.Spot chosen = null;
            // The requested origin and rotation must match a freshly planned spot exactly; the
            // spot index sent by the client is not used for the build.
            for (ExpansionPlanner.Spot option : result.spots())
                if (option.origin().equals(origin) && option.rotation() == rotation) chosen = option;

            if (chosen == null) {
                fail(player, houseId, Component.translatable(key("changed")));
                return;
            }
            // Protection belongs here even though the plan was told it was clear: ownership can change
            // between previewing and confirming, and two players can contest the same ground.
            Component denied = PlacementService.protectedArea(player, level, annex, chosen.origin(), chosen.rotation());
            if (denied != null) {
                fail(player, houseId, denied);
                return;
            }
            // Refused while another build is running over the annex or the house.
            if (PlacementJob.busy(chosen.box()) || PlacementJob.busy(fresh.box())) {
                fail(player, houseId, Component.translatable("placement.zalvira.problem.building"));
                return;
            }

            // In blueprint mode the annex's materials are charged unless the player is exempt.
            java.util.List<com.zalvira.placement.Materials.Line> bill =
                    BuildingSites.blueprint() && !PlacementCost.exempt(player)
                            ? com.zalvira.placement.Materials.families(annex)
                            : java.util.List.of();
            // With an empty bill, as outside blueprint mode or for exempt players, nothing can be
            // lacking and take removes nothing.
            java.util.List<com.zalvira.placement.Materials.Line> lacking =
                    com.zalvira.placement.Materials.missing(player, bill);
            if (!lacking.isEmpty()) {
                fail(player, houseId, Component.translatable("site.zalvira.materials_missing",
                        com.zalvira.placement.Materials.describe(bill),
                        com.zalvira.placement.Materials.describe(lacking)));
                return;
            }
            // Materials are taken only after every refusal above, so a failed confirm never costs
            // the player anything.
            com.zalvira.placement.Materials.take(player, bill);

            build(level, fresh, houseStructure, spec, annex, chosen);
            // The sound plays at the first cut cell; this assumes every chosen spot has at least
            // one cut cell.
            player.level().playSound(null, chosen.cut().get(0), net.minecraft.sounds.SoundEvents.ANVIL_USE,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, 1.2F);

            java.util.List<Component> built = new java.util.ArrayList<>(
                    java.util.List.of(Component.translatable(key("built"), annexName(spec))
                            .withStyle(ChatFormatting.GREEN)));
            if (!bill.isEmpty()) {
                built.add(Component.translatable("placement.zalvira.paid",
                        com.zalvira.placement.Materials.describe(bill)).withStyle(ChatFormatting.GRAY));
            }
            ModNetwork.sendTo(player, new PlacementResultPacket(true, house.houseId(), built));
        }, reason -> fail(player, houseId, reason));
    }

    /**
     * Places the annex, puts back the host blocks it must not overwrite, then opens the doorway.
     */
    public static void build(ServerLevel level, HouseRegistry.House house, PrefabStructure houseStructure,
                             AnnexSpec spec, PrefabStructure annex, ExpansionPlanner.Spot chosen) {
        // Host cells are kept together with their block entity data.
        record Kept(BlockPos pos, BlockState state, @Nullable CompoundTag data) {
        }
        // Kept cells are read before placement, because PrefabPlacer.place overwrites them; their
        // block entity data is saved here and loaded back after the annex is placed.
        java.util.List<Kept> keep = new java.util.ArrayList<>();
        for (BlockPos p : ExpansionPlanner.keptCells(level, house, houseStructure, annex,
                chosen.origin(), chosen.rotation())) {
            BlockEntity be = level.getBlockEntity(p);
            keep.add(new Kept(p, level.getBlockState(p),
                    be == null ? null : be.saveWithoutMetadata(level.registryAccess())));
        }

        PrefabPlacer.place(level, "annex " + spec.encode(), annex, chosen.origin(), chosen.rotation(), null);
        for (Kept k : keep) {
            level.setBlock(k.pos(), k.state(), 3);
            // Block entity data is loaded back only when it was saved and the restored state still
            // creates a block entity at that position.
            BlockEntity be = k.data() == null ? null : level.getBlockEntity(k.pos());
            if (be != null) {
                be.loadWithComponents(k.data(), level.registryAccess());
                be.setChanged();
            }
        }

        // The doorway is cleared two blocks high.
        Set<BlockPos> doorway = new HashSet<>();
        for (BlockPos c : chosen.cut()) {
            level.setBlock(c, Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(c.above(), Blocks.AIR.defaultBlockState(), 3);
            doorway.add(c);
            doorway.add(c.above());
        }
        // Windows around the doorway are filled with a neighbouring wall block.
        for (BlockPos c : chosen.cut()) {
            // The box covers one block around each cut cell and runs from one below to two above,
            // covering the full two-high opening and its frame.
            for (BlockPos p : BlockPos.betweenClosed(c.offset(-1, -1, -1), c.offset(1, 2, 1))) {
                if (doorway.contains(p) || !window(level.getBlockState(p))) continue;
                BlockState wall = wallBeside(level, p);
                // betweenClosed reuses a single mutable position, so it is copied before use.
                if (wall != null) level.setBlock(p.immutable(), wall, 3);
            }
        }

        // The annex is recorded only after the blocks are placed, so the registry count always
        // follows an actual build.
        HouseRegistry.get(level).addAnnex(house.id(),
                new HouseRegistry.Annex(spec.encode(), chosen.origin(), chosen.rotation(), chosen.box()));
        LOGGER.info("Built annex {} onto house {} at {}", spec.encode(), house.id(), chosen.origin());
    }

    private static boolean window(BlockState state) {
        return state.getBlock() instanceof IronBarsBlock || state.getBlock() instanceof TransparentBlock;
    }

    /** A full block next to p that is neither a window nor a block entity - or null if none can be found. */
    @Nullable
    private static BlockState wallBeside(ServerLevel level, BlockPos p) {
        // Neighbours are tried in this fixed order; the first match wins, so a block above or
        // below takes priority over a side wall.
        for (Direction d : new Direction[]{Direction.UP, Direction.DOWN, Direction.NORTH, Direction.SOUTH,
                Direction.EAST, Direction.WEST}) {
            BlockPos neighbor = p.relative(d);
            BlockState state = level.getBlockState(neighbor);
            // Block entities are skipped so that no copied state needs data that setBlock would
            // not supply.
            if (!window(state) && !state.hasBlockEntity()
                    && state.isCollisionShapeFullBlock(level, neighbor)) return state;
        }
        return null;
    }

    private static void fail(ServerPlayer player, UUID houseId, Component reason) {
        ModNetwork.sendTo(player, new PlacementResultPacket(false, houseId.toString(), List.of(reason)));
    }

    /** Every precondition that has nothing to do with geometry, so the two stages cannot disagree. */
    private static AnnexSpec checked(ServerPlayer player, HouseRegistry.House house, String code, UUID houseId,
                                     boolean building) {
        // Both requests share this gate but answer through different packets; a preview failure must
        // reach the screen that is waiting, not leave a server side message nobody reads.
        java.util.function.Consumer<Component> no = building
                ? reason -> fail(player, houseId, reason)
                : reason -> planFailed(player, houseId, code, reason);
        if (house == null) {
            no.accept(Component.translatable(key("not_a_house")));
            return null;
        }
        if (!mayEdit(player, house)) {
            no.accept(Component.translatable(key("not_yours")));
            return null;
        }
        // The request only ever names the house, so the player has to be present and near it.
        if (player.isSpectator()) {
            no.accept(Component.translatable("placement.zalvira.problem.spectator"));
            return null;
        }
        int max = PrefabConfig.MAX_PLACEMENT_DISTANCE.get();
        if (!house.box().inflatedBy(max).isInside(player.blockPosition())) {
            no.accept(Component.translatable("placement.zalvira.problem.too_far", max));
            return null;
        }
        // The limit is checked here and again after loading, since annexes can be added in
        // between.
        if (house.annexes().size() >= MAX_ANNEXES) {
            no.accept(Component.translatable(key("limit"), MAX_ANNEXES));
            return null;
        }
        // Only an actual build needs the hammer; a preview does not.
        if (building && !PlacementCost.exempt(player)
                && PlacementCost.find(player, ModItems.BUILDERS_HAMMER.get()).isEmpty()) {
            no.accept(Component.translatable(key("no_hammer")));
            return null;
        }

        AnnexSpec spec;
        try {
            spec = AnnexSpec.decode(code);
        } catch (IllegalArgumentException bad) {
            no.accept(Component.translatable(key("bad_annex")));
            return null;
        }
        // An annex code that decodes correctly but names another style is refused the same way as
        // an unreadable one.
        if (spec.style() != styleOf(house)) {
            no.accept(Component.translatable(key("bad_annex")));
            return null;
        }
        return spec;
    }

    private interface Then {
        void accept(HouseRegistry.House house, PrefabStructure houseStructure, PrefabStructure annex);
    }

    /**
     * Loads the saved house and the annex, then carries on on the main thread.
     * <p>
     * Generated houses are rebuilt from their design rather than read back from the world.
     */
    private static void withStructures(ServerPlayer player, HouseRegistry.House house, AnnexSpec spec,
                                       Then then, java.util.function.Consumer<Component> fail) {
        // Only one annex may be prepared per player at a time.
        if (!BUSY.add(player.getUUID())) {
            fail.accept(Component.translatable(key("busy")));
            return;
        }
        CompletableFuture<PrefabStructure> houseF;
        if (house.design().isEmpty()) {
            Optional<PrefabHouse> ph = PrefabHouses.byId(house.houseId());
            // A missing prefab id or unloadable structure yields a completed future holding null,
            // which the callback turns into "not_buildable" rather than an exception.
            houseF = CompletableFuture.completedFuture(
                    ph.flatMap(p -> StructureRepository.server(player.server, p)).orElse(null));
        } else {
            HouseConfig cfg;
            try {
                cfg = HouseConfig.decode(house.design());
            } catch (IllegalArgumentException bad) {
                // An unreadable design cannot be expanded.
                BUSY.remove(player.getUUID());
                fail.accept(Component.translatable(key("bad_annex")));
                return;
            }
            houseF = GeneratedHouses.request(cfg).thenApply(GeneratedHouses.Generated::structure);
        }
        houseF.thenCombine(GeneratedHouses.annex(spec), (houseStructure, generatedAnnex) -> {
            record Loaded(@Nullable PrefabStructure house, GeneratedHouses.Generated annex) {
            }
            return new Loaded(houseStructure, generatedAnnex);
        }).whenComplete((loaded, err) -> player.server.execute(() -> {
            try {
                if (player.hasDisconnected()) return;
                if (err != null) LOGGER.error("Preparing an expansion failed", err);
                if (err != null || loaded == null || loaded.house() == null
                        || loaded.annex() == null || !loaded.annex().ok()) {
                    fail.accept(Component.translatable(key("not_buildable")));
                    return;
                }

                // The saved house may have changed while the structure was fetched off thread.
                HouseRegistry.House fresh = HouseRegistry.get(player.serverLevel()).byId(house.id());
                if (fresh == null) {
                    fail.accept(Component.translatable(key("not_a_house")));
                    return;
                }
                if (fresh.annexes().size() >= MAX_ANNEXES) {
                    fail.accept(Component.translatable(key("limit"), MAX_ANNEXES));
                    return;
                }
                then.accept(fresh, loaded.house(), loaded.annex().structure());
            } finally {
                BUSY.remove(player.getUUID());
            }
        }));
    }
}
