/*
 * Checks the pixel reweighting of XCPixelCorrections, both through full second-order
 * cross-cumulant analyses of a synthetic blinking stack and by calling correctPixels directly on a
 * flat image. analyseWith sets the method dialog options, with repetitions allowed, before each
 * analysis. groupSpread measures how far the four 2x2 sub-pixel groups of an output image differ.
 * The last test compares deconvolved results with and without smart blocking.
 */
package syvelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImageStack;
import ij.Prefs;

import org.junit.Test;

import syvelin.java.engine.XCPixelCorrections;
import syvelin.java.gui.MethodDialog_;

public class PixelCorrectionsTest extends PluginTestSupport {

    private static final float SIGMA = 1.1f;
    private static final String CROSS_2ND = "method=Cross-Cumulant order=2nd frames_per_time-point=%d %s";

    private static float[] analyseWith(ImageStack ims, String settings, String analysis) {
        runWithOptions(new MethodDialog_(), "allow_repetitions " + settings);
        return (float[]) analyse(ims, analysis).getProcessor().getPixels();
    }

    /** The relative spread of the means of the four 2x2 sub-pixel groups. */
    private static double groupSpread(float[] image, int width) {
        double[] means = new double[4];
        for (int p = 0; p < image.length; p++) {
            // Each pixel adds 4 / length to its group, which equals the group mean when the four
            // groups are the same size.
            means[p % width % 2 + 2 * (p / width % 2)] += image[p] * 4.0 / image.length;
        }
        double mean = (means[0] + means[1] + means[2] + means[3]) / 4, variance = 0;
        for (double groupMean : means) {
            variance += (groupMean - mean) * (groupMean - mean) / 4;
        }
        return Math.sqrt(variance) / mean;
    }

    @Test
    public void reweightingRemovesTheGridPattern() {
        ImageStack blinking = blinkingStack(40, 40, 100, 10, SIGMA);
        String analysis = String.format(CROSS_2ND, 0, "");
        // Output width: 40 input columns doubled by order 2, less 6.
        int width = 40 * 2 - 6;

        float[] known = analyseWith(blinking, "pixel_rewieghting_method=[Known PSF] microscope_psf_fwhm=" + SIGMA * 2.35482f, analysis);
        // Undoing the known correction shows the raw pattern: pixels between the emitters' pixels are dimmer.
        float[] raw = known.clone();
        for (int p = 0; p < raw.length; p++) {
            // Multiplies by the order-2 distance factor: for an odd column and odd row, u = v =
            // 0.5 gives exp(-1 / 2.42), about 0.66.
            raw[p] *= Math.exp(-2 * (p % width % 2 * 0.25 + p / width % 2 * 0.25) / (2 * SIGMA * SIGMA));
        }
        assertTrue(groupSpread(raw, width) > 0.1);
        assertTrue(groupSpread(known, width) < 0.01);

        // correctPixels does not use sigma under Mean Corrections, and the groups end up with
        // equal means up to rounding.
        float[] mean = analyseWith(blinking, "pixel_rewieghting_method=[Mean Corrections] microscope_psf_fwhm=3", analysis);
        assertTrue(groupSpread(mean, width) < 1e-4);

        // From a guess 40% too wide, minimization finds the sigma that "Known PSF" was given.
        float[] found = analyseWith(blinking, "pixel_rewieghting_method=Minimization microscope_psf_fwhm=" + SIGMA * 1.4f * 2.35482f, analysis);
        for (int p = 0; p < known.length; p++) {
            // The tolerance is 1% of the known value plus 0.001.
            assertEquals(known[p], found[p], 0.01f * known[p] + 1e-3f);
        }
    }

    @Test
    public void knownPSFDividesEachGroupByItsFactorAndOrderOneStaysAsItIs() {
        Prefs.set("NJ.QS.reweightMethod", "Known PSF");
        float[] ones = new float[6 * 4];
        java.util.Arrays.fill(ones, 1);
        XCPixelCorrections correction = new XCPixelCorrections();

        // A 6x4 image of ones at order 3: pixel 4 has u = 1/3, v = 0 and becomes exp(3 * 2/9 /
        // 1.28), about 1.68.
        float[] corrected = correction.correctPixels(ones, 6, 4, 3, 0.8f);
        for (int p = 0; p < corrected.length; p++) {
            float u = p % 6 % 3 / 3f, v = p / 6 % 3 / 3f;
            assertEquals(Math.exp(3 * (u * (1 - u) + v * (1 - v)) / (2 * 0.8 * 0.8)), corrected[p], 1e-4);
        }
        assertEquals(0.8f, correction.getSigma(), 0);

        Prefs.set("NJ.QS.reweightMethod", "Minimization");
        // Order 1 returns before reading the method, so even Minimization leaves the input as it
        // is and sigma stays as given.
        assertArrayEquals(ones, correction.correctPixels(ones, 6, 4, 1, 0.8f), 0);
        assertEquals(0.8f, correction.getSigma(), 0);
    }

    @Test
    public void smartBlockedDeconvolutionMatchesUnblocked() {
        ImageStack blinking = blinkingStack(24, 24, 80, 8, SIGMA);
        String settings = "l-r_deconvolution? max_iterations=3 pixel_rewieghting_method=[Known PSF] microscope_psf_fwhm=2.5";
        runWithOptions(new MethodDialog_(), settings);
        ImageStack unblocked = analyse(blinking, String.format(CROSS_2ND, 40, "")).getStack();
        ImageStack blocked = analyse(blinking, String.format(CROSS_2ND, 40, "use_smart_blocking?")).getStack();
        // 80 frames at 40 per time-point give two slices.
        assertEquals(2, blocked.getSize());
        for (int slice = 1; slice <= 2; slice++) {
            assertArrayEquals((float[]) unblocked.getPixels(slice), (float[]) blocked.getPixels(slice), 1e-4f);
        }
    }
}
