// Stand-in for the nanoj_common library's ConvolutionKernels, which no registry serves.
// Written from its callers in syvelin; only the members they call.
package nanoj_common.java.filtering;

import ij.process.FloatProcessor;

public class ConvolutionKernels {

    /** A square Gaussian kernel of the given sigma, reaching 3 sigma from its centre, summing to 1. */
    public static FloatProcessor genGaussianKernel(float sigma) {
        int radius = Math.max(1, (int) Math.ceil(3 * sigma));
        int size = 2 * radius + 1;
        float[] kernel = new float[size * size];
        float sum = 0;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                float r2 = (x - radius) * (x - radius) + (y - radius) * (y - radius);
                kernel[x + y * size] = (float) Math.exp(-r2 / (2 * sigma * sigma));
                sum += kernel[x + y * size];
            }
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        return new FloatProcessor(size, size, kernel);
    }
}
