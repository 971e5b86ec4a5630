/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves. It holds only the
 * member the game calls: getDirectGraphics hands back a DirectGraphics for a Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics( Graphics g ) {
        return new DirectGraphics( ) { };
    }
}
