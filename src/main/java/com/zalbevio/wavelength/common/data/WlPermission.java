package com.zalbevio.wavelength.common.data;

/**
 * The permissions that can be granted to players. A player may hold any
 * subset (including none) of these, granted or revoked at runtime.
 * Persistence lives in {@link ServerPermissions}. Each permission may be
 * attached to a {@link WlModule}, or to none.
 */
public enum WlPermission {

    /**
     * Null module: the grant does not depend on any module toggle.
     */
    BROADCAST("broadcast", "Broadcast",
            "Send server-wide announcements.", null),

    DIMENSION_GATES("dimension_gates", "Dimension Gates",
            "Open and close the Nether and the End.", WlModule.DIMENSION_GATES),

    MANAGE_EVENTS("manage_events", "Manage Events",
            "Delete any event; with Dimension Gates, link portals to events.",
            WlModule.EVENTS),

    MANAGE_PROJECTS("manage_projects", "Manage Projects",
            "Remove any project from the server board.", WlModule.PROJECTS),

    /** Switch server features on and off. Not attached to any module. */
    MANAGE_MODULES("manage_modules", "Manage Modules",
            "Turn server features on and off.", null);

    /** Stable id used by the persisted map. */
    public final String id;
    /** Human-readable title. */
    public final String displayName;
    /** One line describing what the grant lets its holder do. */
    public final String description;
    /** The server module this permission attaches to, or null when none. */
    public final WlModule module;

    /**
     * The id is what the permissions file stores; renaming it drops that grant from existing files
     * on load.
     */
    WlPermission(String id, String displayName, String description, WlModule module) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        this.module = module;
    }

    /**
     * Exact, case-sensitive id match; null for an unknown id, so stale grants in a file are
     * dropped quietly.
     */
    public static WlPermission byId(String id) {
        if (id == null) return null;
        // The first match wins, so ids must stay unique.
        for (WlPermission p : values()) if (p.id.equals(id)) return p;
        return null;
    }
}
