package com.zalvira.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One kind of blocking: how many cells of it were seen and the three nearest
 * to the centre, closest first.
 */
final class Located {
  private static final int SHOWN = 3;

  private final BlockPos centre;
  private final BlockPos[] pos = new BlockPos[SHOWN];
  private final BlockState[] state = new BlockState[SHOWN];
  private int kept;
  /** How many cells of this kind were added in total. */
  int count;

  Located(BlockPos centre) {
    this.centre = centre;
  }

  void add(BlockPos location, BlockState blockState) {
    count++;
    double dist = location.distSqr(centre);
    // Insertion keeps the kept cells sorted nearest-first.
    int index = kept;
    while (index > 0 && pos[index - 1].distSqr(centre) > dist) {
      index--;
    }
    if (index >= SHOWN) {
      return;
    }
    int end = Math.min(kept, SHOWN - 1);
    System.arraycopy(pos, index, pos, index + 1, end - index);
    System.arraycopy(state, index, state, index + 1, end - index);
    pos[index] = location.immutable();
    state[index] = blockState;
    kept = Math.min(kept + 1, SHOWN);
  }

  Component where() {
    MutableComponent out = Component.empty();
    for (int i = 0; i < kept; i++) {
      if (i > 0) {
        out.append(", ");
      }
      out.append(at(state[i], pos[i]));
    }
    if (count > kept) {
      out.append(" ").append(Component.translatable(
        "placement.zalvira.and_more", count - kept));
    }
    return out;
  }

  static Component at(BlockState blockState, BlockPos location) {
    return Component.translatable("placement.zalvira.at",
      blockState.getBlock().getName(),
      location.getX(), location.getY(), location.getZ());
  }
}
