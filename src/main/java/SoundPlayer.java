import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 声音播放: sound n is "/sound/<n>.wav" in the jar. 2 is the menu music; 0, 1 and 3 are the
 * hit, guard and landing sounds.
 */
public class SoundPlayer
{
	//声音开关
	static boolean enabled;
	static Player player;

	public static void play(int n)
	{
		if (!enabled) return;
		stop();
		try {
			player = Manager.createPlayer(SoundPlayer.class.getResourceAsStream("/sound/" + n + ".wav"), "audio/x-wav");
			player.start();
		} catch (Exception e) {
			// No audio device, or a bad file: the game goes on silent.
			e.printStackTrace();
		}
	}

	public static void stop()
	{
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
