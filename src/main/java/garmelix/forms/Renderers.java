/*
 * Creates eight Font instances once, when the class is loaded, and points every named role at one
 * of them, so the roles share objects instead of holding their own.
 */
package garmelix.forms;

import garmelix.text.Font;

/**
 * The fonts: FONT_0 to FONT_7 are the colours that "\f" and a digit switch to in a TextPanel, and
 * each named font is one of them.
 */
public final class Renderers
{
    public static final Font FONT_0 = new Font(0x808080);
    public static final Font FONT_1 = new Font(0xFFFFFF);
    public static final Font FONT_2 = new Font(0xFF4040);
    public static final Font FONT_3 = new Font(0x6080FF);
    public static final Font FONT_4 = new Font(0xFFE040);
    public static final Font FONT_5 = new Font(0xFF9020);
    public static final Font FONT_6 = new Font(0x40E0E0);
    public static final Font FONT_7 = new Font(0x40FF40);

    /**
     * Because the roles are aliases, font, bodyFont, labelFont, defaultFont, listStyle and
     * valueFont are the very same object as FONT_1, and an identity comparison cannot tell them
     * apart; disabledFont is FONT_0.
     */
    public static final Font font = FONT_1;
    public static final Font disabledFont = FONT_0;
    public static final Font bodyFont = FONT_1;
    public static final Font labelFont = FONT_1;
    public static final Font defaultFont = FONT_1;
    public static final Font listStyle = FONT_1;
    public static final Font valueFont = FONT_1;
    /** Titles in the chat lists; the chat finds them by this font, so it differs from valueFont. */
    public static final Font textFont = FONT_6;

    /** The caption of the last OptionScreen made. */
    public static String currentTitle;
}
