package com.solsatra.android.ANMP.GloftDT2A.S240x320;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import com.solsatra.android.ANMP.GloftDT2A.Start;
import com.solsatra.android.wrapper.MidletTestRunner;
import com.solsatra.android.wrapper.ResourceHelper;

/** Loads each kind of game data file through the engine's own readers. */
@RunWith(MidletTestRunner.class)
public class GameDataTest {

    @Before
    public void setUp() {
        ResourceHelper.setContext(RuntimeEnvironment.getApplication());
        Start.currentSize = "240x320";
    }

    @Test
    public void packEntryIsAStoredSound() {
        GameEngine.openArchive("/0");
        byte[] sound = GameEngine.decompressChunk(32);
        GameEngine.releaseSource();
        assertEquals("RIFF", new String(sound, 0, 4));
        assertEquals("WAVE", new String(sound, 8, 4));
        assertEquals(0, GameEngine.compressionFlag);
    }

    @Test
    public void soundTypesLoadedBetweenEntriesKeepThePackPosition() throws Exception {
        // the sound bank's load reads the content types ("/types") while the pack is open
        Field types = GameEngine.class.getDeclaredField("stringBytes");
        types.setAccessible(true);
        types.set(null, null);
        GameEngine.openArchive("/0");
        GameEngine.decompressChunk(0);
        GameEngine.loadStringTable("/types");
        byte[] sound = GameEngine.decompressChunk(32);
        GameEngine.releaseSource();
        assertEquals("RIFF", new String(sound, 0, 4));
    }

    @Test
    public void lzmaEntryUnpacksToASpriteWithItsFrames() throws Exception {
        // the entry's flag byte in the file marks it as LZMA (127 or more): u16 file count,
        // u16 chunk count, u16 first id, then the files' absolute u32 offsets
        InputStream in = ResourceHelper.openAsset("/145");
        byte[] head = new byte[6 + 4];
        assertEquals(head.length, in.read(head));
        int offset = head[6] & 0xff | (head[7] & 0xff) << 8 | (head[8] & 0xff) << 16;
        in.skip(offset - head.length);
        assertTrue(in.read() >= 127);
        in.close();

        GameEngine.openArchive("/145");
        BitmapFont2 sprite = new BitmapFont2();
        sprite.loadFromBytes(GameEngine.decompressChunk(0), 0);
        GameEngine.releaseSource();
        assertEquals(200, sprite.getFrameCount());
        assertEquals(28, sprite.getFrameRectWidth(154));
        assertEquals(2, sprite.getAnimFrameCount(9));
        assertEquals(8, sprite.paletteCount);

    }

    @Test
    public void languagePackEntriesSayWhichEntryTheyAre() {
        GameEngine.loadChunk("/DE", 0);
        assertEquals("DE 12", GameEngine.getCachedString(12));
        assertEquals("DE 390", GameEngine.getCachedString(390));
    }

    @Test
    public void bestScoresShowTheirAgeInTheLanguagesTemplate() throws Exception {
        // the bonus game's best scores read "<template with the count in place of its #>"
        GameEngine.loadChunk("/EN", 0);
        Method timeAgo = GameScreen.class.getDeclaredMethod("timeAgo", Date.class);
        timeAgo.setAccessible(true);
        long day = 24 * 60 * 60 * 1000L;
        assertEquals("EN 377 2", timeAgo.invoke(null, new Date(System.currentTimeMillis() - 2 * day - 60000)));
        assertEquals("EN 378 3", timeAgo.invoke(null, new Date(System.currentTimeMillis() - 22 * day)));
    }

    @Test
    public void levelPackHoldsItsRulesAndAFullBoard() {
        // the level loader's reads: records (entry 0), 64 cells (entry 1), 64 arrows (entry 2)
        GameEngine.openArchive("/125");
        byte[] records = GameEngine.decompressChunk(0);
        byte[] cells = GameEngine.decompressChunk(1);
        byte[] arrows = GameEngine.decompressChunk(2);
        GameEngine.releaseSource();
        // the mode, the target score, the time limit and chooseTile's spawn weights, in that order
        int next = 0;
        for (int type : new int[] {2, 3, 4, 7}) {
            assertEquals(type, GameEngine.readShortAt(records, next));
            next += 8 + (GameEngine.readShortAt(records, next + 8) + 1 << 1);
        }
        assertEquals(records.length, next);
        assertEquals(64 * 2, cells.length);
        assertEquals(64 * 2, arrows.length);
        for (int i = 0; i < 64; i++) {
            int kind = GameEngine.readShortAt(cells, i << 1);
            assertTrue(kind >= 0 && kind < 6);
            assertEquals(-1, GameEngine.readShortAt(arrows, i << 1));
        }
    }
}
