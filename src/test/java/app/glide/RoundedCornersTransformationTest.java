/*
 * Checks that RoundedCornersTransformation(10), run on a 120x60 all-white bitmap with a Glide pool
 * that keeps nothing, returns a 40x40 bitmap whose centre and edge midpoints stay white and whose
 * four corner pixels come out fully transparent.
 */
package app.glide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundedCornersTransformationTest {
    @Test
    public void cropsToTheTargetAndRoundsTheCorners() {
        Bitmap source = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.WHITE);

        Bitmap out = new RoundedCornersTransformation(10)
                .transform(new BitmapPoolAdapter(), source, 40, 40);

        assertEquals(40, out.getWidth());
        assertEquals(40, out.getHeight());
        assertEquals(Color.WHITE, out.getPixel(20, 20));
        // Edge midpoints lie between two rounded corners, so they must stay opaque; only pixels
        // outside the corner arcs are cleared.
        assertEquals(Color.WHITE, out.getPixel(20, 0));
        assertEquals(Color.WHITE, out.getPixel(0, 20));
        for (int[] corner : new int[][]{{0, 0}, {39, 0}, {0, 39}, {39, 39}}) {
            assertNotEquals(Color.WHITE, out.getPixel(corner[0], corner[1]));
            assertEquals(Color.TRANSPARENT, out.getPixel(corner[0], corner[1]));
        }
    }
}
