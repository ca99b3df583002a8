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

/** A sound played as the game's mixer plays it, through the short names. */
@RunWith(MidletTestRunner.class)
public class TonePlayerTest {

    @Test
    public void aSoundLoopsItsCountThenStopsAndIsReleased() {
        ResourceHelper.setContext(RuntimeEnvironment.getApplication());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        javax.microedition.c.e player = javax.microedition.c.c.a(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), "audio/midi");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(),
                RuntimeEnvironment.getApplication().getCacheDir().list()[0]);
        assertEquals(3, file.length());

        player.b();
        player.c();
        assertEquals(Player.PREFETCHED, player.i());
        player.a(2);
        player.d();
        assertEquals(Player.STARTED, player.i());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(Player.STARTED, player.i());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Player.PREFETCHED, player.i());

        player.e();
        player.f();
        assertEquals(Player.REALIZED, player.i());
        player.g();
        assertFalse(file.exists());
        assertTrue(player.i() < Player.UNREALIZED);
    }
}
