/*
 * Shows an advanced settings dialog for deconvolution, auto-cumulant and cross-cumulant options,
 * storing each answer in ImageJ preferences. setupDialog builds the fields from the stored values
 * and loadSettings reads them back in the same order, both through the shared dialog field. The
 * dialog repeats until the settings are consistent. Linearising or reconvolving is accepted only
 * with deconvolution on; otherwise both flags are cleared and the dialog is shown again.
 */
package syvelin.java.gui;

import com.aparapi.device.Device;

import ij.IJ;
import ij.Prefs;
import ij.gui.NonBlockingGenericDialog;
import ij.plugin.PlugIn;

public class MethodDialog_ implements PlugIn {
    /**
     * Shared by setupDialog and loadSettings; replaced with a new dialog on every pass of the
     * loop.
     */
    NonBlockingGenericDialog gd;

    public void run(String arg) {

        boolean inputsValid = false;
        while (!inputsValid) {

            /// Create a dialog to ask for options ///
            gd = new NonBlockingGenericDialog("Quick SOFI Advanced Settings");

            setupDialog();

            gd.showDialog();

            if (gd.wasCanceled()) return;

            // Writes the answers to Prefs first, because the check below reads them back from
            // there.
            loadSettings();

            // For example, deconvolution off with linearise on: both flags are set false, a
            // message is shown and the loop shows the dialog again with those boxes unchecked.
            if (!Prefs.get("NJ.QS.deconvolve", false) && (Prefs.get("NJ.QS.linierise", true) || Prefs.get("NJ.QS.reconvolve", true))) {
                // if not deconvolved you cant do the rest
                Prefs.set("NJ.QS.linierise", false);
                Prefs.set("NJ.QS.reconvolve", false);
                IJ.showMessage("SOFI images cannot be linearised or reconvolved without prior deconvolution");
            } else {
                inputsValid = true;
            }
            // Saves on every pass, including a rejected one, so the cleared flags are written to
            // the preferences file.
            Prefs.savePreferences();
        }
    }

    private void setupDialog() {

        // A null result from Device.best() is shown as a warning message; the remaining fields are
        // added either way.
        if (Device.best() == null) {
            gd.addMessage("Either your computer is not OpenCL compatible or you're missing an Aparapi library.\n" +
                            "See the QuickSOFI website for more info.");
        } else {
            gd.addMessage("Analysis will be run in:\n" + Device.best());
        }

        /// Ask if deconvolution is reuqired and by how much ///
        gd.addCheckbox("L-R_Deconvolution?", Prefs.get("NJ.QS.deconvolve", true));
        gd.addNumericField("Max_iterations", Prefs.get("NJ.QS.LRiterations", 10), 0);
        gd.addCheckbox("Linearised_Brightness?", Prefs.get("NJ.QS.linierise", true));
        gd.addCheckbox("ReConvolve?", Prefs.get("NJ.QS.reconvolve", true));

        // Options for auto-cumulant //
        gd.addMessage("~ Auto-Cumulant Settings ~");
        gd.addCheckbox("Time_Lag", Prefs.get("NJ.QS.tLag", false));

        //// Options for cross-cumulant mode ///
        gd.addMessage("~ Cross-Cumulant Settings ~");
        gd.addCheckbox("Allow_Repetitions", Prefs.get("NJ.QS.allowReps", true));
        // The default is the stored choice; the three options listed here are the only values it
        // can take.
        gd.addChoice("Pixel_Rewieghting_Method", new String[]{"Minimization", "Mean Corrections", "Known PSF"}, Prefs.get("NJ.QS.reweightMethod", "Minimization"));
        gd.addNumericField("Microscope_PSF_FWHM (pix)", Prefs.get("NJ.QS.sigma", 3.0), 2);

    }

    /**
     * Reads the fields in the order setupDialog added them (boolean, number, three booleans,
     * choice, number); messages are skipped by the getNext calls.
     */
    private void loadSettings() {
        boolean deconvolve = gd.getNextBoolean();
        Prefs.set("NJ.QS.deconvolve", deconvolve);

        int LRiterations = (int) gd.getNextNumber();
        Prefs.set("NJ.QS.LRiterations", LRiterations);

        boolean liniarise = gd.getNextBoolean();
        Prefs.set("NJ.QS.linierise", liniarise);

        boolean reConvolve = gd.getNextBoolean();
        Prefs.set("NJ.QS.reconvolve", reConvolve);

        boolean tLag = gd.getNextBoolean();
        Prefs.set("NJ.QS.tLag", tLag);

        boolean allowReps = gd.getNextBoolean();
        Prefs.set("NJ.QS.allowReps", allowReps);

        String reweightMethod = gd.getNextChoice();
        Prefs.set("NJ.QS.reweightMethod", reweightMethod);

        float sigma = (float) gd.getNextNumber();
        Prefs.set("NJ.QS.sigma", sigma);
    }
}
