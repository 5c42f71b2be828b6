package com.zalvira.placement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * The outcome of deciding whether a structure will fit on a lot.
 * Pure data: validation produces one and the UI decides how to present it.
 */
public final class ValidationResult {
	private final List<Component> problems = new ArrayList<>();
	private final List<Component> warnings = new ArrayList<>();

	/** Things the player has to accept before placing. */
	private final List<Component> confirmations = new ArrayList<>();

	/** An extra note to show with the result. */
	private Component info;

	/** How the foundation will follow the ground, if set. */
	private Drape drape;

	/** Most blocker positions kept. */
	static final int MAX_BLOCKERS = 64;

	/** Up to {@link #MAX_BLOCKERS} of the structure's own cells the world is in the way of. */
	private final List<BlockPos> blockers = new ArrayList<>();

	public ValidationResult problem(Component reason) {
		problems.add(reason);
		return this;
	}

	public ValidationResult warning(Component notice) {
		warnings.add(notice);
		return this;
	}

	public ValidationResult confirm(Component question) {
		confirmations.add(question);
		return this;
	}

	public boolean needsConfirmation() {
		return !confirmations.isEmpty();
	}

	public List<Component> confirmations() {
		return Collections.unmodifiableList(confirmations);
	}

	public ValidationResult info(Component note) {
		this.info = note;
		return this;
	}

	public Component info() {
		return info;
	}

	/**
	 * Setting a drape replaces any earlier one; the getter returns null until set.
	 */
	ValidationResult drape(Drape drape) {
		this.drape = drape;
		return this;
	}

	public Drape drape() {
		return drape;
	}

	ValidationResult blockers(List<BlockPos> cells) {
		// Adds only as many cells as room remains under MAX_BLOCKERS; once full, further cells are
		// dropped.
		blockers.addAll(cells.subList(0, Math.max(0, Math.min(cells.size(), MAX_BLOCKERS - blockers.size()))));
		return this;
	}

	public List<BlockPos> blockers() {
		return Collections.unmodifiableList(blockers);
	}

	/**
	 * Warnings and confirmations never make a result invalid; only problems do.
	 */
	public boolean valid() {
		return problems.isEmpty();
	}

	public List<Component> problems() {
		return Collections.unmodifiableList(problems);
	}

	public List<Component> warnings() {
		return Collections.unmodifiableList(warnings);
	}
}
