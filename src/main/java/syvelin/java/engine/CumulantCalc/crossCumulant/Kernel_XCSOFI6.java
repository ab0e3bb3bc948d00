package syvelin.java.engine.CumulantCalc.crossCumulant;

/**
 * Computes sixth-order cross-cumulants, the pixels drawn from A, B, C and D with repetitions. Every
 * interior pixel becomes a 6x6 block of the output image.
 */
public class Kernel_XCSOFI6 extends Kernel_XCSOFIn {

    public Kernel_XCSOFI6() {
        // Order 6; true lets one pixel appear in a subset more than once.
        super(6, true);
    }
}
