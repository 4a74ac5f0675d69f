import javax.microedition.media.Player;

// Holds the MMAPI player of the music RouteGame plays.
public final class SoundPlayer {
    public Player player;

    public void setLoopCount(int count) {
        player.setLoopCount(count);
    }
}
