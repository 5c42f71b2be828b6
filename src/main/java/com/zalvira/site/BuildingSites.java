package com.zalvira.site;

import com.zalvira.config.PrefabConfig;
import com.zalvira.expansion.HouseRegistry;
import com.zalvira.gen.proc.HouseConfig;
import com.zalvira.placement.Materials;
import com.zalvira.placement.PlacementCost;
import com.zalvira.placement.PlacementJob;
import com.zalvira.placement.PlacementMath;
import com.zalvira.placement.PlacementRules;
import com.zalvira.placement.PlacementService;
import com.zalvira.placement.PlacementValidator;
import com.zalvira.placement.ValidationResult;
import com.zalvira.prefab.PrefabHouse;
import com.zalvira.prefab.PrefabHouses;
import com.zalvira.registry.ModBlocks;
import com.zalvira.registry.ModItems;
import com.zalvira.structure.GeneratedHouses;
import com.zalvira.structure.PrefabStructure;
import com.zalvira.structure.StructureRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/** Flow of {@link PrefabConfig#BUILD_MODE BLUEPRINT} sites.
 *
 *  <p>A site is opened where the house would stand, stocked as the player delivers
 *  materials from their own inventory, and built once every material is there.
 *  Delivered materials can be taken back out, and an empty site can be removed. */
public final class BuildingSites {

    /** How close a player must stand to work a site. */
    private static final double REACH = 12.0;

    private BuildingSites() {
    }

    /** True when materials are brought to a site rather than received at once. */
    public static boolean blueprint() {
        return PrefabConfig.get(PrefabConfig.BUILD_MODE, PrefabConfig.BuildMode.FREE)
                == PrefabConfig.BuildMode.BLUEPRINT;
    }

    /** The site in {@code pos}, when that is what stands there. Refuses unloaded
     *  chunks. */
    @Nullable
    public static BuildingSiteBlockEntity at(ServerLevel level, BlockPos pos) {
        return level.isLoaded(pos) && level.getBlockEntity(pos) instanceof BuildingSiteBlockEntity site ? site : null;
    }

    /** How many sites a player has standing, across every dimension. */
    private static int sitesOf(net.minecraft.server.MinecraftServer server, UUID owner) {
        int n = 0;
        for (ServerLevel level : server.getAllLevels()) {
            for (HouseRegistry.Site s : HouseRegistry.get(level).sites()) {
                if (owner.equals(s.owner())) {
                    n++;
                }
            }
        }
        return n;
    }

    // ----- opening -------------------------------------------------------------------

    /** Where the marker goes for a house about to stand at {@code origin}: the first
     *  replaceable block at or above the surface at the centre of the footprint. */
    private static BlockPos markerPos(ServerLevel level, PrefabStructure data, BlockPos origin,
                                      net.minecraft.world.level.block.Rotation rotation) {
        // Half the footprint size with integer division, e.g. a 9 by 6 house gives local 4, 3,
        // mapped through the rotation.
        BlockPos mid = PlacementMath.toWorld(origin, rotation, data.sizeX / 2, data.groundY, data.sizeZ / 2);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(mid.getX(),
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, mid.getX(), mid.getZ()), mid.getZ());
        // Climbs until a replaceable block, stopping one below the build limit, so the marker
        // never goes past the top.
        while (p.getY() < level.getMaxBuildHeight() - 1 && !level.getBlockState(p).canBeReplaced()) {
            p.move(0, 1, 0);
        }
        return p.immutable();
    }

    /** Open a site for {@code data} at {@code origin}, rotated as the house would have
     *  been, in the middle of its footprint. Returns an error to show the player, or
     *  {@code null} when the site stands. */
    @Nullable
    public static Component create(ServerPlayer player, String houseId, String genre, Component name,
                                   PrefabStructure data, BlockPos origin,
                                   net.minecraft.world.level.block.Rotation rotation) {
        ServerLevel level = player.serverLevel();
        int limit = PrefabConfig.get(PrefabConfig.SITES_PER_PLAYER, 1);
        // Counts sites in every dimension, so the limit is per player, not per level.
        if (sitesOf(level.getServer(), player.getUUID()) >= limit) {
            return Component.translatable("site.zalvira.limit", limit);
        }

        BlockPos pos = markerPos(level, data, origin, rotation);
        // What stood here is kept so release can put it back.
        net.minecraft.world.level.block.state.BlockState replaced = level.getBlockState(pos);

        // The block is placed before its entity is filled; if no site entity appears the block
        // stays placed and the player only gets an error.
        level.setBlock(pos, ModBlocks.BUILDING_SITE.get().defaultBlockState(), Block.UPDATE_ALL);
        BuildingSiteBlockEntity site = at(level, pos);
        if (site == null) {
            return Component.translatable("placement.zalvira.problem.failed", name);
        }

        site.owner = player.getUUID();
        site.ownerName = player.getGameProfile().getName();
        site.houseId = houseId;
        site.genre = genre;
        site.design = data.design == null ? "" : data.design;
        site.name = name;
        site.origin = origin.immutable();
        site.rotation = rotation;
        site.replaced = replaced;

        // The bill of materials, with the catalogue as its first line when it is
        // consumed; the catalogue is then taken from the player and credited to that line.
        List<Materials.Line> bill = new ArrayList<>(Materials.bill(data, genre));
        Optional<ItemStack> catalogue = PrefabConfig.CONSUME_CATALOGUE.get()
                ? PlacementCost.find(player, ModItems.PREFAB_CATALOGUE.get()) : Optional.empty();
        if (catalogue.isPresent()) {
            // The catalogue line is put first and credited at once, so its index 0 is known below;
            // only one catalogue is taken.
            bill.add(0, new Materials.Line(null, ModItems.PREFAB_CATALOGUE.get(), 1));
        }
        site.bill(bill);
        // The catalogue leaves the inventory only after the bill is set, so the line it is
        // credited to exists.
        if (catalogue.isPresent()) {
            catalogue.get().shrink(1);
            site.lines.get(0).got.put(ModItems.PREFAB_CATALOGUE.get(), 1);
        }
        site.changed();

        HouseRegistry.get(level).addSite(pos, player.getUUID(), PlacementMath.worldBox(data, origin, rotation));
        level.playSound(null, pos, SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, SoundSource.BLOCKS, 1f, 1f);
        return null;
    }

    // ----- materials -----------------------------------------------------------------

    private static boolean near(ServerPlayer player, BlockPos pos) {
        // Distance to the block centre, squared on both sides to avoid a root; 12 blocks reach
        // gives 144.
        return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= REACH * REACH;
    }

    private static void tell(ServerPlayer player, Component text, ChatFormatting colour) {
        player.displayClientMessage(text.copy().withStyle(colour), false);
    }

    /** Move what the player is carrying towards what the site is asking for. Lines
     *  without a family are filled first. Starts the build once the site is complete. */
    public static void deliver(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BuildingSiteBlockEntity site = at(level, pos);
        if (site == null || !near(player, pos)) {
            return;
        }
        if (player.isSpectator()) {
            return;
        }
        if (!PlacementService.mayBuild(player, level, pos)) {
            tell(player, Component.translatable("site.zalvira.not_yours"), ChatFormatting.RED);
            return;
        }

        List<Materials.Line> brought = new ArrayList<>();
        List<BuildingSiteBlockEntity.Entry> order = new ArrayList<>(site.lines);
        // Sorting on "has a family" puts false before true, so exact-item lines take from the
        // inventory before family lines could use up the same items; the sort is stable, so lines
        // keep their order otherwise.
        order.sort(java.util.Comparator.comparing(entry -> entry.line.family() != null));
        for (BuildingSiteBlockEntity.Entry e : order) {
            if (e.missing() == 0) {
                continue;
            }
            int n = 0;
            // Asks for no more than the line still misses, so a line is never overfilled; got
            // counts per actual item, since a family line can be met by several items.
            for (ItemStack s : Materials.take(player, e.line, e.missing())) {
                e.got.merge(s.getItem(), s.getCount(), Integer::sum);
                n += s.getCount();
            }
            if (n > 0) {
                brought.add(new Materials.Line(e.line.family(), e.line.item(), n));
            }
        }

        if (brought.isEmpty()) {
            tell(player, Component.translatable(site.complete() ? "site.zalvira.complete"
                    : "site.zalvira.nothing_to_deliver"), ChatFormatting.GRAY);
        } else {
            site.changed();
            level.playSound(null, pos, SoundEvents.BARREL_CLOSE, SoundSource.BLOCKS, 1f, 1f);
            tell(player, Component.translatable("site.zalvira.delivered",
                    Materials.describe(brought)), ChatFormatting.GRAY);
        }

        // Checked even when nothing was brought, so a site completed earlier but not built can be
        // started by delivering again.
        if (site.complete()) {
            build(player, pos);
        }
    }

    /** Give delivered materials back to the player, as far as the inventory has room. */
    public static void withdraw(ServerPlayer player, BlockPos pos) {
        BuildingSiteBlockEntity site = at(player.serverLevel(), pos);
        if (site == null || !near(player, pos)) {
            return;
        }
        if (!BuildingSiteBlock.mayRemove(player, site)) {
            tell(player, Component.translatable("site.zalvira.not_yours"), ChatFormatting.RED);
            return;
        }

        int given = 0;
        lines:
        for (BuildingSiteBlockEntity.Entry e : site.lines) {
            // Iterates a copy because entries are removed or changed inside the loop.
            for (Map.Entry<Item, Integer> got : List.copyOf(e.got.entrySet())) {
                int left = got.getValue();
                while (left > 0) {
                    // Offers at most one stack at a time; if the inventory takes only part, the
                    // rest stays on the site and withdrawing stops there.
                    ItemStack s = new ItemStack(got.getKey(), Math.min(left,
                            new ItemStack(got.getKey()).getMaxStackSize()));
                    int offered = s.getCount();
                    player.getInventory().add(s);
                    int taken = offered - s.getCount();
                    left -= taken;
                    given += taken;
                    if (taken < offered) {
                        break;    // the bag is full
                    }
                }
                if (left == 0) {
                    e.got.remove(got.getKey());
                } else {
                    e.got.put(got.getKey(), left);
                }
                if (left > 0) {
                    // Once one item cannot fit, later lines are not tried, so the rest stays on
                    // the site.
                    break lines;   // nowhere to put more
                }
            }
        }
        if (given > 0) {
            site.changed();
        }
        tell(player, Component.translatable(site.empty()
                ? "site.zalvira.withdrawn_all" : "site.zalvira.withdrawn_some", given),
                ChatFormatting.GRAY);
    }

    // ----- removal -------------------------------------------------------------------

    /** Take a site away without building it. Anything still delivered has to be taken
     *  back out first. */
    public static void remove(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BuildingSiteBlockEntity site = at(level, pos);
        if (site == null || !near(player, pos)) {
            return;
        }
        if (!BuildingSiteBlock.mayRemove(player, site)) {
            tell(player, Component.translatable("site.zalvira.not_yours"), ChatFormatting.RED);
            return;
        }
        if (!site.empty()) {
            tell(player, Component.translatable("site.zalvira.take_back_first"), ChatFormatting.RED);
            return;
        }

        release(level, site);
        tell(player, Component.translatable("site.zalvira.removed", site.name), ChatFormatting.GRAY);
    }

    /** Put the ground back: mark the entity as deliberately gone, restore what stood
     *  under it, and drop the site from the registry. Returns the site's saved data. */
    private static CompoundTag release(ServerLevel level, BuildingSiteBlockEntity site) {
        // Saved before released is set and the block replaced, so the tag holds the full delivered
        // state.
        CompoundTag saved = site.saveWithoutMetadata(level.registryAccess());
        // Marks the removal as deliberate before the block is replaced.
        site.released = true;
        BlockPos pos = site.getBlockPos();
        level.setBlock(pos, site.replaced, Block.UPDATE_ALL);
        HouseRegistry.get(level).removeSite(pos);
        return saved;
    }

    /** Put a released site back at {@code pos}, or the first replaceable block above it,
     *  from its saved data, and register it again. */
    public static void restore(ServerLevel level, BlockPos pos, CompoundTag saved, BoundingBox box) {
        // What stood there when the site left may be gone; never overwrite a building.
        BlockPos.MutableBlockPos p = pos.mutable();
        // Climbs to the first replaceable block, as for a new marker, so a house built meanwhile
        // is not overwritten.
        while (p.getY() < level.getMaxBuildHeight() - 1 && !level.getBlockState(p).canBeReplaced()) {
            p.move(0, 1, 0);
        }
        var replaced = level.getBlockState(p);

        level.setBlock(p, ModBlocks.BUILDING_SITE.get().defaultBlockState(), Block.UPDATE_ALL);
        BuildingSiteBlockEntity site = at(level, p);
        if (site == null) {
            return;
        }
        site.loadWithComponents(saved, level.registryAccess());
        // The block kept is the one under the new position, which may differ from where the site
        // first stood.
        site.replaced = replaced;
        site.changed();
        // A site without owner is restored but not registered again.
        if (site.owner != null) {
            HouseRegistry.get(level).addSite(p.immutable(), site.owner, box);
        }
    }

    // ----- building ------------------------------------------------------------------

    /** Begin the build once every material is on the site. The structure is fetched
     *  first, possibly asynchronously, and the site is checked again once it arrives. */
    public static void build(ServerPlayer by, BlockPos pos) {
        ServerLevel level = by.serverLevel();
        BuildingSiteBlockEntity first = at(level, pos);
        if (first == null || !first.complete() || first.owner == null) {
            return;
        }
        if (!near(by, pos)) {
            return;
        }
        if (!PlacementService.mayBuild(by, level, pos)) {
            tell(by, Component.translatable("site.zalvira.not_yours"), ChatFormatting.RED);
            return;
        }

        var server = level.getServer();
        UUID asker = by.getUUID();
        // The site is looked up again on the server thread because the fetch may finish later,
        // after the site was removed, emptied or rebuilt; only the position and asker's id are
        // carried across, never the old entity or player.
        structure(server, first).thenAccept(found -> server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(asker);
            BuildingSiteBlockEntity site = at(level, pos);
            // Everything may have changed while the design was being fetched.
            if (site == null || !site.complete() || site.owner == null) {
                return;
            }
            if (found == null) {
                if (player != null) {
                    tell(player, Component.translatable("placement.zalvira.problem.bad_design"),
                            ChatFormatting.RED);
                }
                return;
            }

            PrefabStructure data = found.data();
            BlockPos origin = site.origin;
            net.minecraft.world.level.block.Rotation rotation = site.rotation;
            BoundingBox box = PlacementMath.worldBox(data, origin, rotation);
            UUID owner = site.owner;
            Component name = site.name;
            String houseId = site.houseId;

            // Only one build at a time per owner and per area.
            if (PlacementService.building(owner) || PlacementJob.busy(box)) {
                if (player != null) {
                    tell(player, Component.translatable("placement.zalvira.problem.building"),
                            ChatFormatting.RED);
                }
                return;
            }

            // Claims are checked as the owner, who may not be online.
            ServerPlayer online = server.getPlayerList().getPlayer(owner);
            // Claims are checked as the owner even when another player triggers the build; an
            // offline owner is stood in for by a fake player, with the cached profile when there
            // is one and otherwise the name stored on the site.
            ServerPlayer claims = online != null ? online
                    : net.neoforged.neoforge.common.util.FakePlayerFactory.get(level,
                            server.getProfileCache() == null ? new com.mojang.authlib.GameProfile(owner, site.ownerName)
                                    : server.getProfileCache().get(owner).orElse(
                                    new com.mojang.authlib.GameProfile(owner, site.ownerName)));

            // Paid items and the bill are read before release, since release replaces the block
            // and the entity's data is only kept in the saved tag.
            List<ItemStack> paid = site.paid();
            List<Materials.Line> bill = site.lines.stream().map(e -> e.line).toList();
            // The site is released before validation so the marker block itself does not count as
            // an obstacle in the footprint; on any refusal it is restored from this saved data, so
            // nothing delivered is lost.
            CompoundTag saved = release(level, site);

            ValidationResult result = PlacementValidator.validate(level, found.rules(), data, origin, rotation);
            // Claims are only checked when the rules pass, so denied is null whenever the result
            // is invalid and the problems list is shown instead.
            Component denied = result.valid() ? PlacementService.protectedArea(claims, level, data, origin, rotation) : null;
            if (!result.valid() || denied != null) {
                restore(level, pos, saved, box);
                if (player != null) {
                    tell(player, Component.translatable("site.zalvira.cannot_start", name),
                            ChatFormatting.RED);
                    if (denied != null) {
                        tell(player, denied, ChatFormatting.RED);
                    } else {
                        result.problems().forEach(c -> tell(player, c, ChatFormatting.RED));
                    }
                }
                return;
            }

            PlacementService.begin(level, owner, claims, houseId, name, data, origin, rotation, paid,
                    Materials.describe(bill), new PlacementService.FromSite(pos, saved, box));
        }));
    }

    private record Found(PrefabStructure data, PlacementRules rules) {}

    private static CompletableFuture<Found> structure(net.minecraft.server.MinecraftServer server,
                                                      BuildingSiteBlockEntity site) {
        // An empty design means a catalogue house; otherwise the design is a generated house
        // config, and a bad one yields null instead of an exception.
        if (site.design.isEmpty()) {
            Optional<PrefabHouse> house = PrefabHouses.byId(site.houseId);
            var data = house.isEmpty() ? null : StructureRepository.server(server, house.get()).orElse(null);
            return CompletableFuture.completedFuture(data == null ? null : new Found(data, house.get()));
        }
        HouseConfig cfg;
        try {
            cfg = HouseConfig.decode(site.design);
        } catch (IllegalArgumentException e) {
            return CompletableFuture.completedFuture(null);
        }
        // Any failure in generation, thrown or reported, ends as null, which build shows as a bad
        // design.
        return GeneratedHouses.request(cfg).handle((g, e) ->
                e == null && g.ok() ? new Found(g.structure(), PlacementService.rulesFor(cfg.style)) : null);
    }
}
