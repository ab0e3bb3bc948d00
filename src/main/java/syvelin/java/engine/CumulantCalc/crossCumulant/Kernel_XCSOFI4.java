package syvelin.java.engine.CumulantCalc.crossCumulant;

/**
 * Computes fourth-order cross-cumulants, the pixels drawn from A, B, C and D with repetitions. Every
 * interior pixel becomes a 4x4 block of the output image.
 */
public class Kernel_XCSOFI4 extends Kernel_XCSOFIn {

    public Kernel_XCSOFI4() {
        // Order 4; true lets one pixel appear in a subset more than once.
        super(4, true);
    }
}
