import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer {

    public Player player;

    public void stop() throws Exception {
        player.stop();
    }

    public void load(String fileName) {

        try {
            // The player loops forever once started. A failed load leaves player as it was.
            player = Manager.createPlayer(GameCanvas.instance.getClass().getResourceAsStream(fileName), "audio/midi");

            player.setLoopCount(-1);
            return;
        } catch (Exception e) {
        }


    }

    /**
     * When loaded is set, it swaps to track s and starts it. Otherwise it stops and releases the
     * player. Any failure, including a null player, is ignored.
     */
    public void toggle(String s) {
        try {
            if (GameCanvas.instance.loaded) {

                try {
                    if (player != null) {
                        player.stop();
                    }
                    player = Manager.createPlayer(GameCanvas.instance.getClass().getResourceAsStream(s), "audio/midi");
                    player.setLoopCount(-1);
                } catch (Exception w) {
                }
                // Runs even if creating the player failed, using whatever player remains.
                player.start();
                GameCanvas.instance.ready = true;
                System.gc();
            } else {
                player.stop();
                player = null;
                GameCanvas.instance.ready = false;
                System.gc();

            }

        } catch (Exception e) {
        }

    }
}
