/*
 * Checks the battle screen: packets 50 to 53 open it, play attacks and strip animations, and end
 * it. The direct tests instead build a Battle from Icons and step effects by painting into an
 * off-screen Graphics. Each paint of the battle, or draw of an effect, advances an effect by one
 * frame, and a unit attack finishes on its sixteenth. An effect holds the battle and a unit slot,
 * so a unit removed during its attack ends it.
 */
package garmelix.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import garmelix.Phone;
import garmelix.chat.BaseScreen;
import garmelix.game.units.Icons;

/**
 * The server starts a battle with its units, its start command asks and sends the start
 * request, attacks and strip animations play frame by frame and are dropped when finished, and
 * the end of the battle returns to the previous screen.
 */
public class BattleTest
{
    private Graphics g;

    @Before
    public void start() throws Exception
    {
        Phone.start();
        Phone.home();
        // The direct tests paint here rather than through the phone's display.
        g = Image.createImage(240, 320).getGraphics();
    }

    @Test
    public void battleOpensStartsRunsAnAttackToItsEndAndEnds() throws Exception
    {
        BaseScreen map = Phone.screen();
        // Packet 50 holds the unit count, then each unit's name and health.
        Phone.send(50, Phone.bytes().b(2).u("Orc").s(5).u("Elf").s(9).get());
        final Battle battle = Phone.waitForScreen(Battle.class);
        assertEquals("Orc", battle.getUnit((byte) 0).name);
        assertEquals(9, battle.getUnit((byte) 1).getHealth());

        // the single left entry, start, asks first; yes sends the start request
        Phone.fire();
        assertTrue(Phone.dialogShown());
        Phone.softLeft();
        assertFalse(Phone.dialogShown());
        Phone.Packet start = Phone.receive(39);
        // The start request carries sub 0.
        assertEquals(0, start.sub);

        // a fatal and a mild attack, played by the canvas until both are dropped
        final Icons elf = battle.getUnit((byte) 1);
        // Packet 51 gives the target slot and the damage: Orc's 7 exceeds its health of 5, so it
        // is removed, and Elf's 4 leaves 9 - 4 = 5.
        Phone.send(51, Phone.bytes().b(0).i(7).get());
        Phone.send(51, Phone.bytes().b(1).i(4).get());
        // Waiting first for Elf's attack to start or land keeps the next wait from passing on an
        // effects list that is still empty before the packets are handled.
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return elf.getAttackFrame() >= 0 || elf.getHealth() < 9; } });
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return battle.effects.isEmpty(); } });
        assertNull(battle.getUnit((byte) 0));
        assertSame(elf, battle.getUnit((byte) 1));
        assertEquals(5, elf.getHealth());
        assertEquals(-1, elf.getAttackFrame());

        // Packet 53 with an empty body ends the battle and shows the screen that was current
        // before it, the same map object.
        Phone.send(53, new byte[0]);
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return !(Phone.screen() instanceof Battle); } });
        assertSame(map, Phone.screen());
    }

    /** An attack lasts 16 frames; a negative damage counts as zero. */
    @Test
    public void attackLastsSixteenFramesAndNegativeDamageCountsAsZero()
    {
        Icons elf = new Icons("Elf", 9);
        Battle battle = new Battle(new Icons[] { elf });
        Effect negative = new UnitAttackEffect(battle, (byte) 0, -3);
        // The effect is never added by hand, yet painting the battle advances it, so creating it
        // is enough to put it in play.
        for (int i = 0; i < 15; i++)
        {
            battle.paint(g);
        }
        // The damage of -3 was clamped to 0, so no damage appears and health stays 9.
        assertEquals(0, elf.getDamage());
        assertFalse(negative.isFinished());
        battle.paint(g);
        assertTrue(negative.isFinished());
        assertEquals(9, elf.getHealth());
    }

    @Test
    public void unitGoneBeforeTheEndEndsTheAttackWithoutDamage()
    {
        Icons orc = new Icons("Orc", 5);
        Battle battle = new Battle(new Icons[] { orc });
        Effect attack = new UnitAttackEffect(battle, (byte) 0, 3);
        attack.draw(g);
        attack.draw(g);
        assertFalse(attack.isFinished());
        // Removing the unit ends the attack on its next frame.
        Battle.removeUnit(battle, (byte) 0);
        attack.draw(g);
        assertTrue(attack.isFinished());
        // back in its slot, the unit is not hit by the ended attack
        Battle.setUnit(battle, (byte) 0, orc);
        for (int i = 0; i < 16; i++)
        {
            attack.draw(g);
        }
        assertEquals(5, orc.getHealth());
    }

    /** Packet 52: the canvas plays the strip's frames once, then the finished effect is dropped. */
    @Test
    public void animationPacketPlaysItsStripOnce() throws Exception
    {
        // A battle with no units is enough to play an animation.
        Phone.send(50, Phone.bytes().b(0).get());
        final Battle battle = Phone.waitForScreen(Battle.class);
        Phone.send(52, Phone.bytes().u("strip.png").s(0).s(10).s(60).get());
        // Waiting for the effect to appear first keeps firstElement from throwing on an empty
        // vector.
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return !battle.effects.isEmpty(); } });
        Effect animation = (Effect) battle.effects.firstElement();
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return battle.effects.isEmpty(); } });
        assertTrue(animation.isFinished());
    }
}
