package com.zalbevio.wavelength.client.render;

import com.zalbevio.wavelength.Wavelength;
import com.zalbevio.wavelength.client.ServerModules;
import com.zalbevio.wavelength.client.tracking.ActivityDetector;
import com.zalbevio.wavelength.client.ui.WlIcons;
import com.zalbevio.wavelength.common.data.Achievement;
import com.zalbevio.wavelength.common.data.ActivityType;
import com.zalbevio.wavelength.common.data.NameplateAnim;
import com.zalbevio.wavelength.common.data.NameplateDesign;
import com.zalbevio.wavelength.common.data.NameplateFrame;
import com.zalbevio.wavelength.common.data.NameplateStyle;
import com.zalbevio.wavelength.common.data.PersistentPlayerCache;
import com.zalbevio.wavelength.common.data.PlayerData;
import com.zalbevio.wavelength.common.data.PrivacyMode;
import com.zalbevio.wavelength.common.data.Rank;
import com.zalbevio.wavelength.common.data.RemoteNameplateCache;
import com.zalbevio.wavelength.common.data.RemotePlayerCache;
import com.zalbevio.wavelength.common.data.RemoteStatCache;
import com.zalbevio.wavelength.common.data.WlModule;
import com.zalbevio.wavelength.config.WavelengthConfig;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * Draws the custom in-world nameplate: a panel (through
 * {@link NameplatePanelRenderer}) holding the player name with its privacy
 * icon, an optional rank line above it and an optional activity subtitle
 * below it.
 *
 * <p><b>Never throws into its caller.</b> The whole body runs under a
 * {@code catch (Throwable)} guard; any failure is logged once and the
 * plate simply doesn't appear for that frame.
 */
public final class NameplateWorldRenderer {

    private NameplateWorldRenderer() {}

    /**
     * Entry point. Renders the nameplate into the caller's submit queue.
     * The render body is in {@link #draw}, which this wrapper calls, so
     * any error (including a class-init failure) is caught and logged here.
     */
    public static void drawNow(SubmitNodeCollector queue, PoseStack matrices,
                               AbstractClientPlayer player, UUID uuid, int light,
                               boolean sneaking, boolean extraEars, boolean isLocal) {
        try {
            draw(queue, matrices, player, uuid, light, sneaking, extraEars, isLocal);
        } catch (Throwable t) {
            // Only the first failure reaches the log; later ones are swallowed silently, so a
            // persistent error shows up just once per session.
            logError(t);
        }
    }

    private static void draw(SubmitNodeCollector consumers, PoseStack matrices, AbstractClientPlayer player,
                             UUID uuid, int light, boolean sneaking, boolean extraEars, boolean isLocal) {
        Minecraft client = Minecraft.getInstance();
        // With no world loaded there is nothing to draw into, so the plate is skipped for this
        // frame.
        if (client.level == null) return;

        WavelengthConfig cfg = WavelengthConfig.get();

        // Whose data drives the plate? Self reads the live PlayerData; every
        // other player reads the network cache, falling back to the
        // persistent cache.
        PrivacyMode privacy;
        RemotePlayerCache.Entry entry;
        // Locally-effective rank: if the player set a custom rank name, the
        // custom title replaces the rank, so treat it as "no rank" here.
        if (isLocal) {
            PlayerData pd = PlayerData.get();
            privacy = pd.privacy != null ? pd.privacy : PrivacyMode.PUBLIC;
            // A non-blank custom rank name forces Rank.NONE, so the custom title, carried in the
            // last constructor argument, is what the rank line shows.
            Rank effRank = (pd.customRank != null && !pd.customRank.isBlank()) ? Rank.NONE : pd.rank;
            entry = new RemotePlayerCache.Entry(pd.townName, effRank, privacy, pd.pvpMode, pd.tags, pd.description, pd.customRank);
        } else {
            // Privacy is read separately from the entry, so a remote player with no live or
            // persistent entry still gets a privacy icon and colour.
            privacy = RemotePlayerCache.privacy(uuid);
            entry = RemotePlayerCache.get(uuid);
            if (entry == null) {
                // Not in this session's live cache — fall back to the
                // persistent last-seen cache so offline players still render
                // their rank line.
                PersistentPlayerCache.Entry pc = PersistentPlayerCache.get(uuid);
                if (pc != null) {
                    Rank r = pc.rank();
                    String cr = PlayerData.customTitleOf(pc.rankName);
                    // The persistent cache carries no tags or description, so empty values stand
                    // in and only the rank, town, privacy and PvP data are used.
                    entry = new RemotePlayerCache.Entry(pc.townName, r, pc.privacy(), pc.pvpMode, List.of(), "", cr);
                }
            }
        }
        // With the Stats module off, the badge is always NONE and the name falls back to the
        // privacy dot colour.
        Achievement badge = ServerModules.isEnabled(WlModule.STATS) ? computeTopBadge(uuid) : Achievement.NONE;
        ActivityType act = ActivityDetector.getActivity(uuid);

        // A null entry means no PvP and no rank line, and PvP mode hides the activity subtitle.
        boolean pvp = entry != null && entry.pvpMode() && ServerModules.isEnabled(WlModule.PVP);
        boolean hasActivity = cfg.showActivityTag
                && !pvp
                && ServerModules.isEnabled(WlModule.ACTIVITY)
                && act != ActivityType.IDLE && act != ActivityType.AFK && act != ActivityType.EXPLORING;

        boolean hasRank = cfg.showRankUnderName && entry != null && entry.rankLine() != null
                && !entry.rankLine().isBlank();

        // With extraEars set, every row shifts up by 10px so the plate clears the extra geometry
        // above the head.
        int earOffset = extraEars ? -10 : 0;

        String nameStr = player.getName().getString();
        String actStr = hasActivity ? act.displayName : "";
        String rankStr = hasRank ? entry.rankLine() : "";
        Identifier actIconTex = hasActivity ? WlIcons.activity(act) : null;
        Identifier rankIconTex = hasRank ? WlIcons.RANK : null;
        Identifier privIconTex = WlIcons.privacy(privacy);

        final float NP_ICON = 8f;       // status icon (10px advance, 2px gap)
        final float NP_ICON_GAP = 2f;
        Font tr = client.font;

        // Cap the rank line's width before it's measured for geometry.
        if (hasRank) rankStr = truncate(tr, rankStr, RANK_MAX_W);

        // Each row (rank above, name, activity below) is centred on its own.
        final float SUB_ICON_GAP = 2f;
        // The rank text is drawn at 0.8 scale, so its visual width is scaled here. For example,
        // 100 font px gives 80.
        int rankVW = Math.round(SUB_SCALE * (hasRank ? tr.width(rankStr) : 0)); // rank @ 0.8

        final int fh = 9;          // game font line height
        // A 9px line at 0.8 scale rounds to 7px. This height places the rank row above the name
        // panel.
        final int subFontH = Math.round(fh * SUB_SCALE);
        final int NAME_PAD_Y = 3;
        final int SUB_PAD_Y = 1;
        final int PANEL_GAP = 2;
        final int PANEL_RGB = 0x202125, PANEL_BORDER_RGB = 0x6A6B73;
        final float PANEL_PAD_X = 6f, PANEL_PAD_Y = 4f;
        int namePanelH = fh + 2 * NAME_PAD_Y;
        // With NAME_PAD_Y 3 the panel is 15px high and half is 7 in integer division, which puts
        // the name row's top at -4 before the ear offset.
        int half = namePanelH / 2;

        int nameW = tr.width(nameStr);
        float privAdv = privIconTex != null ? NP_ICON + NP_ICON_GAP : 0;
        // The name and the privacy icon are centred as one cluster. For example, a 40px name plus
        // a 10px icon advance starts at -25.
        float nameLeft = -(nameW + privAdv) / 2f;                 // name+dot cluster centred
        int nameTextY = -half + NAME_PAD_Y + earOffset;
        float privX = nameLeft + nameW + NP_ICON_GAP;        // dot just after the name
        float privIconY = nameTextY + 0.5f;

        int actTextW = tr.width(actStr);
        // subtitle: icon + gap + text, centred as one row below the name.
        float actAdv = hasActivity ? NP_ICON + SUB_ICON_GAP : 0;
        float actRowW = actAdv + actTextW;
        float actIconX = -actRowW / 2f;
        float actTextX = actIconX + actAdv;
        // The subtitle sits below the name panel's lower half, past PANEL_GAP and SUB_PAD_Y.
        int actTextY = half + PANEL_GAP + SUB_PAD_Y + earOffset;
        float actIconY = actTextY + 0.5f;

        // rank row: a 5px icon on each side of the scaled rank text.
        final float RANK_ICON = 5f;
        float rankAdv = hasRank ? RANK_ICON + SUB_ICON_GAP : 0;   // 7
        float rankRowVW = rankAdv + rankVW + rankAdv;    // icon + text + icon
        float rankLeftX = -rankRowVW / 2f;                        // left ICON
        float rankTextX = rankLeftX + rankAdv;           // centred TEXT
        float rankRightX = rankTextX + rankVW + SUB_ICON_GAP;     // right ICON
        // The rank row ends PANEL_GAP above the name panel's top edge, and its height is the
        // scaled font height.
        int rankTextY = -half - PANEL_GAP - subFontH + earOffset;
        float rankIconY = rankTextY + (subFontH - RANK_ICON) / 2f; // icon centred on the text

        int nameColor = nameTextColor(badge, privacy);
        int subColor = actTextColor(act, privacy);
        int rankColor = privacy == PrivacyMode.GHOST ? 0xFF999966 : 0xFFDDBB55;
        boolean seeThrough = !sneaking && privacy != PrivacyMode.GHOST;
        // A block light of at least 2 keeps the normal-mode text readable in the dark. Sky light
        // is left as it is.
        int boostLight = lightWithEmission(light, 2);

        // Panel bounds hug the content of every rendered row.
        float pL = nameLeft, pR = nameLeft + nameW + privAdv, pT = nameTextY, pB = nameTextY + fh;
        // The right bound includes the right icon's full 5px width, not just its x position.
        if (hasRank) { pL = Math.min(pL, rankLeftX); pR = Math.max(pR, rankRightX + RANK_ICON); pT = Math.min(pT, rankTextY); pB = Math.max(pB, rankTextY + subFontH); }
        if (hasActivity) { pL = Math.min(pL, actIconX); pR = Math.max(pR, actTextX + actTextW); pT = Math.min(pT, actTextY); pB = Math.max(pB, actTextY + fh); }
        // GHOST players get a plain plate with no design, frame or burst.
        boolean ghost = privacy == PrivacyMode.GHOST;
        // The local player reads their own code. Remote players read the network cache, which may
        // hold no code; decode must cope with that.
        String npCode = isLocal ? PlayerData.get().nameplateCode() : RemoteNameplateCache.get(uuid);
        NameplateStyle style = NameplateStyle.decode(npCode);
        // The designed plate rides the Nameplates module; off ⇒ a plain panel.
        boolean designed = !ghost && ServerModules.isEnabled(WlModule.NAMEPLATES);
        NameplateFrame frame = designed ? style.frame() : null;
        int framePad = frame != null ? frame.inset() : 0;
        // Padding and the frame inset are added after the content bounds, so a framed plate grows
        // by frame.inset() on every side.
        pL -= PANEL_PAD_X + framePad; pR += PANEL_PAD_X + framePad;
        pT -= PANEL_PAD_Y + framePad; pB += PANEL_PAD_Y + framePad;

        // A burst of -1 is passed for GHOST players, so no burst is drawn.
        float burst = ghost ? -1f : NameplateFlair.burst(uuid);

        int panelBg = designed ? style.bg : PANEL_RGB;
        int panelBorder = designed ? style.border : PANEL_BORDER_RGB;
        int panelAccent = designed ? style.accent : PANEL_BORDER_RGB;
        NameplateAnim panelAnim = designed ? style.anim : NameplateAnim.NONE;
        // Tier 0 is passed, so rank-tier styling in the panel renderer is not reached from here.
        int rankTier = 0;

        float fade = sneaking ? SNEAK_FADE : 1.0f;
        NameplatePanelRenderer.draw(consumers, matrices, pL, pT, pR, pB,
                panelBg, panelBorder, panelAccent, frame, panelAnim, rankTier, burst, fade, boostLight, seeThrough);

        // Activity subtitle (row below the name).
        if (hasActivity) {
            // The see-through pass uses the unboosted light and half alpha, so the text stays
            // faint behind walls. The normal pass then draws over it.
            if (seeThrough) WlSubmit.text(consumers, matrices, actTextX, actTextY, toOrdered(actStr), false, Font.DisplayMode.SEE_THROUGH, light, dim(subColor), 0, 0);
            WlSubmit.text(consumers, matrices, actTextX, actTextY, toOrdered(actStr), false, Font.DisplayMode.NORMAL, boostLight, fadeColor(subColor, fade), 0, 0);
            NameplatePanelRenderer.icon(consumers, matrices, actIconTex, actIconX, actIconY, NP_ICON, subColor, fade, light, boostLight, seeThrough);
        }

        // Name + privacy dot. A designed plate colours the name with its text colour.
        drawName(consumers, matrices, tr, nameStr, nameLeft, nameTextY,
                designed ? 0xFF000000 | (style.text & 0xFFFFFF) : nameColor, panelAccent, 0, fade, seeThrough,
                light, boostLight);
        // privacy.dotColor is forced opaque, whatever alpha it carries.
        if (privIconTex != null)
            NameplatePanelRenderer.icon(consumers, matrices, privIconTex, privX, privIconY, NP_ICON, 0xFF000000 | (privacy.dotColor & 0xFFFFFF), fade, light, boostLight, seeThrough);

        // Rank (row above the name): text at 0.8 scale bracketed by an icon on each side.
        if (hasRank) {
            NameplatePanelRenderer.icon(consumers, matrices, rankIconTex, rankLeftX, rankIconY, RANK_ICON, rankColor, fade, light, boostLight, seeThrough);
            NameplatePanelRenderer.icon(consumers, matrices, rankIconTex, rankRightX, rankIconY, RANK_ICON, rankColor, fade, light, boostLight, seeThrough);
            // The scale is pushed and popped in try/finally, so a failure cannot leave the
            // caller's pose stack scaled.
            matrices.pushPose();
            try {
                matrices.scale(SUB_SCALE, SUB_SCALE, 1.0f);
                // The positions are divided by 0.8 to undo the scale, so the rank text still lands
                // at its unscaled layout coordinates.
                float rx = rankTextX / SUB_SCALE, ry = rankTextY / SUB_SCALE;
                if (seeThrough) WlSubmit.text(consumers, matrices, rx, ry, toOrdered(rankStr), false, Font.DisplayMode.SEE_THROUGH, light, dim(rankColor), 0, 0);
                WlSubmit.text(consumers, matrices, rx, ry, toOrdered(rankStr), false, Font.DisplayMode.NORMAL, boostLight, fadeColor(rankColor, fade), 0, 0);
            } finally { matrices.popPose(); }
        }
    }

    /**
     * Draws the name. At tier 3 and above a highlight sweeps across the
     * glyphs over wall-clock time; otherwise the name is a solid colour.
     */
    private static void drawName(SubmitNodeCollector queue, PoseStack matrices, Font tr, String nameStr,
                                 float nameX, int nY, int base, int accent, int tier, float fade,
                                 boolean seeThrough, int light, int boostLight) {
        // Only a tier of 3 or more shimmers. draw always passes 0, so the name is currently
        // always drawn solid.
        if (tier >= 3 && !nameStr.isEmpty()) {
            // Glyph positions are normalised by the total width; clamped to avoid /0.
            float totalW = Math.max(1f, tr.width(nameStr));
            // The time wraps every 600 seconds to keep float precision, which makes the sweep jump
            // once per wrap. The head circles once in about 1.8s.
            float tSec = (System.currentTimeMillis() % 600_000L) / 1000f;
            float head = (tSec * 0.55f) % 1f;
            int b = base & 0xFFFFFF;
            int hi = NameplateFlair.lerpRgb(0xFFFFFF, accent, 0.25f);

            // Pass 1: the shimmer drawn SEE-THROUGH so it still reads
            // when the player is behind a wall.
            if (seeThrough) {
                WlSubmit.text(queue, matrices, nameX, nY, shimmerText(tr, nameStr, b, hi, head, totalW, 0.5f),
                        false, Font.DisplayMode.SEE_THROUGH, light, fadeColor(0xFFFFFFFF, fade), 0, 0);
            }
            // Pass 2 (normal): the shimmer over world geometry.
            WlSubmit.text(queue, matrices, nameX, nY, shimmerText(tr, nameStr, b, hi, head, totalW, 1.0f),
                    false, Font.DisplayMode.NORMAL, boostLight, fadeColor(0xFFFFFFFF, fade), 0, 0);
            // The shimmer replaces the solid-name passes, so it returns here before them.
            return;
        }
        // Static solid name.
        if (seeThrough)
            WlSubmit.text(queue, matrices, nameX, nY, toOrdered(nameStr), false, Font.DisplayMode.SEE_THROUGH, light, dim(base), 0, 0);
        WlSubmit.text(queue, matrices, nameX, nY, toOrdered(nameStr), false, Font.DisplayMode.NORMAL, boostLight, fadeColor(base, fade), 0, 0);
    }

    /**
     * The top achievement tier among the player's stats, read from the live
     * {@link RemoteStatCache} or, failing that, the persistent
     * {@link PersistentPlayerCache}.
     */
    private static Achievement computeTopBadge(UUID uuid) {
        RemoteStatCache.Entry s = RemoteStatCache.get(uuid);
        if (s != null) {
            // Distance is divided by 1000, so it is compared against the same thresholds in
            // thousands of units.
            return best(s.blocksMined, s.blocksPlaced, s.mobsKilled,
                    s.cropsHarvested, s.itemsCrafted, s.distanceTraveled / 1000L);
        }
        PersistentPlayerCache.Entry p = PersistentPlayerCache.get(uuid);
        if (p != null) {
            return best(p.blocksMined, p.blocksPlaced, p.mobsKilled,
                    p.cropsHarvested, p.itemsCrafted, p.distanceTraveled / 1000L);
        }
        return Achievement.NONE;
    }

    private static Achievement best(long... counts) {
        Achievement b = Achievement.NONE;
        // The counts come in NameplateDesign.CATEGORIES order; each is measured on its own ladder.
        for (int i = 0; i < counts.length; i++) {
            Achievement a = Achievement.forCount(counts[i], NameplateDesign.CATEGORIES[i]);
            // The highest ordinal wins, and ties keep the earlier badge. An empty list returns
            // NONE.
            if (a.ordinal() > b.ordinal()) b = a;
        }
        return b;
    }

    /**
     * The name colour: grey for GHOST, otherwise tinted by the top
     * achievement (SILVER, GOLD, DIAMOND), else the privacy dot colour.
     */
    private static int nameTextColor(Achievement badge, PrivacyMode privacy) {
        if (privacy == PrivacyMode.GHOST) return 0xFFAAAAAA;
        return switch (badge) {
            case SILVER  -> 0xFFCCCCCC;
            case GOLD    -> 0xFFFFDD44;
            case DIAMOND -> 0xFF66DDFF;
            default      -> 0xFF000000 | (privacy.dotColor & 0xFFFFFF);
        };
    }

    /**
     * Activity text colour: the activity's own colour, or for GHOST its
     * grey luma so the activity colour isn't shown.
     */
    private static int actTextColor(ActivityType act, PrivacyMode privacy) {
        int c = 0xFF000000 | (act.color & 0xFFFFFF);
        if (privacy != PrivacyMode.GHOST) return c;
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        // Rec. 601 luma weights. For example, pure red 0xFF0000 gives 76, which becomes grey
        // 0x4C4C4C.
        int luma = (int) (r * 0.299f + g * 0.587f + b * 0.114f);
        return 0xFF000000 | (luma << 16) | (luma << 8) | luma;
    }

    private static final float SNEAK_FADE = 0.45f;
    private static final float SUB_SCALE = 0.8f;   // activity + rank text scale


    /** Rank line width cap in font px. */
    private static final int RANK_MAX_W = 150;

    /**
     * The shimmer: per-glyph colour from a sharp falloff around the sweep
     * {@code head} — only glyphs near the head are lit, the rest stay at
     * base. {@code dim} scales the brightness so the SEE-THROUGH pass is fainter.
     */
    private static FormattedCharSequence shimmerText(Font tr, String s,
            int base, int hi, float head, float totalW, float dim) {
        MutableComponent out = Component.empty();
        float x = 0;
        for (int i = 0; i < s.length(); i++) {
            String ch = s.substring(i, i + 1);
            int cw = tr.width(ch);
            float cp = (x + cw / 2f) / totalW;                          // glyph 0..1
            // The distance wraps around the 0..1 range, so the sweep re-enters from the left as it
            // leaves the right.
            float d = Math.abs(cp - head); d = Math.min(d, 1f - d);     // wrap distance
            // Glyphs more than 1/3 of the width from the head get zero intensity and stay at base.
            // For example, d=0.1 gives (0.7)² = 0.49.
            float inten = (float) Math.pow(Math.max(0f, 1f - d * 3f), 2.0);
            // Intensity is capped at 0.85, so even the head glyph never fully reaches hi.
            int c = NameplateFlair.lerpRgb(base, hi, inten * 0.85f);
            if (dim != 1f) c = NameplateFlair.scaleRgb(c, dim);
            final int cc = c;
            out.append(Component.literal(ch)
                    .withStyle(st -> st.withColor(TextColor.fromRgb(cc))));
            x += cw;
        }
        return out.getVisualOrderText();
    }

    private static FormattedCharSequence toOrdered(String s) {
        return Component.literal(s).getVisualOrderText();
    }

    /**
     * Raises the packed block light to at least {@code emission} and leaves
     * sky light untouched.
     */
    private static int lightWithEmission(int lightCoords, int emission) {
        int block = lightCoords & 0xFFFF;
        int sky = (lightCoords >> 16) & 0xFFFF;
        // Block light is stored in the upper bits of its 4-bit field, so level 2 packs to 32.
        int minBlock = emission << 4;
        if (block < minBlock) block = minBlock;
        return (sky << 16) | block;
    }

    private static int dim(int argb) {
        // The alpha is halved. For example, 0xFF becomes 0x7F.
        int a = ((argb >>> 24) & 0xFF) >> 1;
        return (a << 24) | (argb & 0x00FFFFFF);
    }
    /** Scale a colour's alpha by {@code f}, clamped to 0..255. */
    private static int fadeColor(int argb, float f) {
        int a = (int) (((argb >>> 24) & 0xFF) * f);
        return (Math.max(0, Math.min(255, a)) << 24) | (argb & 0x00FFFFFF);
    }
    /** Truncate {@code s} to fit {@code maxW} rendered px, ellipsised (…). */
    private static String truncate(Font tr, String s, int maxW) {
        if (tr.width(s) <= maxW) return s;
        String ell = "…";
        int ellW = tr.width(ell);
        StringBuilder sb = new StringBuilder();
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            int cw = tr.width(s.substring(i, i + 1));
            // Characters are kept while they fit alongside the ellipsis, so the result including
            // "…" stays within maxW, given that per-character widths add up.
            if (w + cw + ellW > maxW) break;
            sb.append(s.charAt(i));
            w += cw;
        }
        return sb.append(ell).toString();
    }

    // Log a render failure exactly once so a broken renderer is visible in the
    // log without spamming every frame (the catch in drawNow swallows the rest).
    private static boolean logged = false;

    private static void logError(Throwable t) {
        if (logged) return;
        logged = true;
        Wavelength.LOGGER.warn("[Wavelength] Nameplate render error (suppressed after first).", t);
    }
}
