// Stand-in of the game for running the mod here.
package net.minecraft.world.level.levelgen.structure;

/** A kind of generated structure; the flat world generates none. */
public abstract class Structure {}
