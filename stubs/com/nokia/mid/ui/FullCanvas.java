/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves.
 * On a Nokia phone the firmware provides this class; here it only switches the
 * MIDP 2.0 canvas to full-screen mode, which is all that the game relies on.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
