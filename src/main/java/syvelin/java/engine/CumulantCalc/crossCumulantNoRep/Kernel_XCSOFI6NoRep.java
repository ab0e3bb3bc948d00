package syvelin.java.engine.CumulantCalc.crossCumulantNoRep;

import syvelin.java.engine.CumulantCalc.crossCumulant.Kernel_XCSOFIn;

/**
 * Computes sixth-order cross-cumulants of distinct pixels. Every interior pixel becomes a 6x6
 * block of the output image.
 */
public class Kernel_XCSOFI6NoRep extends Kernel_XCSOFIn {

    public Kernel_XCSOFI6NoRep() {
        // Order 6; false picks distinct pixels from the 4x4 neighbourhood x-1..x+2, y-1..y+2.
        super(6, false);
    }
}
