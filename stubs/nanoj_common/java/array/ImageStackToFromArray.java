// Stand-in for the nanoj_common library's ImageStackToFromArray, which no registry serves.
// Written from its callers in syvelin; only the members they call.
package nanoj_common.java.array;

import ij.ImageStack;
import ij.process.FloatProcessor;

/**
 * Converts between image stacks and frame-major float arrays: pixel (x, y) of slice t (0-based)
 * sits at x + y * width + t * width * height.
 */
public class ImageStackToFromArray {

    public static float[] ImageStackToFloatArray(ImageStack ims) {
        return ImageStackToFloatArray(ims, 0, ims.getWidth() - 1, 0, ims.getHeight() - 1, 1, ims.getSize());
    }

    /** The sub-block x/yStart..x/yEnd of slices tStart..tEnd; ends inclusive, slices 1-based. */
    public static float[] ImageStackToFloatArray(ImageStack ims, int xStart, int xEnd, int yStart, int yEnd, int tStart, int tEnd) {
        int width = xEnd - xStart + 1;
        int height = yEnd - yStart + 1;
        float[] array = new float[width * height * (tEnd - tStart + 1)];
        int i = 0;
        for (int t = tStart; t <= tEnd; t++) {
            FloatProcessor fp = ims.getProcessor(t).convertToFloatProcessor();
            for (int y = yStart; y <= yEnd; y++) {
                for (int x = xStart; x <= xEnd; x++) {
                    array[i++] = fp.getf(x, y);
                }
            }
        }
        return array;
    }

    /** One float slice for every width * height values. */
    public static ImageStack ImageStackFromFloatArray(float[] array, int width, int height) {
        ImageStack ims = new ImageStack(width, height);
        int widthHeight = width * height;
        for (int start = 0; start < array.length; start += widthHeight) {
            float[] pixels = new float[widthHeight];
            System.arraycopy(array, start, pixels, 0, widthHeight);
            ims.addSlice(new FloatProcessor(width, height, pixels));
        }
        return ims;
    }
}
