/*
 * Shared text fonts, the palette indexed by text color number, and the two soft-key labels.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Fonts and colors of the text; colors[n] is the color of text style color n.
 */
public final class Style {

    public static Font     fontNormal     = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
    public static Font     fontLarge      = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE );
    public static Font     fontSmall      = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    public static Font     fontBanner     = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE );
    /**
     * Taken from fontNormal once, at class initialisation, so it does not follow a later change of
     * fontNormal.
     */
    public static int      lineHeight     = fontNormal.getHeight( );
    /**
     * Plain 0xRRGGBB values with no alpha; index 0 is white.
     */
    public static int[]    colors         = {0xffffff, 0xff0000, 0x00ff00, 0xffff00, 0x00ffff};
    public static String[] softKeyLabels  = {"\u786e\u5b9a", "\u8fd4\u56de"};
}
