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
import garmelix.TileMap;
import garmelix.chat.BaseScreen;
import garmelix.game.units.Icons;

/**
 * Job 10: the server starts a battle with its units, its start command asks and sends the start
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
        g = Image.createImage(240, 320).getGraphics();
    }

    @Test
    public void battleOpensStartsRunsAnAttackToItsEndAndEnds() throws Exception
    {
        BaseScreen map = Phone.screen();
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
        assertEquals(0, start.sub);

        // a fatal and a mild attack, played by the canvas until both are dropped
        final Icons elf = battle.getUnit((byte) 1);
        Phone.send(51, Phone.bytes().b(0).i(7).get());
        Phone.send(51, Phone.bytes().b(1).i(4).get());
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return elf.getAttackFrame() >= 0 || elf.getHealth() < 9; } });
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return battle.effects.isEmpty(); } });
        assertNull(battle.getUnit((byte) 0));
        assertSame(elf, battle.getUnit((byte) 1));
        assertEquals(5, elf.getHealth());
        assertEquals(-1, elf.getAttackFrame());

        Phone.send(53, new byte[0]);
        Phone.waitFor(new Phone.Condition() { public boolean holds() { return !(Phone.screen() instanceof Battle); } });
        assertSame(map, Phone.screen());
    }

    /** An attack shows its damage for 16 frames, then applies it; a unit at 0 health goes. */
    @Test
    public void attackAppliesDamageAfterSixteenFramesNegativeDamageCountsAsZero()
    {
        Icons orc = new Icons("Orc", 7);
        Icons elf = new Icons("Elf", 9);
        Battle battle = new Battle(new Icons[] { orc, elf });
        Effect fatal = new UnitAttackEffect(battle, (byte) 0, 7);
        Effect negative = new UnitAttackEffect(battle, (byte) 1, -3);
        for (int i = 0; i < 15; i++)
        {
            battle.paint(g);
        }
        assertEquals(7, orc.getHealth());
        assertEquals(7, orc.getDamage());
        assertEquals(0, elf.getDamage());
        assertEquals(2, battle.effects.size());
        battle.paint(g);
        assertTrue(fatal.isFinished());
        assertTrue(negative.isFinished());
        assertTrue(battle.effects.isEmpty());
        assertEquals(0, orc.getHealth());
        assertNull(battle.getUnit((byte) 0));
        assertEquals(9, elf.getHealth());
        assertSame(elf, battle.getUnit((byte) 1));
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

    /** strip.png is 110 px wide: four 25 px frames, the 10 px left over are never a frame. */
    @Test
    public void stripOf110PixelsPlaysFourFramesOnce()
    {
        Image strip = TileMap.getImage(TileMap.loadImage("strip.png"));
        assertEquals(110, strip.getWidth());
        Battle battle = new Battle(new Icons[0]);
        Effect animation = new StripAnimation(battle, strip, (short) 0, (short) 10, (short) 60);
        assertSame(animation, battle.effects.lastElement());
        for (int i = 0; i < 3; i++)
        {
            animation.draw(g);
            assertFalse(animation.isFinished());
        }
        animation.draw(g);
        assertTrue(animation.isFinished());
        battle.paint(g);
        assertTrue(battle.effects.isEmpty());
    }
}
