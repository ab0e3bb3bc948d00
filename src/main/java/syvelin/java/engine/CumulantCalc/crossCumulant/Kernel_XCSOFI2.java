package syvelin.java.engine.CumulantCalc.crossCumulant;

/**
 * Computes second-order cross-cumulants, the pixels drawn from A, B, C and D with repetitions. Every
 * interior pixel becomes a 2x2 block of the output image.
 */
public class Kernel_XCSOFI2 extends Kernel_XCSOFIn {

    public Kernel_XCSOFI2() {
        // Order 2; true lets one pixel appear in a subset more than once.
        super(2, true);
    }
}
