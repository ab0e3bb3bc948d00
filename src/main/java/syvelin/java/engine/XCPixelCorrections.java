package syvelin.java.engine;

import ij.Prefs;

/**
 * Reweights a cross-cumulant image by the "NJ.QS.reweightMethod" setting of MethodDialog_.
 * Pixel (x, y) belongs to the sub-pixel group (x mod order, y mod order). A virtual pixel made of
 * order pixels drawn from A, B, C and D, with its centroid at (u, v) = (i/order, j/order) of a
 * pixel, carries the distance factor exp(-order * (u(1-u) + v(1-v)) / (2 sigma^2)), which shows as
 * a grid pattern over the image.
 */
public class XCPixelCorrections {

    float sigma;

    /**
     * "Known PSF" divides each group by its factor for the given sigma. "Mean Corrections" scales
     * each group so that its mean equals the mean of the whole image. "Minimization" finds the
     * sigma whose factors make the groups most alike and corrects as "Known PSF" does with it.
     */
    public float[] correctPixels(float[] data, int width, int height, int order, float sigma) {
        this.sigma = sigma;
        // Order 1 has a single group.
        if (order < 2) {
            // Returns data itself, not a copy; sigma is still recorded.
            return data;
        }
        // An unset key means Minimization; any value other than the two named below corrects as
        // Known PSF does.
        String method = Prefs.get("NJ.QS.reweightMethod", "Minimization");

        int nGroups = order * order;
        float[] groupMeans = new float[nGroups];
        int[] groupCounts = new int[nGroups];
        float imageMean = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                groupMeans[x % order + (y % order) * order] += data[x + y * width];
                groupCounts[x % order + (y % order) * order]++;
                imageMean += data[x + y * width] / (width * height);
            }
        }
        for (int g = 0; g < nGroups; g++) {
            // A group stays empty, with a NaN mean, only when width or height is below order.
            groupMeans[g] /= groupCounts[g];
        }

        float[] scale = new float[nGroups];
        if (method.equals("Mean Corrections")) {
            for (int g = 0; g < nGroups; g++) {
                scale[g] = imageMean / groupMeans[g];
            }
        } else {
            if (method.equals("Minimization")) {
                // Stored so that getSigma reports the sigma found.
                this.sigma = minimiseGroupSpread(groupMeans, order, sigma);
            }
            for (int g = 0; g < nGroups; g++) {
                // Order 2, sigma 1: group (1, 1) has u = v = 0.5, factor exp(-0.5) ≈ 0.607 and
                // scale ≈ 1.65; group (0, 0) always keeps scale 1.
                scale[g] = 1f / distanceFactor(g % order, g / order, order, this.sigma);
            }
        }

        float[] dataOut = new float[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                dataOut[x + y * width] = data[x + y * width] * scale[x % order + (y % order) * order];
            }
        }
        return dataOut;
    }

    /** The sigma, in input pixels, that the last correction used or found. */
    public float getSigma() {
        return sigma;
    }

    private static float distanceFactor(int i, int j, int order, float sigma) {
        float u = (float) i / order;
        float v = (float) j / order;
        return (float) Math.exp(-order * (u * (1 - u) + v * (1 - v)) / (2 * sigma * sigma));
    }

    /**
     * Tries sigmas from a quarter of the guess to four times it, in steps of about 1.4%, and keeps
     * the one with the least relative spread (standard deviation over mean) of group mean over
     * factor.
     */
    private static float minimiseGroupSpread(float[] groupMeans, int order, float sigmaGuess) {
        float bestSigma = sigmaGuess;
        double bestSpread = Double.MAX_VALUE;
        int nGroups = groupMeans.length;
        for (int step = -100; step <= 100; step++) {
            // 201 sigmas, step 0 being the guess itself; each step multiplies by 4^0.01 ≈ 1.014.
            float sigma = sigmaGuess * (float) Math.pow(4, step / 100.0);
            double sum = 0, sumSquares = 0;
            for (int g = 0; g < nGroups; g++) {
                double corrected = groupMeans[g] / distanceFactor(g % order, g / order, order, sigma);
                sum += corrected;
                sumSquares += corrected * corrected;
            }
            double mean = sum / nGroups;
            // Dividing by the mean makes the spread ignore a common scale; max(..., 0) keeps
            // rounding from taking the root of a negative.
            double spread = Math.sqrt(Math.max(sumSquares / nGroups - mean * mean, 0)) / mean;
            // Strict < keeps the smaller sigma on a tie.
            if (spread < bestSpread) {
                bestSpread = spread;
                bestSigma = sigma;
            }
        }
        return bestSigma;
    }
}
