/*
 * Acts as the MIDlet entry point: the constructor records the static instance and builds the
 * GameCanvas, and the platform then calls startApp, pauseApp and destroyApp. pauseApp notes when
 * the pause began and sets screenId 15. On resume, startApp reads screenId 15 to shift the arena
 * clock and choose screen 2 or 1 instead of loading profiles and starting the canvas. destroyApp
 * saves profiles before it stops the canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public static Main instance;

    public static boolean initialized = false;

    public GameCanvas canvas;

    public Main() {
        Main.instance = this;
        canvas = new GameCanvas();
    }

    public void startApp() {
        canvas.frameStartTime = canvas.now = System.currentTimeMillis(); //Time keeper

        if (GameCanvas.instance.screenId != 15) { // If not paused
            Mission.loadProfiles(); // mission data load
            GameCanvas.instance.screenId = 8;
            GameCanvas.instance.screenId = 7;

            canvas.start();
        } else {
            if (GameCanvas.map != null) {
                // shift the arena clock by the time spent paused
                GameCanvas.map.startTime += canvas.frameStartTime - canvas.pauseStart;
                GameCanvas.instance.screenId = 2;
                GameCanvas.map.redrawFlags = 15;
            }
            if (GameCanvas.menuScreen != null) {
                GameCanvas.instance.screenId = 1;
            }
        }

        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
        // frameStartTime holds the last frame's time; on resume startApp moves map.startTime on by
        // frameStartTime minus this value.
        canvas.pauseStart = canvas.frameStartTime;

        if (GameCanvas.map != null) { //Arena
            GameCanvas.instance.screenId = 15;
            canvas.subState = 4;
        }
        // If both map and menuScreen are set, this block runs last, so subState ends as 3.
        if (GameCanvas.menuScreen != null) { //Menu
            GameCanvas.instance.screenId = 15;
            canvas.subState = 3;
        }
        canvas.resetKeys();
    }

    public void destroyApp(boolean unconditional) {
        Mission.saveProfiles(); //Saves profiles

        canvas.stop(); //Stops canvas
        Display.getDisplay(this).setCurrent(null);
    }
}
