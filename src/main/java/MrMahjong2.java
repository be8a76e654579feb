import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// the MIDlet: starts the one canvas and its game loop
public final class MrMahjong2 extends MIDlet {

    private TCanvas canvas;

    protected void startApp() {
        // MIDP calls startApp again after each resume, so the canvas and its loop thread are made
        // only on the first call.
        if (canvas == null) {
            canvas = new TCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    // the canvas stops and resumes the clock and music itself (hideNotify, showNotify)
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
