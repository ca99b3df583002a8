package javax.microedition.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import com.solsatra.android.wrapper.MidletTestRunner;
import javax.microedition.androidwrapper.Graphics;
import javax.microedition.androidwrapper.Image;

import org.junit.Test;
import org.junit.runner.RunWith;


/** Sprites, tiled layers and the layer manager as a game uses them. */
@RunWith(MidletTestRunner.class)
public class LayersTest {

    /** A Graphics that notes each region drawn: the image and where it lands on the canvas. */
    static class DrawLog extends Graphics {
        final List<Object[]> regions = new ArrayList<Object[]>();

        DrawLog() {
            super(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        }

        @Override
        public void drawRegion(Image image, int xSrc, int ySrc, int w, int h, int transform, int x, int y, int anchor) {
            regions.add(new Object[] { image, xSrc, ySrc, x + getTranslateX(), y + getTranslateY(), transform });
        }
    }

    @Test
    public void spriteMovingOverTiledLayerCollidesOnlyWithFilledCells() {
        // 4x1 cells of 8x8; only cell 2 holds a tile
        TiledLayer ground = new TiledLayer(4, 1, Image.createImage(16, 8), 8, 8);
        ground.setCell(2, 0, 1);
        Sprite hero = new Sprite(Image.createImage(6, 6));
        hero.setPosition(-6, 1);

        List<Integer> hits = new ArrayList<Integer>();
        for (int x = -6; x <= 34; x++) {
            hero.setPosition(x, 1);
            if (hero.collidesWith(ground, false)) hits.add(x);
        }
        // the sprite's 6 pixels overlap cell 2 (x 16..23) from x = 11 to x = 23
        assertEquals(11, (int) hits.get(0));
        assertEquals(23, (int) hits.get(hits.size() - 1));
        assertEquals(13, hits.size());

        // an animated tile counts as filled while it shows a tile
        int animated = ground.createAnimatedTile(0);
        ground.setCell(0, 0, animated);
        hero.setPosition(0, 0);
        assertFalse(hero.collidesWith(ground, false));
        ground.setAnimatedTile(animated, 2);
        assertTrue(hero.collidesWith(ground, false));
    }

    @Test
    public void pixelLevelCollisionNeedsOpaquePixelsOnBothSides() {
        int[] leftHalf = new int[16];
        for (int i = 0; i < 16; i++) leftHalf[i] = i % 4 < 2 ? 0xff00ff00 : 0;
        int[] solid = new int[16];
        java.util.Arrays.fill(solid, 0xffff0000);
        Sprite ghost = new Sprite(Image.createRGBImage(leftHalf, 4, 4, true));
        Sprite wall = new Sprite(Image.createRGBImage(solid, 4, 4, true));

        // the rectangles touch on ghost's column 3, which is clear
        wall.setPosition(3, 0);
        assertTrue(ghost.collidesWith(wall, false));
        assertFalse(ghost.collidesWith(wall, true));
        // mirrored, the opaque half is on the right
        ghost.setTransform(Sprite.TRANSFORM_MIRROR);
        ghost.setPosition(0, 0);
        assertTrue(ghost.collidesWith(wall, true));

        TiledLayer floor = new TiledLayer(2, 1, Image.createRGBImage(leftHalf, 4, 4, true), 4, 4);
        floor.setCell(1, 0, 1); // cell at x 4..7, opaque at x 4..5
        ghost.setTransform(Sprite.TRANSFORM_NONE);
        ghost.setPosition(2, 0); // opaque at x 2..3
        assertTrue(ghost.collidesWith(floor, false));
        assertFalse(ghost.collidesWith(floor, true));
        ghost.setPosition(3, 0);
        assertTrue(ghost.collidesWith(floor, true));
    }

    @Test
    public void spriteFramesSequenceAndTransform() {
        Image strip = Image.createImage(30, 20); // 3x2 frames of 10x10
        Sprite sprite = new Sprite(strip, 10, 10);
        assertEquals(6, sprite.getFrameCount());
        sprite.setFrameSequence(new int[] { 4, 5 });
        sprite.nextFrame();
        DrawLog g = new DrawLog();
        sprite.paint(g);
        // frame 5 is column 2 of row 1
        assertEquals(20, g.regions.get(0)[1]);
        assertEquals(10, g.regions.get(0)[2]);
        sprite.nextFrame();
        assertEquals(0, sprite.getFrame());

        // a 10x4 sprite turned a quarter about its reference pixel (2, 2) becomes 4x10 and keeps
        // the reference pixel on screen
        Sprite bar = new Sprite(Image.createImage(10, 4));
        bar.defineReferencePixel(2, 2);
        bar.setRefPixelPosition(50, 50);
        bar.setTransform(Sprite.TRANSFORM_ROT90);
        assertEquals(4, bar.getWidth());
        assertEquals(10, bar.getHeight());
        assertEquals(50, bar.getRefPixelX());
        assertEquals(50, bar.getRefPixelY());
    }

    @Test
    public void layerManagerPaintsBackToFrontThroughItsViewWindow() {
        Image front = Image.createImage(4, 4), back = Image.createImage(4, 4);
        Sprite top = new Sprite(front);
        top.setPosition(30, 40);
        Sprite bottom = new Sprite(back);
        bottom.setPosition(10, 20);
        Sprite hidden = new Sprite(Image.createImage(4, 4));
        hidden.setVisible(false);

        LayerManager manager = new LayerManager();
        manager.append(top);
        manager.append(hidden);
        manager.append(bottom);
        manager.setViewWindow(5, 10, 50, 50);
        DrawLog g = new DrawLog();
        manager.paint(g, 2, 3);

        // index 0 is nearest the viewer, so it is painted last; the invisible layer not at all
        assertEquals(2, g.regions.size());
        assertEquals(back, g.regions.get(0)[0]);
        assertEquals(front, g.regions.get(1)[0]);
        // the view window's corner (5, 10) lands at (2, 3)
        assertEquals(10 - 5 + 2, g.regions.get(0)[3]);
        assertEquals(20 - 10 + 3, g.regions.get(0)[4]);
        assertEquals(0, g.getTranslateX());
    }

    @Test
    public void aHiddenLayerPaintedDirectlyDrawsNothing() {
        TiledLayer tiles = new TiledLayer(1, 1, Image.createImage(8, 8), 8, 8);
        tiles.setCell(0, 0, 1);
        tiles.setVisible(false);
        Sprite sprite = new Sprite(Image.createImage(4, 4));
        sprite.setVisible(false);
        DrawLog g = new DrawLog();
        tiles.paint(g);
        sprite.paint(g);
        assertEquals(0, g.regions.size());
    }
}
