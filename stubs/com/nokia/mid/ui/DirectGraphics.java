/*
 * Stand-in for the Nokia UI API's DirectGraphics. The game keeps one but calls none of its
 * members, so the interface is empty.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
}
