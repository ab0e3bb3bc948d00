/*
 * Lets the user choose the folder of a pixel-specific noise map and stores it in ImageJ
 * preferences. The current path is shown first, and a folder chooser appears only when asked for
 * or when no path is stored yet.
 */
package syvelin.java.gui;

import ij.IJ;
import ij.Prefs;
import ij.gui.NonBlockingGenericDialog;
import ij.plugin.PlugIn;

public class PixelNoiseDialog_ implements PlugIn {

    public void run(String arg) {

        String directory_path = Prefs.get("NJ.QS.sCMOS_map_path", "");


        NonBlockingGenericDialog gd = new NonBlockingGenericDialog("Pixel Specific Noise Map");
        gd.addMessage("Current Directory is... \n" + directory_path);

        gd.addCheckbox("Update location of Pixel Noise map?", false);

        gd.showDialog();

        if (gd.wasCanceled()) return;

        boolean get_path = gd.getNextBoolean();

        if (gd.wasOKed()){
            // An empty stored path forces the chooser even if the box is unticked; cancelling it
            // leaves the stored path unchanged.
            if (get_path || "".equals(directory_path)){
                directory_path = IJ.getDirectory("Choose map to load...");
                if (directory_path == null) return;
            }
            Prefs.set("NJ.QS.sCMOS_map_path", directory_path);
            Prefs.savePreferences();
        }
    }
}
