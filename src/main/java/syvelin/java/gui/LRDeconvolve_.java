/*
 * Runs repeated linearisation passes on the current image, or on a sequence opened from a chosen
 * folder when none is open. It collects one result slice per pass into a new stack. A dialog first
 * stores the linearise and reconvolve flags, the SOFI order, the PSF FWHM and the iteration count
 * in ImageJ preferences. Each pass calls LineariseSOFIImp with the PSF width and the pass index.
 */
package syvelin.java.gui;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.NonBlockingGenericDialog;
import ij.plugin.FolderOpener;
import ij.plugin.PlugIn;

import syvelin.java.engine.LineariseSOFIImp;

public class LRDeconvolve_ implements PlugIn {
    public void run(String arg) {

        ImagePlus impToDeconvolve = WindowManager.getCurrentImage();

        if (impToDeconvolve == null) {
            String directory_path = IJ.getDirectory("Choose image sequence to analyse...");
            if (directory_path == null) return;
            impToDeconvolve = FolderOpener.open(directory_path);
            impToDeconvolve.show();
        }


        NonBlockingGenericDialog gd = new NonBlockingGenericDialog("Quick SOFI Advanced Settings");

        gd.addCheckbox("Liniarise_Brightness?", Prefs.get("NJ.QS.linierise", true));
        gd.addCheckbox("ReConvolve?", Prefs.get("NJ.QS.reconvolve", true));

        gd.addNumericField("Order_of_SOFI_Image", Prefs.get("NJ.QS.orderIdx", 4), 0);
        gd.addNumericField("Microscope_PSF_FWHM (pix)", Prefs.get("NJ.QS.sigma", 3.0), 2);

        gd.addNumericField("Max_iterations", Prefs.get("NJ.QS.LRiterations", 10), 0);

        gd.showDialog();

        if (gd.wasCanceled()) return;

        boolean liniarise = gd.getNextBoolean();
        Prefs.set("NJ.QS.linierise", liniarise);

        boolean reConvolve = gd.getNextBoolean();
        Prefs.set("NJ.QS.reconvolve", reConvolve);

        int order = (int) gd.getNextNumber();
        Prefs.set("NJ.QS.orderIdx", order);

        float sigma = (float) gd.getNextNumber();
        Prefs.set("NJ.QS.sigma", sigma);

        int LRiterations = (int) gd.getNextNumber();
        Prefs.set("NJ.QS.LRiterations", LRiterations);

        if (gd.wasOKed()) {

            Prefs.savePreferences();

            IJ.log("SOFI Deconvolution Started...");


            /// make an intermediate stack for each step
            ImageStack deconvolvedImsOut = new ImageStack(impToDeconvolve.getWidth(), impToDeconvolve.getHeight());
            LineariseSOFIImp myLinearise = new LineariseSOFIImp();

            ImageStack AnalysedIms = impToDeconvolve.getImageStack();

            // Each pass duplicates the unchanged input stack, so the passes differ only by the
            // index i given to linearise.
            for(int i = 0; i < LRiterations; i++) {

                ImageStack tempIms = AnalysedIms.duplicate();

                // Converts FWHM to a Gaussian sigma with FWHM = 2.35482 sigma; the default FWHM of
                // 3.0 pixels gives a sigma of about 1.274.
                tempIms = myLinearise.linearise(tempIms, sigma / 2.35482f, order, i);
                // Only the first slice of each pass is kept, so the output has one slice per
                // iteration.
                deconvolvedImsOut.addSlice(tempIms.getProcessor(1));

                // Reports progress as i out of LRiterations-1, reaching the end on the last pass.
                IJ.showProgress(i,LRiterations-1);
            }
            ImagePlus impOut = new ImagePlus("deconvolutions", deconvolvedImsOut);
            impOut.show();
        }
    }
}
