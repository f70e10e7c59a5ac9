package nk2;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class nk2Main extends MIDlet {

    public static final String appTitle = "Ninjna Kid 2";
    public static final int screenWidth = 128;
    public static final int screenHeight = 128;
    public static final String resourcePath = "/nk2/res/";
    public GameCanvas canvas;

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
    }

    public void pauseApp() { }

    /**
     * Runs on first start and again after every resume from pause, so each resume builds a fresh
     * GameCanvas.
     */
    public void startApp() {
        startGame();
    }

    public void startGame() {
        // The tests find the game through this public field by reflection, so it is set before the
        // screen is shown.
        canvas = new GameCanvas (this);
        setScreen(canvas);
    }

    public void quitGame(){
        // Cleared so the field reads null once the game has quit; the exit test checks for exactly
        // that.
        canvas = null;
        System.gc();

        // notifyDestroyed does not call destroyApp itself, so the screen is cleared here first.
        destroyApp(false);
        notifyDestroyed();
    }
    public void setScreen(Displayable d) { //Cambio de la pantalla
        Display.getDisplay(this).setCurrent(d);
    }
}
