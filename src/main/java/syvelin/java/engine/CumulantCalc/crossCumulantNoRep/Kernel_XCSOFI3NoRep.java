package syvelin.java.engine.CumulantCalc.crossCumulantNoRep;

import syvelin.java.engine.CumulantCalc.crossCumulant.Kernel_XCSOFIn;

/**
 * Computes third-order cross-cumulants of distinct pixels. Every interior pixel becomes a 3x3
 * block of the output image.
 */
public class Kernel_XCSOFI3NoRep extends Kernel_XCSOFIn {

    public Kernel_XCSOFI3NoRep() {
        // Order 3; false picks distinct pixels from the 4x4 neighbourhood x-1..x+2, y-1..y+2.
        super(3, false);
    }
}
