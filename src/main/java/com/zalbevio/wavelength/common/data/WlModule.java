package com.zalbevio.wavelength.common.data;

/**
 * The independently toggleable modules of Wavelength. Each maps to one
 * feature. The server can switch any of them off (persisted in
 * {@link ServerModuleConfig}).
 */
public enum WlModule {

    /** Town names, ranks and the Town tab. */
    TOWN("town", "Town System",
            "Town names, ranks and the Town tab."),

    /** The PVP keybind and its marker. */
    PVP("pvp", "PVP Toggle",
            "The PVP keybind and its marker."),

    /** Unlockable nameplate designs. */
    NAMEPLATES("nameplates", "Nameplate Designs",
            "Unlockable plate designs. Plain plates remain."),

    /** Shared build projects and join requests. */
    PROJECTS("projects", "Projects",
            "Shared build projects and join requests."),

    /** Scheduled events and the event HUD. */
    EVENTS("events", "Events",
            "Scheduled events and the event HUD."),

    /** The friend list and requests. */
    FRIENDS("friends", "Friends",
            "Friend list and requests."),

    /** Stat tracking and achievement badges. */
    STATS("stats", "Stats & Badges",
            "Stat tracking and achievement badges."),

    /** Server-wide ranking. Needs Stats underneath. */
    LEADERBOARD("leaderboard", "Leaderboard",
            "Server-wide ranking. Needs Stats."),

    /** Achievement and project history. */
    TIMELINE("timeline", "Timeline",
            "Achievement and project history."),

    /** Operator gates on the Nether and the End. */
    DIMENSION_GATES("dimension_gates", "Dimension Gates",
            "Operator control of Nether and End access."),

    /** Activity icons on nameplates and the nearby HUD. */
    ACTIVITY("activity", "Activity Detection",
            "Activity icons on nameplates and the nearby HUD.");

    /** The map / config key. */
    public final String id;
    /** Human-readable title. */
    public final String displayName;
    /** One line describing the module. */
    public final String description;

    /**
     * The id is the persisted key; changing it makes existing files lose that module's toggle,
     * which then reads as enabled.
     */
    WlModule(String id, String displayName, String description) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
    }

    /**
     * Exact, case-sensitive match on id; returns null for unknown or null ids, which callers skip.
     */
    public static WlModule byId(String id) {
        if (id == null) return null;
        // Linear scan over values(), fine for this small fixed set.
        for (WlModule m : values()) if (m.id.equals(id)) return m;
        return null;
    }
}
