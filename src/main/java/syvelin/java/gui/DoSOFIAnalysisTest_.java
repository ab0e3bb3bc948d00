/*
 * Builds a test image and then runs the Do SOFI Analysis command on it. By default it opens an
 * image sequence from a folder remembered in preferences, or one the user picks. It can instead
 * build a synthetic 128x128 stack: two flat frames, or 200 noisy frames with one Gaussian spot.
 * Only one source is used; if both debug boxes are ticked, the flat stack wins.
 */
package syvelin.java.gui;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.gui.NonBlockingGenericDialog;
import ij.plugin.FolderOpener;
import ij.plugin.PlugIn;
import ij.process.FloatProcessor;

import java.util.Random;

public class DoSOFIAnalysisTest_ implements PlugIn {
    NonBlockingGenericDialog gd;
    /**
     * Supplies the per-frame spot amplitude and the per-pixel Gaussian noise for the single-spot
     * stack.
     */
    Random rand = new Random();
    public void run(String arg) {

        String directory_path = Prefs.get("NJ.QS.test_image_path", "");

        gd = new NonBlockingGenericDialog("Update stuff for testing?");

        gd.addCheckbox("Update location of image file?", false);

        //// bit for debugging ///
        gd.addCheckbox("Black White Stack", false);
        gd.addCheckbox("Single PSF Stack", false);

        gd.showDialog();

        if (gd.wasCanceled()) return;

        // Read in the same order as the three checkboxes were added.
        boolean get_path = gd.getNextBoolean();
        boolean blackWhite = gd.getNextBoolean();
        boolean singleGauss = gd.getNextBoolean();

        if (gd.wasOKed()){

            if (!(blackWhite) && !(singleGauss)){

                // Asks for a folder when the user requests it or when no path has been stored yet;
                // cancelling the chooser ends the run.
                if (get_path || directory_path.equals("")){
                    directory_path = IJ.getDirectory("Choose image sequence to load...");
                    if (directory_path == null) return;
                }

                ImagePlus imp = FolderOpener.open(directory_path);
                imp.show();

                // The path is saved only after the folder has opened, so the next run reuses it
                // without asking.
                Prefs.set("NJ.QS.test_image_path", directory_path);
                Prefs.savePreferences();

            }

            else if (blackWhite){   /// simple stack alternating between constant intensities of 101 and 100

                // The stack stays empty until each filled slice is added through addSlice below.
                ImageStack ims = new ImageStack(128,128);

                float[][] pixels = new float[128][128];

                // run through slices
                for (int f = 0 ; f < 2; f++) {
                    for (int i = 0; i < 128; i++) {
                        for (int j = 0; j < 128; j++) {

                            // Frame 0 is filled with 101 and frame 1 with 100, so each pixel's
                            // value changes by exactly one between the two slices.
                            if (f%2 != 0){ pixels[i][j] = 100; }
                            else { pixels[i][j] = 101; }
                        }
                    }
                    ims.addSlice(new FloatProcessor(pixels));
                }
                ImagePlus blackWhiteImp = new ImagePlus("Black White", ims);
                blackWhiteImp.show();

            }
            else if (singleGauss){

                ImageStack ims = new ImageStack(128,128);

                float[][] pixels = new float[128][128];

                // run through slices
                for (int f = 0 ; f < 200; f++) {

                    // nextDouble lies in [0, 1), so the amplitude is above 0 and at most 1000 and
                    // changes from frame to frame.
                    float amplitude = (float) (1000 - rand.nextDouble() * 1000) ;
                    float sigma = 5;

                    for (int i = 0; i < 128; i++) {
                        for (int j = 0; j < 128; j++) {

                            // Background of 100 plus Gaussian noise with standard deviation 5,
                            // plus a spot of width 5 centred at (63.5, 63.5). At the centre the
                            // exponent is near 0, so a pixel there is about 100 plus the
                            // amplitude.
                            pixels[i][j] = (float) (100 + 5 * rand.nextGaussian() + amplitude*Math.exp( -( Math.pow(i- (128-1)*0.5,2)/(2*Math.pow(sigma,2)) + Math.pow(j-(128-1)*0.5,2)/(2*Math.pow(sigma,2)) )));

                        }
                    }
                    ims.addSlice(new FloatProcessor(pixels));
                }
                ImagePlus singleGaussImp = new ImagePlus("Black White", ims);
                singleGaussImp.show();
            }

            // Runs the analysis command after the new image has been shown, so that command finds
            // it as the current image.
            IJ.run("Do SOFI Analysis");

        }
    }
}
