package com.zalbevio.wavelength.client.ui;

import com.zalbevio.wavelength.common.data.ActivityType;
import com.zalbevio.wavelength.common.data.PrivacyMode;

import net.minecraft.resources.Identifier;

/**
 * Typed accessors for the icon set bundled under
 * {@code assets/wavelength/textures/gui/icons/} (32×32). Icons are tinted at draw time via
 * {@link UiContext#icon}.
 */
public final class WlIcons {

	private WlIcons() {}

	private static Identifier of(String name) {
		// Every icon resolves under the wavelength namespace in textures/gui/icons with a .png
		// suffix, so names must match the file base names exactly.
		return Identifier.fromNamespaceAndPath("wavelength", "textures/gui/icons/" + name + ".png");
	}

	// ---- activity modes ----
	public static final Identifier MINING = of("mining");
	public static final Identifier BUILDING = of("building");
	public static final Identifier COMBAT = of("combat");
	public static final Identifier FARMING = of("farming");
	public static final Identifier EXPLORING = of("exploring");
	public static final Identifier IDLE = of("idle");

	// ---- general UI icons ----
	public static final Identifier RANK = of("rank");
	public static final Identifier BADGE = of("badge");
	public static final Identifier GHOST = of("ghost");
	public static final Identifier FRIENDS = of("friends");
	public static final Identifier PUBLIC = of("public");
	public static final Identifier WARNING = of("warning");
	public static final Identifier FIRE = of("fire");
	public static final Identifier MEDAL = of("medal");
	public static final Identifier BOLT = of("bolt");
	public static final Identifier BELL = of("bell");
	public static final Identifier CALENDAR = of("calendar");
	public static final Identifier TROPHY = of("trophy");
	public static final Identifier PARTY = of("party");
	public static final Identifier STAR = of("star");
	public static final Identifier TOWN = of("town");
	public static final Identifier PLAYERS = of("players");
	public static final Identifier STATS = of("stats");
	public static final Identifier PROJECTS = of("projects");
	public static final Identifier TIMELINE = of("timeline");
	public static final Identifier BROADCAST = of("broadcast");
	public static final Identifier FEATURE = of("feature");
	public static final Identifier BUG = of("bug");
	public static final Identifier HUD = of("hud");
	public static final Identifier SETTINGS = of("settings");
	public static final Identifier CRAFTING = of("crafting");

	/** Check-mark icon. */
	public static final Identifier CHECK = of("check");

	/** X-mark icon. */
	public static final Identifier CROSS = of("cross");

	/** Category icon, or null for an unknown or missing key. */
	public static Identifier category(String key) {
		// Keys are lowercase strings and are matched case-sensitively; crafting has a category
		// icon even though activity() never returns it.
		if (key == null) return null;
		return switch (key) {
			case "mining" -> MINING;
			case "building" -> BUILDING;
			case "combat" -> COMBAT;
			case "farming" -> FARMING;
			case "crafting" -> CRAFTING;
			case "exploring" -> EXPLORING;
			default -> null;
		};
	}

	/** Activity icon; IDLE for null or unmapped activities. */
	public static Identifier activity(ActivityType a) {
		if (a == null) return IDLE;
		return switch (a) {
			case MINING -> MINING;
			case BUILDING -> BUILDING;
			case FIGHTING -> COMBAT;
			case FARMING -> FARMING;
			case EXPLORING -> EXPLORING;
			// Any activity type not listed, including new ones, falls back to IDLE.
			default -> IDLE;
		};
	}

	/** Privacy icon, or null for PUBLIC and for a null mode. */
	public static Identifier privacy(PrivacyMode m) {
		if (m == null) return null;
		return switch (m) {
			case GHOST -> GHOST;
			case FRIENDS -> FRIENDS;
			// PUBLIC deliberately has no privacy icon, so callers must check for null before
			// drawing.
			case PUBLIC -> null;
		};
	}

	/** Visibility icon — unlike {@link #privacy} this is non-null for every mode; a null mode
	 *  maps to PUBLIC. */
	public static Identifier visibility(PrivacyMode m) {
		if (m == null) return PUBLIC;
		// The switch covers every listed mode, so this method only ever returns a non-null icon.
		return switch (m) {
			case GHOST -> GHOST;
			case FRIENDS -> FRIENDS;
			case PUBLIC -> PUBLIC;
		};
	}

}
