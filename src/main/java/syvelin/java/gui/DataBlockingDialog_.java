/*
 * Shows a non-blocking dialog asking whether to block data manually and for block sizes in time,
 * width and height, with each field's default taken from the stored preference. Each answer is
 * written back to ImageJ preferences under NJ.QS keys, and run returns nothing.
 */
package syvelin.java.gui;

import ij.Prefs;
import ij.gui.NonBlockingGenericDialog;
import ij.plugin.PlugIn;

public class DataBlockingDialog_ implements PlugIn {

    public void run(String arg) {

        // Filled in time, width, height order; it only carries the values on their way to Prefs.
        int blockSize[] = new int[3];


        NonBlockingGenericDialog gd = new NonBlockingGenericDialog("Choose size of blocks");
        gd.addMessage("~ Partition data for analysis ~");
        gd.addCheckbox("Use_Manual_blocking?",Prefs.get("NJ.QS.manBlocked", false));

        gd.addNumericField("Block_size_in_time [0 for 1 block]", Prefs.get("NJ.QS.tBlock", 0), 0);
        gd.addNumericField("Block_size_in_width", Prefs.get("NJ.QS.xBlock", 64), 0);
        gd.addNumericField("Block_size_in_height", Prefs.get("NJ.QS.yBlock", 64), 0);

        gd.showDialog();

        if (gd.wasCanceled()) return;

        // Values must be read in the order the fields were added: the checkbox first, then time,
        // width and height.
        boolean blocked = gd.getNextBoolean();
        Prefs.set("NJ.QS.manBlocked", blocked);

        blockSize[0] = (int) gd.getNextNumber();
        Prefs.set("NJ.QS.tBlock", blockSize[0]);

        blockSize[1] = (int) gd.getNextNumber();
        Prefs.set("NJ.QS.xBlock", blockSize[1]);

        blockSize[2] = (int) gd.getNextNumber();
        Prefs.set("NJ.QS.yBlock", blockSize[2]);

        // Prefs.set changes only the values held in memory; savePreferences writes them to the
        // preferences file.
        if (gd.wasOKed()) {
            Prefs.savePreferences();
        }
    }
}
