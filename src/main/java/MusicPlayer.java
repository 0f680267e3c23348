import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer {

    public Player player;

    public void stop() throws Exception {
        player.stop();
    }

    public void load(String fileName) {

        try {
            // The player loops forever once started. A failed load leaves player as it was; the
            // player it replaces is closed.
            Player old = player;
            player = Manager.createPlayer(GameCanvas.instance.getClass().getResourceAsStream(fileName), "audio/midi");
            if (old != null) {
                old.close();
            }

            player.setLoopCount(-1);
            return;
        } catch (Exception e) {
        }


    }

    /**
     * When musicOn is set, it swaps to track fileName and starts it. Otherwise it stops and
     * releases the player. Any failure, including a null player, is ignored.
     */
    public void toggle(String fileName) {
        try {
            if (GameCanvas.instance.musicOn) {

                try {
                    Player old = player;
                    if (player != null) {
                        player.stop();
                    }
                    player = Manager.createPlayer(GameCanvas.instance.getClass().getResourceAsStream(fileName), "audio/midi");
                    player.setLoopCount(-1);
                    // the new player replaces the old one, which is closed
                    if (old != null) {
                        old.close();
                    }
                } catch (Exception ex) {
                }
                // Runs even if creating the player failed, using whatever player remains.
                player.start();
                GameCanvas.instance.musicPlaying = true;
                System.gc();
            } else {
                player.stop();
                player.close();
                player = null;
                GameCanvas.instance.musicPlaying = false;
                System.gc();

            }

        } catch (Exception e) {
        }

    }
}
