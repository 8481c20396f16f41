/*
 * Reads skill rows by id for levels, stage, names and type flags. It then checks that raising
 * statBonuses[0] to 2 and calling learnSkillsOf teaches skill 2 and writes its name into learnLog.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The skill table of sk.txt and the level unlock of skills. */
public class SkillTest {

    @Before
    public void device() {
        Emulator.start();
    }

    @Test
    public void tableRowsGiveLevelsFlagsAndNames() {
        Skill s = new Skill(1);
        assertEquals(5, s.maxLevel);
        assertEquals(1, s.stage);
        assertEquals("\u56de\u6625", Skill.getSkillName(2));
        byte[] flags = Skill.getTypeFlags(3);
        assertEquals(3, flags[0]);
        assertEquals(3, flags[1]);
        // An id with no row gives an empty name instead of failing.
        assertEquals("", Skill.getSkillName(9));
    }

    @Test
    public void theHealIsLearnedOnReachingLevelTwo() {
        Actions.reset();
        BattleUnit hero = Emulator.hero();
        assertEquals(1, hero.skills[Actions.findSkill(hero.skills, 1)].currentLevel);
        Skill heal = hero.skills[Actions.findSkill(hero.skills, 2)];
        assertEquals(0, heal.currentLevel);
        // learnLog is cleared, so the indexOf below can only find this call's entry.
        Skill.learnLog = "";
        hero.statBonuses[0] = 2;
        Skill.learnSkillsOf(hero);
        assertEquals(1, heal.currentLevel);
        assertTrue(Skill.learnLog.indexOf("\u56de\u6625") >= 0);
    }
}
