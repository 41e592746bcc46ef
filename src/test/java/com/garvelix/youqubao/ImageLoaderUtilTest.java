/*
 * Runs the three Glide transformations on a 30x20 and a 20x20 picture. It checks that none of them
 * recycles the bitmap it is given and that each output has the width the test expects. Native
 * graphics mode gives the bitmaps real pixel storage to draw into.
 */
package com.garvelix.youqubao;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.garvelix.youqubao.utils.ImageLoaderUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The picture transformations: Glide's picture, square or not, stays whole. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderUtilTest extends AppTestBase {
    @Test
    public void transformationsLeaveTheGivenPictureToGlide() {
        Context context = RuntimeEnvironment.getApplication();
        // Each size gets three fresh input bitmaps, one per transformation, so no transformation
        // sees another's input.
        for (int[] size : new int[][]{{30, 20}, {20, 20}}) {
            Bitmap[] given = new Bitmap[3];
            Bitmap[] made = new Bitmap[3];
            for (int i = 0; i < 3; i++) {
                // As decoded: immutable, so a crop of the whole picture is the picture itself.
                given[i] = Bitmap.createBitmap(new int[size[0] * size[1]], size[0], size[1], Bitmap.Config.ARGB_8888);
            }
            // Each call gets its own new BitmapPoolAdapter, so no pool state carries from one
            // transformation to the next.
            made[0] = new ImageLoaderUtil.CircularTransformation(context).transform(new BitmapPoolAdapter(), given[0], 100, 100);
            made[1] = new ImageLoaderUtil.RoundRectangleTransformation(context).transform(new BitmapPoolAdapter(), given[1], 100, 100);
            made[2] = new ImageLoaderUtil.RoundSquareTransformation(context).transform(new BitmapPoolAdapter(), given[2], 100, 100);
            for (int i = 0; i < 3; i++) {
                assertFalse(size[0] + "x" + size[1] + " #" + i, given[i].isRecycled());
                // For both sizes the circular and round-square outputs are 20 wide, the shorter
                // side. The rounded rectangle keeps the given width, 30 or 20.
                assertEquals(i == 1 ? size[0] : 20, made[i].getWidth());
            }
        }
    }
}
