package syvelin.java.engine.CumulantCalc.crossCumulantNoRep;

import syvelin.java.engine.CumulantCalc.crossCumulant.Kernel_XCSOFIn;

/**
 * Computes second-order cross-cumulants of distinct pixels. Every interior pixel becomes a 2x2
 * block of the output image.
 */
public class Kernel_XCSOFI2NoRep extends Kernel_XCSOFIn {

    public Kernel_XCSOFI2NoRep() {
        // Order 2; false picks distinct pixels from the 4x4 neighbourhood x-1..x+2, y-1..y+2.
        super(2, false);
    }
}
