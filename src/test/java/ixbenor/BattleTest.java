/*
 * Each test runs a full three-round battle through Battle.run, then checks that there were no
 * engine messages and no exceptions, along with who won, the damage dealt, the stats printed and
 * the distance moved.
 */
package ixbenor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Real battles: ixbenor.Bot as Robocode loads it. */
class BattleTest {
    private static void assertNoFault(Battle.Result battle) {
        // An empty string means the engine reported no warnings or errors.
        assertEquals("", battle.messages());
        assertFalse(battle.botOutput().contains("Exception"), battle.botOutput());
    }

    @Test
    void beatsSittingDuckWithBulletsWhilePaintingAndPrintsItsStats() throws Exception {
        // The property is set only for this battle and cleared in the finally block, so the other
        // test runs without it.
        System.setProperty("PAINTING", "true");
        Battle.Result battle;
        try {
            battle = Battle.run("sample.SittingDuck", 3);
        } finally {
            System.clearProperty("PAINTING");
        }
        assertNoFault(battle);
        // The results are sorted by score, so index 0 is the winner.
        assertEquals(Battle.BOT, battle.results()[0].getTeamLeaderName());
        assertTrue(battle.results()[0].getBulletDamage() > 0);
        String out = battle.botOutput();
        // These are the openings of the stats lines the modules print as each round ends.
        for (String stat : new String[] { "STATS versus sample.SittingDuck: shots=", "WALL HITS = ",
                "BOT HITS  = ", "CORNERING: # escapes=", "Targeting Stats for sample.SittingDuck using (0) GFNN",
                "Targeting Stats for sample.SittingDuck using (1) HeadOn" }) {
            assertTrue(out.contains(stat), stat + " in\n" + out);
        }
    }

    @Test
    void meleeFollowsEveryEnemyAndKeepsMoving() throws Exception {
        Battle.Result battle = Battle.run("sample.SpinBot,sample.Crazy,sample.Walls", 3);
        assertNoFault(battle);
        for (String enemy : new String[] { "sample.SpinBot", "sample.Crazy", "sample.Walls" }) {
            assertTrue(battle.botOutput().contains("STATS versus " + enemy + ": shots="), enemy);
        }
        // The distance is summed over the three rounds.
        assertTrue(battle.travelled() > 1000, "travelled " + battle.travelled());
    }
}
