package javax.microedition.androidwrapper;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.solsatra.android.wrapper.MidletTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MidletTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class GraphicsTest {

    /** A canvas that counts its saves as a device does and keeps the counts it is restored to. */
    static class RestoreRecordingCanvas extends Canvas {
        final List<Integer> restores = new ArrayList<Integer>();
        int saveCount = 1;

        RestoreRecordingCanvas(Bitmap bitmap) {
            super(bitmap);
        }

        @Override
        public int save() {
            super.save();
            return saveCount++;
        }

        @Override
        public void restoreToCount(int count) {
            restores.add(count);
            saveCount = count;
        }
    }

    @Test
    public void aClipOnAnImageLeavesTheScreensCanvasAlone() {
        RestoreRecordingCanvas screen = new RestoreRecordingCanvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));
        // the screen's canvas comes two states deep, as inside a view hierarchy
        screen.save();
        screen.save();
        Graphics g = new Graphics(screen);

        // a clip on an off-screen image, then two clips on the screen
        Image.createImage(8, 8).getGraphics().setClip(0, 0, 4, 4);
        g.setClip(0, 0, 10, 10);
        g.setClip(0, 0, 20, 20);

        // the screen goes back to the state of its own first clip only
        assertEquals("[3]", screen.restores.toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aClipSetAfterATranslationKeepsTheTranslation() {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        Graphics g = new Graphics(new Canvas(bitmap));
        g.setClip(0, 0, 20, 20);
        g.translate(10, 10);
        g.setClip(0, 0, 5, 5);
        g.setColor(0xff0000);
        g.fillRect(0, 0, 5, 5);

        assertEquals(0xffff0000, bitmap.getPixel(12, 12));
        assertEquals(0, bitmap.getPixel(2, 2));
    }
}
