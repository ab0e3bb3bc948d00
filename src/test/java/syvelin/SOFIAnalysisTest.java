/*
 * Checks the SOFI analysis end to end, and its cumulant kernels directly. The whole-analysis tests
 * build a blinking stack and set preferences through MethodDialog_ or DataBlockingDialog_. They
 * then run analyse with an options string built from ANALYSIS, and compare titles, sizes and
 * pixels between runs. A preference set by runWithOptions holds for every later analyse call in
 * the same test. The kernel tests bypass the plugins: they call each kernel's SOFIAlgorithm by
 * reflection on hand-made frame-major arrays whose cumulants are known.
 */
package syvelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;

import java.lang.reflect.Method;

import org.junit.Test;

import syvelin.java.gui.DataBlockingDialog_;
import syvelin.java.gui.MethodDialog_;

public class SOFIAnalysisTest extends PluginTestSupport {

    /**
     * The arguments are method name, order label and frames per time point. A value of 0 analyses
     * the whole stack as one time point.
     */
    private static final String ANALYSIS = "method=%s order=%s frames_per_time-point=%d";

    @Test
    public void analysisGivesImagesOfTheSizeTheMethodImplies() {
        ImageStack blinking = blinkingStack(20, 16, 100, 5, 1.2f);

        ImagePlus auto = analyse(blinking, String.format(ANALYSIS, "Auto-Cumulant", "8th", 0));
        assertEquals("8th order Auto-Cumulant SOFI Image", auto.getTitle());
        // Auto-cumulants keep the input size, even at 8th order.
        assertSize(20, 16, auto);

        runWithOptions(new MethodDialog_(), "allow_repetitions pixel_rewieghting_method=[Known PSF] microscope_psf_fwhm=3");
        // Cross-cumulants scale each side by the order and lose 3 input pixels per side. For 20 by
        // 16 at 6th order that is 6 * 17 = 102 by 6 * 13 = 78.
        assertSize(20 * 6 - 18, 16 * 6 - 18, analyse(blinking, String.format(ANALYSIS, "Cross-Cumulant", "6th", 0)));

        // Leaving out allow_repetitions stores repetitions as off for the next analysis.
        runWithOptions(new MethodDialog_(), "pixel_rewieghting_method=[Known PSF] microscope_psf_fwhm=3");
        // 7th order is capped to 6th for cross-cumulants.
        ImagePlus noReps = analyse(blinking, String.format(ANALYSIS, "Cross-Cumulant", "7th", 0));
        assertEquals("6th order Cross-Cumulant SOFI Image", noReps.getTitle());
        assertSize(20 * 6 - 18, 16 * 6 - 18, noReps);
    }

    /** "Balanced", the handler's default method, runs the average kernel at every order up to 4th. */
    @Test
    public void balancedGivesTheFrameAverage() {
        ImageStack blinking = blinkingStack(20, 16, 40, 5, 1.2f);
        float[] average = (float[]) analyse(blinking, String.format(ANALYSIS, "Auto-Cumulant", "AVE", 0)).getProcessor().getPixels();
        // The blocking string doubles as the assert message, so the unblocked case reports an
        // empty message.
        for (String blocking : new String[]{"", " use_smart_blocking"}) {
            ImagePlus balanced = analyse(blinking, String.format(ANALYSIS, "Balanced", "2nd", 0) + blocking);
            assertArrayEquals(blocking, average, (float[]) balanced.getProcessor().getPixels(), 1e-3f);
        }
    }

    private static void assertSize(int width, int height, ImagePlus imp) {
        assertEquals(width, imp.getWidth());
        assertEquals(height, imp.getHeight());
        // A correctly sized image that is all zero still fails.
        assertTrue("not flat zero", imp.getStatistics().max > 0);
    }

    /** Every pixel carries 100 plus and minus 1, alternating: its cumulants are 1, 0, 2, 0, 16, 0, 272, 0. */
    @Test
    public void everyKernelGivesTheCumulantOfATwoLevelSignal() throws Exception {
        int width = 7, height = 6, nFrames = 4;
        float[] data = new float[width * height * nFrames];
        for (int i = 0; i < data.length; i++) {
            // i / (width * height) is the frame index, so every pixel alternates 101, 99, 101, 99
            // around a mean of 100.
            data[i] = (i / (width * height)) % 2 == 0 ? 101 : 99;
        }
        // The array is indexed by order, so entries 0 and 1 only pad it.
        float[] cumulants = {0, 0, 1, 0, 2, 0, 16, 0, 272, 0};
        String engine = "syvelin.java.engine.CumulantCalc.";
        for (int order = 2; order <= 9; order++) {
            float[] out = runKernel(engine + "autoCumulant.Kernel_ACSOFI" + order, data, width, height, nFrames);
            for (float value : out) {
                // The tolerance is relative, 1e-3 * (1 + c), so it grows with the larger cumulants
                // such as 272.
                assertEquals("auto order " + order, cumulants[order], value, 1e-3 * (1 + cumulants[order]));
            }
        }
        for (int order = 2; order <= 6; order++) {
            for (String kernel : new String[]{"crossCumulant.Kernel_XCSOFI" + order, "crossCumulantNoRep.Kernel_XCSOFI" + order + "NoRep"}) {
                // Each kernel gets its own copy of data, so no run can affect the next through the
                // shared array.
                float[] out = runKernel(engine + kernel, data.clone(), width, height, nFrames);
                // Pixels 1 to width - 3 pass the neighbour test.
                for (int y = order; y < (height - 2) * order; y++) {
                    for (int x = order; x < (width - 2) * order; x++) {
                        assertEquals(kernel, cumulants[order], out[x + y * width * order], 1e-3 * (1 + cumulants[order]));
                    }
                }
            }
        }
    }

    /** Only pixel (3, 3) blinks: a cumulant is non-zero only where that pixel is every pixel taken. */
    @Test
    public void onlyKernelsWithRepetitionsTakeOnePixelSeveralTimes() throws Exception {
        int width = 7, height = 7, nFrames = 4;
        float[] data = new float[width * height * nFrames];
        for (int t = 0; t < nFrames; t++) {
            // Only pixel (3, 3) is non-zero, alternating +1 and -1, so odd cumulants vanish.
            data[3 + 3 * width + t * width * height] = t % 2 == 0 ? 1 : -1;
        }
        String engine = "syvelin.java.engine.CumulantCalc.";
        for (int order = 2; order <= 6; order++) {
            float[] reps = runKernel(engine + "crossCumulant.Kernel_XCSOFI" + order, data.clone(), width, height, nFrames);
            float[] noReps = runKernel(engine + "crossCumulantNoRep.Kernel_XCSOFI" + order + "NoRep", data.clone(), width, height, nFrames);
            for (int p = 0; p < reps.length; p++) {
                // Input pixel (3, 3) lands at (3 * order, 3 * order) in the enlarged image.
                boolean atThePixel = p == 3 * order + 3 * order * width * order;
                // Kernels with repetitions give a positive value at that pixel for even orders,
                // and zero everywhere else.
                assertEquals("order " + order, atThePixel && order % 2 == 0 ? 1 : 0, Math.signum(reps[p]), 0);
                // Kernels without repetitions never take the one blinking pixel twice, so they
                // give zero everywhere.
                assertEquals("order " + order, 0, noReps[p], 0);
            }
        }
    }

    /**
     * Builds the kernel with its no-argument constructor and calls its ten-argument SOFIAlgorithm.
     * Reflection errors propagate, which is why the callers declare throws Exception.
     */
    private static float[] runKernel(String kernel, float[] data, int width, int height, int nFrames) throws Exception {
        Object instance = Class.forName(kernel).getConstructor().newInstance();
        Method algorithm = instance.getClass().getMethod("SOFIAlgorithm", float[].class, int.class, int.class,
                int.class, int.class, int.class, int.class, int.class, int.class, int.class);
        return (float[]) algorithm.invoke(instance, data, width, height, nFrames, 0, 0, 0, 0, width, height);
    }

    @Test
    public void manualBlocksGiveTheSameImageAsNoBlocks() {
        // 8 by 6 blocks do not tile 23 by 21 evenly (23 = 2 * 8 + 7, 21 = 3 * 6 + 3), so partial
        // edge blocks are covered.
        ImageStack blinking = blinkingStack(23, 21, 60, 5, 1.2f);
        runWithOptions(new MethodDialog_(), "allow_repetitions pixel_rewieghting_method=Minimization microscope_psf_fwhm=3");
        for (String method : new String[]{"Auto-Cumulant", "Cross-Cumulant"}) {
            String options = String.format(ANALYSIS, method, "3rd", 0);
            // The same block sizes are stored with the flag off, so only manual blocking differs
            // between the two runs.
            runWithOptions(new DataBlockingDialog_(), "block_size_in_time=0 block_size_in_width=8 block_size_in_height=6");
            float[] unblocked = (float[]) analyse(blinking, options).getProcessor().getPixels();
            runWithOptions(new DataBlockingDialog_(), "use_manual_blocking? block_size_in_time=0 block_size_in_width=8 block_size_in_height=6");
            float[] blocked = (float[]) analyse(blinking, options).getProcessor().getPixels();
            // The tolerance is scaled to the brightest pixel of the unblocked image.
            assertArrayEquals(method, unblocked, blocked, 1e-4f * max(unblocked));
        }
    }

    private static float max(float[] values) {
        // Starting at 0 means an empty or all-negative array gives 0.
        float max = 0;
        for (float value : values) {
            max = Math.max(max, value);
        }
        return max;
    }

    @Test
    public void framesPerTimePointGiveOneSliceEachTimePoint() {
        ImageStack blinking = blinkingStack(12, 12, 120, 5, 1.2f);
        ImagePlus timePoints = analyse(blinking, String.format(ANALYSIS, "Auto-Cumulant", "2nd", 50));
        // 120 frames at 50 a time point: 50, 50 and the last 20.
        assertEquals(3, timePoints.getStackSize());
        // crop takes 20 frames from index 100 on (frames 101 to 120), and the whole-stack analysis
        // of them must match time point 3.
        ImagePlus last = analyse(blinking.crop(0, 0, 100, 12, 12, 20), String.format(ANALYSIS, "Auto-Cumulant", "2nd", 0));
        assertArrayEquals((float[]) last.getProcessor().getPixels(), (float[]) timePoints.getStack().getPixels(3), 1e-3f);
    }
}
