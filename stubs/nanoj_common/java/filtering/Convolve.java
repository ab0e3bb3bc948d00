// Stand-in for the nanoj_common library's Convolve, which no registry serves.
// Written from its callers in syvelin; only the members they call.
package nanoj_common.java.filtering;

import ij.plugin.filter.Convolver;
import ij.process.FloatProcessor;

public class Convolve {

    /** Convolves every frame of a frame-major array with the kernel; the input stays as it is. */
    public float[] convolve2DStack(float[] data, int width, int height, FloatProcessor kernel) {
        Convolver convolver = new Convolver();
        convolver.setNormalize(false);
        float[] kernelPixels = (float[]) kernel.getPixels();
        int widthHeight = width * height;
        float[] dataOut = new float[data.length];
        for (int start = 0; start < data.length; start += widthHeight) {
            float[] frame = new float[widthHeight];
            System.arraycopy(data, start, frame, 0, widthHeight);
            FloatProcessor fp = new FloatProcessor(width, height, frame);
            convolver.convolve(fp, kernelPixels, kernel.getWidth(), kernel.getHeight());
            System.arraycopy(frame, 0, dataOut, start, widthHeight);
        }
        return dataOut;
    }
}
