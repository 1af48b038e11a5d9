import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and runs its loop on a thread of its own until the game asks
 * to quit.
 */
public class GameMidlet extends MIDlet implements Runnable {
    public static GameMidlet instance;
    private GameCanvas canvas;

    protected void startApp() {
        if (this.canvas == null) {
            instance = this;
            this.canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this).start();
        }
    }

    public void run() {
        if (this.canvas.runGameLoop()) {
            this.notifyDestroyed();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.requestQuit();
    }
}
