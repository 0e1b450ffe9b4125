package QuavoZa;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

import SellaNia.cMIDlet;

public class LanguageTest {
    /**
     * The language picked in the launcher is the game's: its menu text comes from that language's
     * pack, and the level's text, whose language has no offset entry in the level library, is cut
     * at its terminators instead.
     */
    @Test
    public void launcherLanguageSelectsTheTexts() throws Exception {
        Pack.launch(1);
        Pack.play();
        assertEquals(1, cMIDlet.languageIndex);
        assertEquals(1, GameCanvas2.language);
        Method text = GameCanvas2.class.getDeclaredMethod("getString", int.class, int.class);
        text.setAccessible(true);
        assertEquals("Play FR", text.invoke(null, 0, 3));
        assertEquals("Placeholder text FR", text.invoke(null, 3, 1));
        assertEquals("", text.invoke(null, 3, 3));
    }
}
