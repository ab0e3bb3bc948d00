/*
 * Shows the text from Version.getVersion in an ImageJ message box.
 */
package syvelin.java.gui;

import ij.IJ;
import ij.plugin.PlugIn;

import syvelin.Version;

public class Version_ implements PlugIn {
	
	public void run(String arg) {
		IJ.showMessage(Version.getVersion());
	}
}
