package javax.microedition.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.solsatra.android.wrapper.MidletTestRunner;
import com.solsatra.android.wrapper.ResourceHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;

import javax.microedition.media.control.LevelControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A sound played as the game's mixer plays it. */
@RunWith(MidletTestRunner.class)
public class TonePlayerTest {

    @Test
    public void aSoundLoopsItsCountThenStopsAndIsReleased() {
        ResourceHelper.setContext(RuntimeEnvironment.getApplication());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        Player player = Manager.createPlayer(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), "audio/midi");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(),
                RuntimeEnvironment.getApplication().getCacheDir().list()[0]);
        assertEquals(3, file.length());

        player.realize();
        player.prefetch();
        assertEquals(Player.PREFETCHED, player.getState());
        player.setLoopCount(2);
        player.start();
        assertEquals(Player.STARTED, player.getState());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(Player.STARTED, player.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Player.PREFETCHED, player.getState());

        player.stop();
        player.deallocate();
        assertEquals(Player.REALIZED, player.getState());
        player.close();
        assertFalse(file.exists());
        assertTrue(player.getState() < Player.UNREALIZED);
    }

    @Test
    public void theVolumeControlSetsAndMutesThePlaybackInPercent() {
        ResourceHelper.setContext(RuntimeEnvironment.getApplication());
        Player player = Manager.createPlayer(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), "audio/midi");
        LevelControl volume = (LevelControl) player.getControl("VolumeControl");
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
        // half of the 15 music steps is step 7, read back as 47 percent; restoring it later
        // returns to step 7
        assertEquals(47, volume.setLevel(50));
        int level = volume.getLevel();
        assertEquals(47, level);
        volume.setLevel(100);
        assertEquals(100, volume.getLevel());
        volume.setLevel(level);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // mute acts on the music stream, not on the microphone
        volume.setMute(true);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertTrue(volume.isMute());
        assertFalse(audio.isMicrophoneMute());
        volume.setMute(false);
        assertFalse(volume.isMute());
    }
}
