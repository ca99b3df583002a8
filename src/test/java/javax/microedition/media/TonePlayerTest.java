package javax.microedition.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solsatra.android.wrapper.MidletTestRunner;
import com.solsatra.android.wrapper.ResourceHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;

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
}
