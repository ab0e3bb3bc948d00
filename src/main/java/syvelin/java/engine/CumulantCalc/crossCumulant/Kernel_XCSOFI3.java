package syvelin.java.engine.CumulantCalc.crossCumulant;

/**
 * Computes third-order cross-cumulants, the pixels drawn from A, B, C and D with repetitions. Every
 * interior pixel becomes a 3x3 block of the output image.
 */
public class Kernel_XCSOFI3 extends Kernel_XCSOFIn {

    public Kernel_XCSOFI3() {
        // Order 3; true lets one pixel appear in a subset more than once.
        super(3, true);
    }
}
