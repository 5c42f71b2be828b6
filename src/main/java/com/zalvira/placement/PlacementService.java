package com.zalvira.placement;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import com.zalvira.compat.MagicMods;
import com.zalvira.compat.TomsStorage;
import com.zalvira.config.PrefabConfig;
import com.zalvira.expansion.HouseRegistry;
import com.zalvira.gen.proc.HouseConfig;
import com.zalvira.gen.proc.MinePlan;
import com.zalvira.gen.proc.StyleId;
import com.zalvira.network.ModNetwork;
import com.zalvira.network.PlacementResultPacket;
import com.zalvira.prefab.PrefabHouse;
import com.zalvira.prefab.PrefabHouses;
import com.zalvira.registry.ModItems;
import com.zalvira.site.BuildingSites;
import com.zalvira.structure.GeneratedHouses;
import com.zalvira.structure.PrefabStructure;
import com.zalvira.structure.StructureRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Handles placement requests: the early and full checks, payment, the build itself,
 * undoing the last placement, and refunds when building fails.
 */
public final class PlacementService {

    private PlacementService() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** A player may have at most one generating (async) request in progress. */
    private static final Set<UUID> GENERATING = ConcurrentHashMap.newKeySet();

    /** A player may have at most one visible build animation running. */
    private static final Set<UUID> BUILDING = ConcurrentHashMap.newKeySet();

    /** The newest placement per player; {@link #undo} may reverse only the newest one. */
    private static final Map<UUID, Undoable> LAST = new ConcurrentHashMap<>();

    /** Payment held back because its owner was offline when building failed, for their next
     *  login. */
    private static final Map<UUID, List<ItemStack>> REFUNDS = new ConcurrentHashMap<>();

    /** Minimum gap, in ticks, between two accepted requests from the same player. */
    private static final int REQUEST_COOLDOWN = 5;

    /** When each player last asked to place a house, for the {@link #REQUEST_COOLDOWN} gate. */
    private static final Map<UUID, Integer> LAST_REQUEST = new ConcurrentHashMap<>();

    /**
     * Default placement rules per style of a generated house.
     */
    public static PlacementRules rulesFor(StyleId style) {
        return switch (style) {
            case MOUNTAIN_KEEP   -> new PlacementRules.Simple(16, 8, 0.08);
            case COASTAL_ESTATE  -> new PlacementRules.Simple(6, 8, 0.35);
            case SWAMP_MANOR     -> new PlacementRules.Simple(6, 8, 0.30);
            case DESERT_OASIS    -> new PlacementRules.Simple(5, 6, 0.08);
            default              -> new PlacementRules.Simple(6, 6, 0.08);
        };
    }

    // ---- Request handling -----------------------------------------------------

    /**
     * Handles a placement request from the selection screen. Two request shapes:
     * a bundled house id (with the rules of that house), or an encoded design of a
     * generated house (with the fixed rules of its style) — generation runs
     * asynchronously and the result is handled back on the server thread.
     *
     * <p>Every refusal is sent back to the screen.
     */
    public static void handlePlaceRequest(ServerPlayer player, String houseId, String design,
                                           BlockPos origin, Rotation rotation, boolean confirmed) {
        Component refused = refusedEarly(player, origin);
        if (refused != null) {
            fail(player, houseId, refused);
            return;
        }
        if (design != null && !design.isEmpty()) {
            if (!PrefabConfig.get(PrefabConfig.ALLOW_CUSTOM_HOUSES, true)) {
                fail(player, houseId, Component.translatable("placement.zalvira.problem.custom_disabled"));
                return;
            }
            // Re-validated by decode on the server — the client's copy is not trusted.
            HouseConfig cfg;
            try {
                cfg = HouseConfig.decode(design);
            } catch (IllegalArgumentException e) {
                fail(player, houseId, Component.translatable("placement.zalvira.problem.bad_design"));
                return;
            }
            if (cfg.tssVault && !TomsStorage.available()) {
                fail(player, houseId, Component.translatable("placement.zalvira.problem.tss_missing"));
                return;
            }
            for (MagicMods magic : MagicMods.values()) {
                if (magic.wanted(cfg) && !magic.available()) {
                    fail(player, houseId, Component.translatable("placement.zalvira.problem." + magic.key + "_missing"));
                    return;
                }
            }
            if (cfg.optionalRoomCount() > PrefabConfig.get(PrefabConfig.MAX_ROOMS, 24)) {
                fail(player, houseId, Component.translatable("placement.zalvira.problem.too_many_rooms",
                        PrefabConfig.get(PrefabConfig.MAX_ROOMS, 24)));
                return;
            }
            // The set's add is the test and the claim in one step. A second request from the same
            // player is refused until the first one's callback runs.
            if (!GENERATING.add(player.getUUID())) {
                fail(player, houseId, Component.translatable("placement.zalvira.problem.busy"));
                return;
            }
            // The future may complete on a worker thread, so everything that touches the player or
            // the level is handed back to the server thread through execute.
            GeneratedHouses.request(cfg).whenComplete((gen, failure) -> player.server.execute(() -> {
                try {
                    // The player may have left while the house was generated.
                    if (player.hasDisconnected()) return;
                    if (failure != null || !gen.ok()) {
                        // The failure check comes first, so gen is only dereferenced when no
                        // exception was thrown. A gen that is null counts as not misplaced.
                        boolean misplaced = gen != null && gen.result().errors.stream()
                                .anyMatch(e -> e.key().endsWith("_position"));
                        fail(player, houseId, Component.translatable(
                                misplaced ? "placement.zalvira.problem.misplaced"
                                          : "placement.zalvira.problem.not_buildable"));
                        return;
                    }
                    Component name = Component.translatable(
                            "prefab.zalvira." + cfg.style.key + ".name");
                    process(player, houseId, cfg.style.key, name, rulesFor(cfg.style),
                            gen.structure(), origin, rotation, confirmed);
                } finally {
                    // This runs in finally, so the busy flag is cleared on every path, including a
                    // disconnect, a failed generation or an exception in process.
                    GENERATING.remove(player.getUUID());
                }
            }));
            return;
        }
        handleSignature(player, houseId, origin, rotation, confirmed);
    }

    /**
     * Records this request and answers whether it came too soon after the last one.
     * Every request is recorded, even one that is refused.
     */
    private static boolean earlierThanCooldown(ServerPlayer player) {
        int now = player.server.getTickCount();
        // The request time is stored before the answer is known, so a refused request also
        // restarts the cooldown.
        Integer last = LAST_REQUEST.put(player.getUUID(), now);
        // Checking that now - last is not negative keeps a tick counter that went backwards from
        // blocking the player. For example, with last = 100, a request at 103 is refused and one
        // at 105 is accepted.
        return last != null && now - last >= 0 && now - last < REQUEST_COOLDOWN;
    }

    /**
     * The refusals that need nothing but the player and the target spot — shared by
     * both request shapes, so a generated house gets the same answer as a bundled one
     * before it wastes a generation.
     */
    @Nullable
    private static Component refusedEarly(ServerPlayer player, BlockPos origin) {
        if (earlierThanCooldown(player)) {
            return Component.translatable("placement.zalvira.problem.busy");
        }
        if (player.isSpectator()) {
            return Component.translatable("placement.zalvira.problem.spectator");
        }
        if (!PlacementCost.exempt(player) && PrefabConfig.REQUIRE_CATALOGUE.get()
                && PlacementCost.find(player, ModItems.PREFAB_CATALOGUE.get()).isEmpty()) {
            return Component.translatable("placement.zalvira.problem.no_catalogue");
        }
        // Only a loose bound on the origin corner here; process checks the house's
        // centre against the real limit.
        int max = PrefabConfig.MAX_PLACEMENT_DISTANCE.get();
        // The origin is only a corner of the house, so this bound is widened by 128. For example,
        // a limit of 64 allows origins up to 192 blocks away. The precise test against the centre
        // comes later, in process.
        int reach = max + 128;
        double dx = player.getX() - (origin.getX() + 0.5);
        double dy = player.getY() - origin.getY();
        double dz = player.getZ() - (origin.getZ() + 0.5);
        // Squared distances are compared so no square root is needed. The cast to double keeps
        // reach * reach from overflowing int.
        if (dx * dx + dy * dy + dz * dz > reach * (double) reach) {
            return Component.translatable("placement.zalvira.problem.too_far", max);
        }
        if (BUILDING.contains(player.getUUID())) {
            return Component.translatable("placement.zalvira.problem.building");
        }
        return null;
    }

    private static void handleSignature(ServerPlayer player, String houseId,
                                         BlockPos origin, Rotation rotation, boolean confirmed) {
        Optional<PrefabHouse> houseOpt = PrefabHouses.byId(houseId);
        if (houseOpt.isEmpty()) {
            fail(player, houseId, Component.translatable("placement.zalvira.problem.unknown_house"));
            return;
        }
        PrefabHouse house = houseOpt.get();
        ServerLevel level = player.serverLevel();
        Optional<PrefabStructure> dataOpt = StructureRepository.server(level.getServer(), house);
        if (dataOpt.isEmpty()) {
            fail(player, houseId, Component.translatable("placement.zalvira.problem.missing_structure"));
            return;
        }
        process(player, houseId, house.id(), house.name(), house, dataOpt.get(),
                origin, rotation, confirmed);
    }

    /** Common processing for both request shapes once the structure is known. */
    static void process(ServerPlayer player, String houseId, String genre, Component name,
                         PlacementRules rules, PrefabStructure data, BlockPos origin,
                         Rotation rotation, boolean confirmed) {
        ServerLevel level = player.serverLevel();
        // The spectator state is checked again here, because a generated house reaches this point
        // a while after the early checks.
        if (player.isSpectator()) {
            fail(player, houseId, Component.translatable("placement.zalvira.problem.spectator"));
            return;
        }
        if (!PlacementCost.vaultBuildable(data)) {
            fail(player, houseId, Component.translatable("placement.zalvira.problem.tss_missing"));
            return;
        }
        if (!PlacementCost.magicBuildable(data)) {
            fail(player, houseId, Component.translatable("placement.zalvira.problem.magic_mods_missing"));
            return;
        }
        boolean exempt = PlacementCost.exempt(player);

        if (!exempt && PrefabConfig.REQUIRE_CATALOGUE.get()
                && PlacementCost.find(player, ModItems.PREFAB_CATALOGUE.get()).isEmpty()) {
            fail(player, houseId, Component.translatable("placement.zalvira.problem.no_catalogue"));
            return;
        }

        // Cheap distance check (before ground validation) to prevent mass chunk loads.
        BlockPos center = PlacementMath.toWorld(origin, rotation,
                data.sizeX / 2, data.groundY, data.sizeZ / 2);
        int max = PrefabConfig.MAX_PLACEMENT_DISTANCE.get();
        double dx = player.getX() - (center.getX() + 0.5);
        double dy = player.getY() - center.getY();
        double dz = player.getZ() - (center.getZ() + 0.5);
        if (dx * dx + dy * dy + dz * dz > max * (double) max) {
            fail(player, houseId, Component.translatable("placement.zalvira.problem.too_far", max));
            return;
        }

        BoundingBox box = PlacementMath.worldBox(data, origin, rotation);

        // One animation per player at a time, and never two animations touching the
        // same ground. Checked before validation.
        if (BUILDING.contains(player.getUUID()) || PlacementJob.busy(box)) {
            fail(player, houseId, Component.translatable("placement.zalvira.problem.building"));
            return;
        }

        ValidationResult result = PlacementValidator.validate(level, rules, data, origin, rotation);
        if (!result.valid()) {
            // A refusal is logged only when concrete blocks stand in the way, and at most 8 of
            // them are listed.
            if (!result.blockers().isEmpty()) {
                LOGGER.info("Placement of {} by {} at {} refused: {}; blocks in the way: {}",
                        houseId, player.getGameProfile().getName(), origin.toShortString(),
                        result.problems().stream().map(Component::getString).toList(),
                        result.blockers().stream().limit(8)
                                .map(p -> BuiltInRegistries.BLOCK.getKey(level.getBlockState(p).getBlock())
                                        + " at " + p.toShortString())
                                .toList());
            }
            ModNetwork.sendTo(player, new PlacementResultPacket(false, houseId, result.problems()));
            return;
        }
        // Claims and other protection may refuse the ground.
        Component denied = protectedArea(player, level, data, origin, rotation);
        if (denied != null) {
            fail(player, houseId, denied);
            return;
        }
        // The confirmation round-trip comes after every refusal that does not depend on the
        // player's choice. A confirmed resend then runs all the checks again.
        if (result.needsConfirmation() && !confirmed) {
            ModNetwork.sendTo(player, new PlacementResultPacket(false, houseId, result.confirmations(), true));
            return;
        }

        // Registry check (including the clearance ring: inflated by the blend margin).
        for (HouseRegistry.Site held : HouseRegistry.get(level).sites()) {
            // Registered houses are inflated by the blend width, so a new box may not even touch
            // another house's blended margin.
            if (held.box().inflatedBy(TerrainBlender.width()).intersects(box)) {
                fail(player, houseId, Component.translatable("site.zalvira.reserved"));
                return;
            }
        }

        // In blueprint mode a paying player sets out a building site instead of
        // building at once.
        if (!exempt && BuildingSites.blueprint()) {
            Component refused = BuildingSites.create(player, houseId, genre, name, data, origin, rotation);
            if (refused != null) {
                fail(player, houseId, refused);
                return;
            }
            ModNetwork.sendTo(player, new PlacementResultPacket(true, houseId, List.of(
                    Component.translatable("site.zalvira.set_out", name).withStyle(ChatFormatting.GREEN))));
            return;
        }

        // Cost check; exempt players pay nothing.
        List<ItemStack> price = exempt ? List.of() : PlacementCost.total(data, genre);
        List<ItemStack> missing = PlacementCost.missing(player, price);
        if (!missing.isEmpty()) {
            fail(player, houseId, Component.translatable("placement.zalvira.problem.cost_missing",
                    PlacementCost.describe(price), PlacementCost.describe(missing)));
            return;
        }
        // Payment is taken only after the missing list came back empty, so take is never asked for
        // more than the player holds.
        PlacementCost.take(player, price);
        // The catalogue is consumed too, if so configured, and counts as paid.
        Optional<ItemStack> catalogue = exempt || !PrefabConfig.CONSUME_CATALOGUE.get()
                ? Optional.empty()
                : PlacementCost.find(player, ModItems.PREFAB_CATALOGUE.get());
        catalogue.ifPresent(stack -> stack.shrink(1));
        // The catalogue is added to the paid list, so a refund or an undo gives it back together
        // with the price.
        List<ItemStack> paid = catalogue.isPresent() ? withCatalogue(price) : price;

        ModNetwork.sendTo(player, new PlacementResultPacket(true, houseId, List.of(
                Component.translatable("placement.zalvira.building", name)
                        .withStyle(ChatFormatting.GRAY))));
        // A null price means no "paid" line is shown, for exempt players and for an empty total
        // alike.
        begin(level, player.getUUID(), player, houseId, name, data, origin, rotation,
                paid, price.isEmpty() ? null : PlacementCost.describe(price), null);
    }

    // ---- Asynchronous building sequence ------------------------------------

    /**
     * What is needed to undo a placement. The level is kept by its dimension key and
     * looked up again when undoing. Dropped on {@link #clear()}.
     */
    private record Undoable(
            ResourceKey<Level> dimension,
            BlockLog log, BoundingBox box, UUID houseId, Component name, List<ItemStack> paid,
            long placedAt, boolean vault, @Nullable FromSite site) {}

    /** The building site a build came from, restored when the build fails or is undone. */
    public record FromSite(BlockPos pos, CompoundTag saved, BoundingBox box) {}

    /** Whether a build of this player is running. */
    public static boolean building(UUID player) { return BUILDING.contains(player); }

    /**
     * Starts the visible build. When it is done the house is registered and may be
     * undone; if it fails, the changed blocks are taken down again and the payment
     * is refunded.
     */
    public static void begin(ServerLevel level, UUID uuid, ServerPlayer claims, String houseId,
                              Component name, PrefabStructure data,
                              BlockPos origin, Rotation rotation, List<ItemStack> paid,
                              @Nullable Component price, @Nullable FromSite site) {
        BoundingBox box = PlacementMath.worldBox(data, origin, rotation);
        BlockLog log = BlockLog.recording();
        // An undo window of 0 minutes or less turns undo off entirely. No Undoable is then stored.
        boolean undoable = PrefabConfig.get(PrefabConfig.UNDO_MINUTES, 30) > 0;
        // What an undo must put back, including what the mine took.
        BoundingBox undoBox = box;
        if (data.mine != null) {
            MinePlan plan = PlacementValidator.minePlan(level, data, origin);
            if (plan != null) {
                // The undo box is widened to take in the mine, so an undo or a rollback also
                // restores the blocks the mine removed. If the boxes cannot be combined, the house
                // box alone is used.
                undoBox = BoundingBox.encapsulatingBoxes(List.of(box,
                        PlacementValidator.mineBox(plan, origin, rotation))).orElse(box);
            }
        }
        final BoundingBox finalUndoBox = undoBox;
        // The flag is set before the job starts and cleared only in the job's callback, which is
        // what refusedEarly and process rely on.
        BUILDING.add(uuid);
        ServerPlayer starter = level.getServer().getPlayerList().getPlayer(uuid);
        if (site != null && starter != null) {
            starter.sendSystemMessage(Component.translatable(
                    "placement.zalvira.building", name).withStyle(ChatFormatting.GRAY));
        }

        // A build that is not instant is recorded as pending, so that one cut short
        // by a server stop can be finished on the next start.
        PrefabConfig.BuildSpeed speed = PrefabConfig.get(PrefabConfig.BUILD_SPEED, PrefabConfig.BuildSpeed.INSTANT);
        // A course time of 0 means an instant build, and instant builds are never recorded as
        // pending.
        boolean durable = speed.courseTicks != 0;
        HouseRegistry.Pending pending = durable
                ? HouseRegistry.get(level).addPending(uuid, houseId,
                        data.design == null ? "" : data.design, origin, rotation) : null;
        if (pending != null) {
            // Saved at once, so a crash mid-build still leaves the record behind.
            level.getDataStorage().save();
            if (starter != null) {
                starter.sendSystemMessage(Component.translatable("placement.zalvira.finish_hint")
                        .withStyle(s -> s.withColor(ChatFormatting.AQUA).withUnderlined(true)
                                .withClickEvent(new ClickEvent(
                                        ClickEvent.Action.RUN_COMMAND,
                                        "/prefabhouse finish"))));
            }
        }

        PlacementJob.start(level, houseId, data, origin, rotation,
                blendArea(claims, level), log, speed.courseTicks, uuid, placed -> {
            BUILDING.remove(uuid);
            if (pending != null) HouseRegistry.get(level).removePending(pending.id());
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(uuid);
            if (!placed.ok()) {
                // Take down what was built so far.
                log.seal(level);
                PlacementJob.undo(level, "rollback of " + houseId, log, finalUndoBox, kept -> {
                    LOGGER.warn("Building {} at {} failed part way: took down the {} blocks it had "
                            + "changed ({} left as they are)", houseId, origin, log.size(), kept);
                    if (site != null) {
                        BuildingSites.restore(level, site.pos(), site.saved(), site.box());
                    }
                });
                // A build that came from a site is not refunded. The site is restored in the
                // rollback callback instead, so the payment is not returned twice.
                if (site == null) refund(level, uuid, paid);
                if (owner != null) owner.sendSystemMessage(
                        Component.translatable("placement.zalvira.problem.failed")
                                .withStyle(ChatFormatting.RED));
                return;
            }
            HouseRegistry.House house = register(level, uuid, data, origin, rotation,
                    placed.drape(), placed.besides());
            // placedAt is the level's game time. undo and sweep compare against that same clock,
            // looking the level up again by its dimension.
            if (undoable) LAST.put(uuid, new Undoable(level.dimension(), log, finalUndoBox,
                    house.id(), name, paid, level.getGameTime(), data.vault != null, site));
            // The house is registered and made undoable even when the owner is offline. Only the
            // chat lines are skipped.
            if (owner == null) return;
            List<Component> messages = new ArrayList<>();
            messages.add(Component.translatable("placement.zalvira.placed", name)
                    .withStyle(ChatFormatting.GREEN));
            if (price != null) messages.add(Component.translatable("placement.zalvira.paid",
                    price).withStyle(ChatFormatting.GRAY));
            if (placed.blended() > 0) messages.add(Component.translatable(
                    "placement.zalvira.blended", placed.blended())
                    .withStyle(ChatFormatting.GRAY));
            messages.addAll(mineMessages(placed.mine()));
            if (undoable) {
                messages.add(Component.translatable("placement.zalvira.undo_hint",
                        (int) PrefabConfig.get(PrefabConfig.UNDO_MINUTES, 30))
                        .withStyle(s -> s.withColor(ChatFormatting.AQUA).withUnderlined(true)
                                .withClickEvent(new ClickEvent(
                                        ClickEvent.Action.RUN_COMMAND,
                                        "/prefabhouse undo"))));
            }
            messages.forEach(owner::sendSystemMessage);
        });
    }

    /**
     * Finishes the builds that were still running when the server last stopped,
     * placing each one at once.
     */
    public static void completePending(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            HouseRegistry registry = HouseRegistry.get(level);
            for (HouseRegistry.Pending p : registry.pending()) {
                try {
                    PrefabStructure data = null;
                    // An empty design marks a bundled house, which is looked up by id. Any other
                    // value is regenerated synchronously from the stored design.
                    if (p.design().isEmpty()) {
                        Optional<PrefabHouse> house = PrefabHouses.byId(p.houseId());
                        if (house.isPresent()) {
                            data = StructureRepository.server(server, house.get()).orElse(null);
                        }
                    } else {
                        GeneratedHouses.Generated g = GeneratedHouses.generate(HouseConfig.decode(p.design()));
                        if (g.ok()) data = g.structure();
                    }
                    if (data == null) {
                        LOGGER.warn("The house {} being built at {} when the server last stopped "
                                + "cannot be finished: its design is not available",
                                p.design().isEmpty() ? p.houseId() : p.design(), p.origin());
                        continue;
                    }
                    // Blending is limited to where the owner may build, asked through a
                    // fake player; a house without an owner may blend anywhere.
                    Predicate<BlockPos> blend = PrefabPlacer.BLEND_ANYWHERE;
                    if (p.owner() != null) {
                        GameProfile profile = server.getProfileCache() == null
                                ? null : server.getProfileCache().get(p.owner()).orElse(null);
                        // When the owner is not in the profile cache, a profile with the owner's
                        // UUID and a placeholder name is used, so that claim checks still key on
                        // the UUID.
                        if (profile == null) profile = new GameProfile(
                                p.owner(), "[ZalviRa]");
                        blend = blendArea(FakePlayerFactory
                                .get(level, profile), level);
                    }
                    PrefabPlacer.Placed placed = PrefabPlacer.place(level, p.houseId(),
                            data, p.origin(), p.rotation(), blend);
                    // Builds finished here are registered but never put into LAST, so they cannot
                    // be undone.
                    if (placed.ok()) register(level, p.owner(), data, p.origin(), p.rotation(),
                            placed.drape(), placed.besides());
                    LOGGER.warn("The house {} was still being built at {} when the server last "
                            + "stopped: {}", data.id, p.origin(), placed.ok()
                            ? "built to the end now (it cannot be undone)" : "finishing it failed");
                } catch (RuntimeException e) {
                    LOGGER.error("Finishing the house being built at {} when the server last "
                            + "stopped failed", p.origin(), e);
                } finally {
                    // The pending record is dropped in finally, whatever the outcome, so a house
                    // that keeps failing is not retried on every start.
                    registry.removePending(p.id());
                }
            }
        }
    }

    private static void refund(ServerLevel level, UUID owner, List<ItemStack> paid) {
        if (paid.isEmpty()) return;
        ServerPlayer p = level.getServer().getPlayerList().getPlayer(owner);
        if (p != null) {
            PlacementCost.refund(p, paid);
            return;
        }
        // The owner is offline: keep the refund until they join again.
        REFUNDS.merge(owner, List.copyOf(paid), (a, b) -> {
            List<ItemStack> both = new ArrayList<>(a);
            both.addAll(b);
            return both;
        });
        LOGGER.warn("Kept a refund of {} for {}, who is away, until they join",
                PlacementCost.describe(paid), owner);
    }

    /** Pays out a refund kept while the player was offline. */
    public static void onLogin(ServerPlayer player) {
        // The entry is removed before it is paid out, so the same refund cannot be handed over
        // twice.
        List<ItemStack> owed = REFUNDS.remove(player.getUUID());
        if (owed == null) return;
        PlacementCost.refund(player, owed);
        player.sendSystemMessage(Component.translatable("placement.zalvira.problem.failed")
                .withStyle(ChatFormatting.RED));
    }

    /** Once a minute, forgets placements past the undo window and stale request times. */
    public static void sweep(MinecraftServer server) {
        // At 20 ticks a second, 1200 ticks is one minute.
        if (server.getTickCount() % 1200 != 0) return;
        long minutes = PrefabConfig.get(PrefabConfig.UNDO_MINUTES, 30);
        LAST.values().removeIf(u -> {
            ServerLevel level = server.getLevel(u.dimension);
            // The window is measured in game ticks. For example, 30 minutes is 30 * 60 * 20 =
            // 36000 ticks. A placement is also dropped when its dimension is no longer loaded.
            return level == null || level.getGameTime() - u.placedAt > minutes * 60L * 20L;
        });
        int now = server.getTickCount();
        // Request times older than the cooldown are no longer needed. Times ahead of now come from
        // a counter that went back.
        LAST_REQUEST.values().removeIf(t -> now - t > REQUEST_COOLDOWN || now < t);
    }

    /** Forgets all state, logging any refunds that were never collected. */
    public static void clear() {
        if (!REFUNDS.isEmpty()) LOGGER.warn("Refunds never collected (their owners did not join again): {}",
                REFUNDS.entrySet().stream()
                        .map(e -> e.getKey() + " " + PlacementCost.describe(e.getValue())).toList());
        GENERATING.clear();
        BUILDING.clear();
        LAST.clear();
        REFUNDS.clear();
        LAST_REQUEST.clear();
    }

    /** A copy of the payment, with the consumed catalogue added. */
    private static List<ItemStack> withCatalogue(List<ItemStack> price) {
        List<ItemStack> out = new ArrayList<>(price);
        out.add(new ItemStack(ModItems.PREFAB_CATALOGUE.get()));
        return out;
    }

    /**
     * Reverses the player's newest placement if it is still inside the undo window and unchanged
     * since it was built. Returns the message for the player.
     */
    public static Component undo(ServerPlayer player) {
        Undoable u = LAST.get(player.getUUID());
        ServerLevel level = u == null ? null : player.server.getLevel(u.dimension);
        long minutes = PrefabConfig.get(PrefabConfig.UNDO_MINUTES, 30);
        if (u == null || level == null
                || level.getGameTime() - u.placedAt > minutes * 60L * 20L) {
            // A missing or expired entry is removed here as well, so it is not found again.
            LAST.remove(player.getUUID());
            return Component.translatable("placement.zalvira.undo.none")
                    .withStyle(ChatFormatting.RED);
        }
        if (PlacementJob.busy(u.box)) {
            return Component.translatable("placement.zalvira.problem.building")
                    .withStyle(ChatFormatting.RED);
        }

        // The checks run before anything is given back, so a refusal costs nothing.
        HouseRegistry registry = HouseRegistry.get(level);
        HouseRegistry.House house = registry.byId(u.houseId);
        if (house != null && !house.annexes().isEmpty()) {
            return Component.translatable("placement.zalvira.undo.extended")
                    .withStyle(ChatFormatting.RED);
        }
        if (house != null && !registry.fixtures(house.id()).isEmpty()) {
            return Component.translatable("placement.zalvira.undo.refitted")
                    .withStyle(ChatFormatting.RED);
        }
        // Each check below returns before any state changes, so a refused undo keeps both the
        // entry and the house.
        int foreign = u.log.foreignContainers(level);
        if (foreign > 0) {
            return Component.translatable("placement.zalvira.undo.containers", foreign)
                    .withStyle(ChatFormatting.RED);
        }
        BlockPos used = u.vault ? u.log.usedContainer(level) : null;
        if (used != null && vaultBlock(level.getBlockState(used))) {
            return Component.translatable("placement.zalvira.undo.vault",
                    Component.empty().append(level.getBlockState(used).getBlock().getName())
                            .append(" " + used.getX() + " " + used.getY() + " " + used.getZ()))
                    .withStyle(ChatFormatting.RED);
        }
        if (!u.log.untouched(level)) {
            return Component.translatable("placement.zalvira.undo.changed").withStyle(ChatFormatting.RED);
        }
        // The tagged recovery items the build left must still be lying around the house.
        if (u.log.overflow() > 0 && loose(level, u.box) < u.log.overflow()) {
            return Component.translatable("placement.zalvira.undo.changed")
                    .withStyle(ChatFormatting.RED);
        }

        // The entry and the registry record are removed before the asynchronous take-down starts,
        // so a second undo or a new placement cannot see the house any more.
        LAST.remove(player.getUUID());
        registry.remove(u.houseId);
        // A build from a building site gets its site back instead of a refund.
        if (u.site == null) PlacementCost.refund(player, u.paid);
        UUID uuid = player.getUUID();
        PlacementJob.undo(level, "undo", u.log, u.box, kept -> {
            if (u.site != null) {
                BuildingSites.restore(level, u.site.pos(), u.site.saved(), u.site.box());
            }
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(uuid);
            if (owner == null) return;
            owner.sendSystemMessage(Component.translatable("placement.zalvira.undo.done",
                    u.name).withStyle(ChatFormatting.GREEN));
            if (kept > 0) owner.sendSystemMessage(Component.translatable(
                    "placement.zalvira.undo.kept", kept).withStyle(ChatFormatting.GRAY));
        });
        if (u.site != null) {
            return Component.translatable("placement.zalvira.undo.site")
                    .withStyle(ChatFormatting.GRAY);
        }
        return u.paid.isEmpty()
                ? Component.translatable("placement.zalvira.undo.started")
                        .withStyle(ChatFormatting.GRAY)
                : Component.translatable("placement.zalvira.undo.refunded",
                        PlacementCost.describe(u.paid)).withStyle(ChatFormatting.GRAY);
    }

    /** Counts the tagged recovery items lying in and around this box. */
    private static int loose(ServerLevel level, BoundingBox box) {
        // The box is widened by 2 blocks so that items which rolled just outside the walls are
        // still counted.
        return level.getEntitiesOfClass(ItemEntity.class, AABB.of(box).inflate(2.0),
                        e -> e.getTags().contains("zalvira_recovery")).stream()
                .mapToInt(e -> e.getItem().getCount()).sum();
    }

    /** A chest, or a Tom's Simple Storage block. */
    private static boolean vaultBlock(BlockState state) {
        return state.getBlock() instanceof ChestBlock
                || TomsStorage.is(state);
    }

    /**
     * Records a built house in the registry. The id recorded is the style's (or the
     * bundled house's), not the opaque path a generated structure carries.
     */
    public static HouseRegistry.House register(ServerLevel level, @Nullable UUID owner,
            PrefabStructure data, BlockPos origin, Rotation rotation, @Nullable Drape drape,
            @Nullable long[] besides) {
        String houseId = data.id.getPath();
        if (data.design != null) {
            // If the design cannot be decoded, the structure's own path is recorded instead.
            try { houseId = HouseConfig.decode(data.design).style.key; }
            catch (IllegalArgumentException key) { /* keep the opaque id */ }
        } else {
            // The loop has no break, so if several bundled houses share a structure id, the last
            // one in ALL wins.
            for (PrefabHouse predefined : PrefabHouses.ALL) {
                if (predefined.structureId().equals(data.id)) {
                    houseId = predefined.id();
                }
            }
        }
        return HouseRegistry.get(level).add(owner, houseId,
                data.design == null ? "" : data.design, origin, rotation,
                PlacementMath.worldBox(data, origin, rotation),
                drape == null ? null : drape.lift(), besides);
    }

    /** The chat lines for a layout that was dug down to a chamber. */
    public static List<Component> mineMessages(MineExcavator.Result mine) {
        List<Component> out = new ArrayList<>();
        if (mine == null || mine.depth() <= 0) return out;
        out.add(Component.translatable("placement.zalvira.mine_dug",
                mine.depth(), mine.bottomY(), mine.cleared()).withStyle(ChatFormatting.GOLD));
        if (mine.chests() > 0 && !mine.summary().isEmpty()) {
            out.add(Component.translatable("placement.zalvira.mine_recovered",
                    mine.chests(), MineExcavator.summary(mine, 6)).withStyle(ChatFormatting.GRAY));
        }
        return out;
    }

    /**
     * Asks claim and protection mods, through the same checks as placing a block,
     * whether the player may build across the footprint (and a deep mine's shaft).
     * Returns the refusal, or null if building is allowed everywhere.
     */
    @Nullable
    public static Component protectedArea(ServerPlayer player, ServerLevel level,
                                          PrefabStructure data, BlockPos origin, Rotation rotation) {
        BoundingBox box = PlacementMath.worldBox(data, origin, rotation);
        // Permission is asked one block above the ground level, at the surface where the house
        // stands.
        int surface = PlacementMath.groundLevel(data, origin) + 1;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // One event is fired per column of the footprint. A 20 by 20 house costs 400 checks.
        for (int x = box.minX(); x <= box.maxX(); x++) for (int z = box.minZ(); z <= box.maxZ(); z++) {
            if (!mayBuild(player, level, m.set(x, surface, z))) {
                return Component.translatable("placement.zalvira.problem.protected");
            }
        }
        // A layout that will be dug out has to be allowed at the surface above the
        // mine and at its floor too.
        if (data.mine != null && PrefabConfig.get(PrefabConfig.DEEP_MINES, true)) {
            MinePlan plan = PlacementValidator.minePlan(level, data, origin);
            if (plan != null) {
                BoundingBox mb = PlacementValidator.mineBox(plan, origin, rotation);
                for (int x = mb.minX(); x <= mb.maxX(); x++) for (int z = mb.minZ(); z <= mb.maxZ(); z++) {
                    if (!mayBuild(player, level, m.set(x, surface, z))
                            || !mayBuild(player, level, m.set(x, mb.minY(), z), false)) {
                        return Component.translatable("placement.zalvira.problem.protected");
                    }
                }
            }
        }
        return null;
    }

    /** Whether the player may place a block at this position. */
    public static boolean mayBuild(ServerPlayer player, ServerLevel level, BlockPos pos) {
        return mayBuild(player, level, pos, true);
    }

    private static boolean mayBuild(ServerPlayer player, ServerLevel level, BlockPos pos,
            boolean ground) {
        // Callers pass a MutableBlockPos that they keep changing, so a stable copy is what gets
        // asked about.
        pos = pos.immutable();
        if (!level.mayInteract(player, pos)) return false;
        // The held item decides how some claim mods answer; unless the player holds
        // the catalogue or the hammer, ask as if holding the catalogue.
        ItemStack tool = player.getMainHandItem();
        if (!tool.is(ModItems.PREFAB_CATALOGUE.get()) && !tool.is(ModItems.BUILDERS_HAMMER.get())) {
            tool = new ItemStack(ModItems.PREFAB_CATALOGUE.get());
        }
        // Below ground only the place event is asked.
        if (ground && !player.mayUseItemAt(pos, Direction.UP, tool)) return false;
        BlockEvent.EntityPlaceEvent event =
                new BlockEvent.EntityPlaceEvent(
                BlockSnapshot.create(level.dimension(), level, pos),
                level.getBlockState(pos.below()), player);
        // A cancelled place event means some handler refused the block.
        return !NeoForge.EVENT_BUS.post(event).isCanceled();
    }

    /**
     * Caches the permission check per block column for the duration of one build.
     */
    private static Predicate<BlockPos> blendArea(ServerPlayer player, ServerLevel level) {
        Map<Long, Boolean> columns = new HashMap<>();
        // The key packs x and z into one long, so the first height asked decides the answer for
        // the whole column for the rest of this build.
        return pos -> columns.computeIfAbsent(ChunkPos.asLong(pos.getX(), pos.getZ()),
                c -> mayBuild(player, level, pos)).booleanValue();
    }

    /**
     * Every refusal reaches the screen as a failed result carrying a single reason.
     */
    private static void fail(ServerPlayer player, String houseId, Component reason) {
        ModNetwork.sendTo(player, new PlacementResultPacket(false, houseId, List.of(reason)));
    }
}
