/*
 * Checks the ImageJ plugins one at a time through their dialogs. Each test runs a plugin in one of
 * two ways: runWithOptions with a macro options string, or a thread from answerDialogs that fills
 * in the dialog with the given title. The test then reads back what the plugin left behind: the
 * shared ImageJ preferences under the NJ.QS keys, the current image window, or standard output.
 * Preferences and windows persist across calls inside a test, so the order of the runWithOptions
 * and analyse calls matters.
 */
package syvelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.Test;

import syvelin.java.SandboxedCode;
import syvelin.java.engine.LineariseSOFIImpTest_;
import syvelin.java.gui.DataBlockingDialog_;
import syvelin.java.gui.DoSOFIAnalysisTest_;
import syvelin.java.gui.LRDeconvolve_;
import syvelin.java.gui.MethodDialog_;
import syvelin.java.gui.PixelNoiseDialog_;
import syvelin.java.gui.Version_;

public class PluginsTest extends PluginTestSupport {

    @Test
    public void advancedSettingsAreStored() {
        // The options name no reconvolve or repetitions key, and the asserts below expect both to
        // be stored as false.
        runWithOptions(new MethodDialog_(), "l-r_deconvolution? max_iterations=7 linearised_brightness? "
                + "pixel_rewieghting_method=[Mean Corrections] microscope_psf_fwhm=2.5");
        assertTrue(Prefs.get("NJ.QS.deconvolve", false));
        // Prefs.get returns a double here, so the integer count is compared with a delta of 0.
        assertEquals(7, Prefs.get("NJ.QS.LRiterations", 0), 0);
        assertTrue(Prefs.get("NJ.QS.linierise", false));
        assertFalse(Prefs.get("NJ.QS.reconvolve", true));
        assertFalse(Prefs.get("NJ.QS.allowReps", true));
        assertEquals("Mean Corrections", Prefs.get("NJ.QS.reweightMethod", ""));
        assertEquals(2.5, Prefs.get("NJ.QS.sigma", 0), 1e-6);
    }

    @Test
    public void advancedSettingsRefuseLinearisingWithoutDeconvolution() throws Exception {
        // A one-element array lets the lambda record a value that the test thread reads after
        // join.
        boolean[] linearisedShown = new boolean[1];
        // The first handler fills the first showing with deconvolution off and linearising on. The
        // second reads the linearise box of the dialog shown again, which the test expects to be
        // unticked.
        Thread answering = answerDialogs("Quick SOFI Advanced Settings", gd -> {
            ((Checkbox) gd.getCheckboxes().get(0)).setState(false);
            ((Checkbox) gd.getCheckboxes().get(1)).setState(true);
        }, gd -> linearisedShown[0] = ((Checkbox) gd.getCheckboxes().get(1)).getState());
        // The dialog runs on the test thread and blocks it. join then waits for the answering
        // thread, so its write to linearisedShown is visible below.
        new MethodDialog_().run("");
        answering.join();

        assertFalse("asked again with linearising switched off", linearisedShown[0]);
        // The defaults are true, so a key the plugin never wrote makes these asserts fail.
        assertFalse(Prefs.get("NJ.QS.linierise", true));
        assertFalse(Prefs.get("NJ.QS.reconvolve", true));
    }

    @Test
    public void dataBlockingIsStored() {
        runWithOptions(new DataBlockingDialog_(), "use_manual_blocking? block_size_in_time=100 "
                + "block_size_in_width=16 block_size_in_height=24");
        assertTrue(Prefs.get("NJ.QS.manBlocked", false));
        assertEquals(100, Prefs.get("NJ.QS.tBlock", 0), 0);
        assertEquals(16, Prefs.get("NJ.QS.xBlock", 0), 0);
        assertEquals(24, Prefs.get("NJ.QS.yBlock", 0), 0);
    }

    @Test
    public void pixelNoiseMapFolderIsStored() {
        runWithOptions(new PixelNoiseDialog_(), "update choose=/data/noise-map/");
        // The folder is stored exactly as typed, trailing slash included.
        assertEquals("/data/noise-map/", Prefs.get("NJ.QS.sCMOS_map_path", ""));
    }

    @Test
    public void lrDeconvolveGivesOneSliceForEachIterationCount() {
        // The spot is a flat background of 1 with a 1000 peak at (16, 16), blurred with sigma 2 so
        // it has width to sharpen.
        FloatProcessor spot = new FloatProcessor(32, 32);
        spot.add(1);
        spot.setf(16, 16, 1000);
        spot.blurGaussian(2);
        // Showing the spot makes it the current image, which LRDeconvolve_ works on.
        new ImagePlus("spot", spot).show();

        runWithOptions(new LRDeconvolve_(), "order_of_sofi_image=2 microscope_psf_fwhm=1.5 max_iterations=4");

        ImageStack deconvolutions = WindowManager.getCurrentImage().getStack();
        // max_iterations=4 gives 4 slices.
        assertEquals(4, deconvolutions.getSize());
        // Slice 1 holds the input pixels unchanged.
        assertArrayEquals((float[]) spot.getPixels(), (float[]) deconvolutions.getPixels(1), 1e-3f);
        float peak = spot.getf(16, 16);
        // Each later slice must have a higher centre value than the slice before it.
        for (int slice = 2; slice <= 4; slice++) {
            float sharper = deconvolutions.getProcessor(slice).getf(16, 16);
            assertTrue("iterations sharpen the spot", sharper > peak);
            peak = sharper;
        }
    }

    @Test
    public void lrDeconvolveTakesTheFWHMAsTheAnalysisDoes() {
        ImageStack blinking = blinkingStack(16, 16, 60, 5, 1.2f);
        String options = "method=Auto-Cumulant order=2nd frames_per_time-point=0";
        // These preferences turn on deconvolution inside the analysis, with 3 iterations and FWHM
        // 3.
        runWithOptions(new MethodDialog_(), "l-r_deconvolution? max_iterations=3 microscope_psf_fwhm=3");
        float[] deconvolved = (float[]) analyse(blinking, options).getProcessor().getPixels();
        // Deconvolution is switched off so that the second analysis leaves the plain SOFI image
        // current for LRDeconvolve_.
        Prefs.set("NJ.QS.deconvolve", false);
        analyse(blinking, options);

        runWithOptions(new LRDeconvolve_(), "order_of_sofi_image=2 microscope_psf_fwhm=3 max_iterations=4");
        // The analysis ran 3 iterations. Slice 1 is the undeconvolved input, so slice 4 is the one
        // that should match.
        assertArrayEquals(deconvolved, (float[]) WindowManager.getCurrentImage().getStack().getPixels(4), 1e-3f);
    }

    @Test
    public void cancellingTheFolderChooserEndsTheAnalysisTest() throws Exception {
        // The path is preset so the final assert can show that cancelling left it unchanged.
        Prefs.set("NJ.QS.test_image_path", "/data/sequence/");
        // Polls the open windows until the file chooser dialog with this title is visible. It then
        // cancels the chooser on the event thread, taking it as the first component of the
        // dialog's content pane.
        Thread cancelling = new Thread(() -> {
            for (boolean cancelled = false; !cancelled; ) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isVisible()
                            && ((JDialog) window).getTitle().equals("Choose image sequence to load...")) {
                        EventQueue.invokeLater(((JFileChooser) ((JDialog) window).getContentPane().getComponent(0))::cancelSelection);
                        cancelled = true;
                    }
                }
                sleep();
            }
        });
        // A daemon thread cannot keep the JVM alive if the dialog never appears.
        cancelling.setDaemon(true);
        cancelling.start();
        // Counting images before the run lets the test check that no image was opened after
        // cancelling.
        int images = WindowManager.getImageCount();
        runWithOptions(new DoSOFIAnalysisTest_(), "update");
        assertEquals(images, WindowManager.getImageCount());
        assertEquals("/data/sequence/", Prefs.get("NJ.QS.test_image_path", ""));
    }

    @Test
    public void versionShowsTheVersionText() {
        // System.out is swapped for a buffer, and the finally block restores it even if run
        // throws.
        PrintStream out = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        System.setOut(new PrintStream(shown));
        try {
            new Version_().run("");
        } finally {
            System.setOut(out);
        }
        // trim drops the line ending printed after the text.
        assertEquals(Version.getVersion(), shown.toString().trim());
        assertTrue(Version.getVersion().endsWith("1.0alpha0"));
    }

    @Test
    public void analysisTestMakesABlackWhiteStackAndAnalysesIt() throws Exception {
        // Picks Auto-Cumulant at 2nd order and unticks the first checkbox of the analysis dialog.
        Thread answering = answerDialogs("SOFI Analysis", gd -> {
            ((Choice) gd.getChoices().get(0)).select("Auto-Cumulant");
            ((Choice) gd.getChoices().get(1)).select("2nd");
            ((Checkbox) gd.getCheckboxes().get(0)).setState(false);
        });
        runWithOptions(new DoSOFIAnalysisTest_(), "black");
        answering.join();

        ImagePlus result = WindowManager.getCurrentImage();
        assertEquals("2nd order Auto-Cumulant SOFI Image", result.getTitle());
        // Width 128 is the width of the generated test stack.
        assertEquals(128, result.getWidth());
        // Frames of 101 and 100: the variance is 0.25 everywhere.
        assertEquals(0.25, result.getStatistics().min, 1e-4);
        // Checking both min and max proves the whole image is flat at 0.25, which is the variance
        // of frames alternating at 100.5 ± 0.5.
        assertEquals(0.25, result.getStatistics().max, 1e-4);
    }

    @Test
    public void lineariseTestShowsTheLinearisedSpot() {
        // Linearising is switched on before the test plugin reads its preferences.
        Prefs.set("NJ.QS.linierise", true);
        new LineariseSOFIImpTest_().run("");
        ImagePlus lin = WindowManager.getCurrentImage();
        assertEquals("lin", lin.getTitle());
        ImageProcessor ip = lin.getProcessor();
        // The spot of about 1e5 comes out near its cube root.
        assertTrue(ip.getMax() > 20 && ip.getMax() < 200);
        // The brightest pixel must be at (64, 64), within 5% of the maximum.
        assertEquals(ip.getMax(), ip.getf(64, 64), 0.05 * ip.getMax());
    }

    @Test
    public void sandboxShowsTheMeansOfTheFourParityGroups() {
        // With x = p % 4 and y = p / 4, p % 2 is the x parity and (p / 4) % 2 is the y parity. For
        // example, p = 5 gives 1 + 1 + 2 + 50 = 54.
        float[] pixels = new float[16];
        for (int p = 0; p < 16; p++) {
            pixels[p] = 1 + (p % 2) + 2 * ((p / 4) % 2) + 10 * p;
        }
        ImageStack ims = new ImageStack(4, 4);
        ims.addSlice(new FloatProcessor(4, 4, pixels));

        // The call returns its third argument, 1.5, and shows the group image as a side effect.
        assertEquals(1.5f, new SandboxedCode().correctPixelsSandBox(ims, 2, 1.5f), 0);

        ImagePlus groups = WindowManager.getCurrentImage();
        // Group (0, 0) takes indices 0, 2, 8 and 10, whose mean is 5, giving 1 + 50 = 51. Groups
        // (1, 0), (0, 1) and (1, 1) have mean indices 6, 9 and 10, giving 62, 93 and 104.
        assertEquals("pixelGroups", groups.getTitle());
        // Group (x parity, y parity) holds 1 + x + 2y plus ten times the mean pixel index.
        assertArrayEquals(new float[]{51, 62, 93, 104}, (float[]) groups.getProcessor().getPixels(), 1e-3f);
    }
}
