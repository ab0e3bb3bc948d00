/*
 * Runs SOFI analysis on the current image, or on an image sequence opened from a folder the user
 * picks when no image is open. A dialog asks for method, order, frames per time point, smart
 * blocking and pixel-specific noise. Every answer is stored in ImageJ preferences. On OK,
 * SOFIHandler processes the image and the result is shown as a new stack titled with the order and
 * method.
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

import syvelin.java.ImageHandelling.SOFIHandler;

public class DoSOFIAnalysis_ implements PlugIn {

    public void run(String arg) {

        ImagePlus imp = WindowManager.getCurrentImage();

        if (imp == null) {
            String directory_path = IJ.getDirectory("Choose image sequence to analyse...");
            if (directory_path == null) return;
            imp = FolderOpener.open(directory_path);
            imp.show();
        }

        NonBlockingGenericDialog gd = new NonBlockingGenericDialog("SOFI Analysis");

        // Each default is the last stored choice, so the dialog reopens with the previous
        // settings.
        gd.addChoice("Method", new String[]{"Auto-Cumulant", "Cross-Cumulant"}, Prefs.get("NJ.QS.method", "Cross-Cumulant"));
        gd.addChoice("Order", new String[]{"AVE", "2nd", "3rd", "4th", "5th", "6th", "7th", "8th", "9th"}, Prefs.get("NJ.QS.order", "4th"));

        gd.addNumericField("Frames_per_time-point [0 for 1 TP]", Prefs.get("NJ.QS.fpt", 0), 0);
        gd.addCheckbox("Use_Smart_blocking?", Prefs.get("NJ.QS.smartBlocked", true));

        gd.addCheckbox("Use_pixel_specific_noise", false);

        gd.showDialog();

        if (gd.wasCanceled()) return;

        String method = gd.getNextChoice();
        Prefs.set("NJ.QS.method", method);

        String order = gd.getNextChoice();
        if (method.equals("Balanced") && (order.equals("5th") || (order.equals("6th")))){
            order = "4th";
            IJ.log("QuickSOFI: reverting to 4th order since Balanced SOFI does not support 5th or 6th order.");
        }
        else if (method.equals("Cross-Cumulant") && (order.equals("7th") || (order.equals("8th")) || (order.equals("9th")))){
            order = "6th";
            IJ.log("QuickSOFI: reverting to 6th order since Cross-Cumulant SOFI is not supported at higher orders.");
        }
        // Stored after any cap, so the preference and the output title match the order actually
        // used.
        Prefs.set("NJ.QS.order", order);

        int fpt = (int) gd.getNextNumber();
        Prefs.set("NJ.QS.fpt", fpt);

        boolean blocked = gd.getNextBoolean();
        Prefs.set("NJ.QS.smartBlocked", blocked);

        // Stored under the sCMOS key, the same key prefix used by the pixel noise map dialog.
        boolean sCMOS = gd.getNextBoolean();
        Prefs.set("NJ.QS.sCMOS", sCMOS);

        if (gd.wasOKed()) {

            Prefs.savePreferences();

            IJ.log("SOFI Analysis Started...\nUsing " + order + " order " + method + "\n");

            SOFIHandler mySOFIHandler = new SOFIHandler();

            // The handler is given only the image; the other choices here leave this method only
            // through the saved preferences.
            ImageStack imsOut = mySOFIHandler.handleImageDataForSOFI(imp);

            // The title reads, for example, "6th order Cross-Cumulant SOFI Image".
            ImagePlus impOut = new ImagePlus(order + " order " + method + " SOFI Image", imsOut);
            impOut.show();
        }
    }
}
