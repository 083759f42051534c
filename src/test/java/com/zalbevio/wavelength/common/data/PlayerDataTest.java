package com.zalbevio.wavelength.common.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PlayerDataTest {

    @Test
    void sanitizersCapLengthAndDropCodes() {
        assertEquals("Builds\nbig", PlayerData.sanitizeDescription("  §cBuilds\nbig\u0007 "));
        assertEquals(150, PlayerData.sanitizeDescription("x".repeat(400)).length());
        assertEquals("Red stone", PlayerData.sanitizeTag(" §aRed \t stone "));
        assertEquals(18, PlayerData.sanitizeTag("y".repeat(40)).length());
        assertEquals("", PlayerData.sanitizeTag("§l  "));
        assertEquals(20, PlayerData.sanitizeRank("z".repeat(30)).length());
    }

    @Test
    void customTitleSurvivesTheSyncedRankName() {
        PlayerData d = new PlayerData();
        d.rank = Rank.MAYOR;
        d.townName = "Riverside";
        assertEquals("MAYOR", d.rankName());
        assertEquals("", PlayerData.customTitleOf(d.rankName()));
        assertEquals("[Mayor] Riverside", d.rankLine());
        d.customRank = "Archmage";
        assertEquals("Archmage", PlayerData.customTitleOf(d.rankName()));
        assertEquals(Rank.NONE, Rank.byName(d.rankName()));
        assertEquals("[Archmage] Riverside", d.rankLine());
    }
}
