/*
 * Computes, on a device through Aparapi, fifth-order cross-cumulant values for each pixel of an
 * image stack together with its right, lower and diagonal neighbours. SOFIAlgorithm uploads the
 * frame-major stack and the output buffer once. It then runs the same kernel twice, with one work
 * item per pixel: the first pass removes each pixel's temporal mean in place, and the second
 * accumulates moments of four pixels and combines them into 25 values. The field subtractMeanPass
 * selects the pass. Running two separate executes means every neighbour is mean-free before any
 * moment reads it.
 */
package syvelin.java.engine.CumulantCalc.crossCumulant;

import com.aparapi.Kernel;
import com.aparapi.Range;

public class Kernel_XCSOFI5 extends Kernel {

    /**
     * Output grid of interiorWidth*5 columns by interiorHeight*5 rows, in which each interior
     * pixel owns one 5x5 tile.
     */
    float[] dataOut;
    /**
     * Stack stored frame after frame: pixel p of frame t sits at p + t*widthHeight, so it must
     * hold at least widthHeight*nFrames values.
     */
    float[] data;
    int width, height, widthHeight, nFrames;
    /**
     * Margins trimmed from the left/top (1) and right/bottom (2); only pixels inside them are
     * written to dataOut.
     */
    int xMargin1, yMargin1, xMargin2, yMargin2;
    int interiorWidth, interiorHeight, interiorWidthHeight;
    // true: pass that subtracts the temporal mean; false: cumulant pass
    boolean subtractMeanPass;

    /**
     * Both executes share the device buffers made by put, and only dataOut is read back with get.
     */
    public float[] SOFIAlgorithm(float[] data, int width, int height, int nFrames, int xMargin1, int yMargin1, int xMargin2, int yMargin2, int interiorWidth, int interiorHeight) {
        subtractMeanPass = true;
        this.data = data;
        this.width = width;
        this.height = height;
        widthHeight = width * height;
        this.xMargin1 = xMargin1;
        this.yMargin1 = yMargin1;
        this.xMargin2 = xMargin2;
        this.yMargin2 = yMargin2;
        this.nFrames = nFrames;
        this.interiorWidth = interiorWidth;
        this.interiorHeight = interiorHeight;
        interiorWidthHeight = interiorWidth * interiorHeight;
        // Holds 25 values per interior pixel.
        dataOut = new float[interiorWidthHeight * 5 * 5];

        // In explicit mode buffers move only on put and get, so the second execute reuses the
        // mean-subtracted device data without uploading it again.
        setExplicit(true);
        put(this.data);
        put(dataOut);
        execute(Range.create(widthHeight));
        // The flag is flipped only after the first execute returns, because the second pass reads
        // neighbours p+1 and p+width that belong to other work items.
        subtractMeanPass = false;
        execute(Range.create(widthHeight));
        get(dataOut);

        return dataOut;
    }

    public void run() {
        int p = getGlobalId();
        int y = p / width;
        int x = p - (y * width);
        // Maps the pixel to the top-left of its tile. For example, with interiorWidth 10 and a
        // pixel 2 right and 1 below the margins, xout=10, yout=5 and pout=10+5*50=260. For margin
        // pixels pout is negative, but it is only used inside the margin test.
        int xout = (x - xMargin1) * 5;
        int yout = (y - yMargin1) * 5;
        int pout = xout + yout * interiorWidth * 5;
        if (subtractMeanPass) {
            subtractMean(p);
        } else {
            cumulantCalculation(p, x, y, pout);
        }
    }

    /**
     * Builds the mean by adding each sample divided by nFrames rather than dividing one total,
     * then subtracts it from every frame; with nFrames zero neither loop runs.
     */
    private void subtractMean(int p) {
        float ave = 0;
        for (int t = 0; t < nFrames; t++) {
            ave += data[p + t * widthHeight] / nFrames;
        }
        for (int t = 0; t < nFrames; t++) {
            data[p + t * widthHeight] = data[p + t * widthHeight] - ave;
        }
    }

    private void cumulantCalculation(int p, int x, int y, int pout) {
        float AAAAA = 0, AAAAB = 0, AAABB = 0, AABBB = 0, ABBBB = 0;
        float AAAAD = 0, AAAAC = 0, AABBD = 0, AABBC = 0, BBBBC = 0, AAADD = 0, AADDB = 0, AAACC = 0, BBBDD = 0, BBBDC = 0, AADDD = 0, AADDC = 0, BBDDD = 0, AACCC = 0, BBCCD = 0, ADDDD = 0, BDDDD = 0, DDCCA = 0, DDCCB = 0, ACCCC = 0;
        float AAA = 0, AAB = 0, AAC = 0, AAD = 0, ABB = 0, ABC = 0, ABD = 0, ACC = 0, ACD = 0, ADB = 0, ADD = 0, BBB = 0, BBC = 0, BBD = 0, BCC = 0, BCD = 0, BDD = 0, CCC = 0, CCD = 0, CDD = 0, DDD = 0;
        float AA = 0, AB = 0, AC = 0, AD = 0, BB = 0, BC = 0, BD = 0, CC = 0, CD = 0, DD = 0;
        for (int t = 0; t < nFrames; t++) {
            // Keeps the reads of x+1 and y+1 inside the frame. Pixels failing this test skip every
            // frame, so all their sums stay zero.
            if ((x > 0) && (y > 0) && (x < width - 2) && (y < height - 2)) {
                // A is the pixel itself, B the one to its right, D the one below, and C the
                // diagonal one below-right.
                float A = data[p + t * widthHeight];
                float B = data[p + 1 + t * widthHeight];
                float C = data[p + 1 + width + t * widthHeight];
                float D = data[p + width + t * widthHeight];
                // Each sum is a per-frame average, built by adding term/nFrames. Because the means
                // were removed, these are central moments of orders five, three and two.
                AAAAA += A * A * A * A * A / nFrames;
                AAAAB += A * A * A * A * B / nFrames;
                AAABB += A * A * A * B * B / nFrames;
                AABBB += A * A * B * B * B / nFrames;
                ABBBB += A * B * B * B * B / nFrames;
                AAAAD += A * A * A * A * D / nFrames;
                AAAAC += A * A * A * A * C / nFrames;
                AABBD += A * A * B * B * D / nFrames;
                AABBC += A * A * B * B * C / nFrames;
                BBBBC += B * B * B * B * C / nFrames;
                AAADD += A * A * A * D * D / nFrames;
                AADDB += A * A * B * D * D / nFrames;
                AAACC += A * A * A * C * C / nFrames;
                BBBDD += B * B * B * D * D / nFrames;
                BBBDC += B * B * B * D * C / nFrames;
                AADDD += A * A * D * D * D / nFrames;
                AADDC += A * A * D * D * C / nFrames;
                BBDDD += B * B * D * D * D / nFrames;
                AACCC += A * A * C * C * C / nFrames;
                BBCCD += B * B * D * C * C / nFrames;
                ADDDD += A * D * D * D * D / nFrames;
                BDDDD += B * D * D * D * D / nFrames;
                DDCCA += A * D * D * C * C / nFrames;
                DDCCB += B * D * D * C * C / nFrames;
                ACCCC += A * C * C * C * C / nFrames;
                AAA += A * A * A / nFrames;
                AAB += A * A * B / nFrames;
                AAC += A * A * C / nFrames;
                AAD += A * A * D / nFrames;
                ABB += A * B * B / nFrames;
                ABC += A * B * C / nFrames;
                ABD += A * B * D / nFrames;
                ACC += A * C * C / nFrames;
                ACD += A * C * D / nFrames;
                ADB += A * D * B / nFrames;
                ADD += A * D * D / nFrames;
                BBB += B * B * B / nFrames;
                BBC += B * B * C / nFrames;
                BBD += B * B * D / nFrames;
                BCC += B * C * C / nFrames;
                BCD += B * C * D / nFrames;
                BDD += B * D * D / nFrames;
                CCC += C * C * C / nFrames;
                CCD += C * C * D / nFrames;
                CDD += C * D * D / nFrames;
                DDD += D * D * D / nFrames;
                AA += A * A / nFrames;
                AB += A * B / nFrames;
                AC += A * C / nFrames;
                AD += A * D / nFrames;
                BB += B * B / nFrames;
                BC += B * C / nFrames;
                BD += B * D / nFrames;
                CC += C * C / nFrames;
                CD += C * D / nFrames;
                DD += D * D / nFrames;
            }
        }
        // Only pixels inside the margins get a tile. A pixel inside them that failed the neighbour
        // test writes abs(0) = 0 in all 25 entries.
        if ((x >= xMargin1) && (x < width - xMargin2) && (y >= yMargin1) && (y < height - yMargin2)) {
            // Each entry subtracts products of second- and third-order moments from a fifth-order
            // one and stores the magnitude via Kernel.abs. Offsets 0..4 fill the first tile row.
            dataOut[pout] = abs(AAAAA - 10 * AA * AAA);
            dataOut[pout + 1] = abs(AAAAB - 6 * AA * AAB - 4 * AAA * AB);
            dataOut[pout + 2] = abs(AAABB - 3 * AA * ABB - AAA * BB - 6 * AB * AAB);
            dataOut[pout + 3] = abs(AABBB - AA * BBB - 3 * AAB * BB - 6 * ABB * AB);
            dataOut[pout + 4] = abs(ABBBB - 4 * AB * BBB - 6 * ABB * BB);
            // interiorWidth*5 is one output row, so adding interiorWidth*5*k places the values in
            // tile row k. Tiles stay within their row only if interiorWidth is at least width -
            // xMargin1 - xMargin2.
            dataOut[pout + interiorWidth * 5] = abs(AAAAD - 6 * AA * AAD - 4 * AAA * AD);
            dataOut[pout + 1 + interiorWidth * 5] = abs(AAAAC - 6 * AA * AAC - 4 * AAA * AC);
            dataOut[pout + 2 + interiorWidth * 5] = abs(AABBD - AA * BBD - 2 * AAB * BD - 4 * ABD * AB - 2 * AD * ABB - AAD * BB);
            dataOut[pout + 3 + interiorWidth * 5] = abs(AABBC - AA * BBC - 2 * AAB * BC - 4 * ABC * AB - 2 * AC * ABB - AAC * BB);
            dataOut[pout + 4 + interiorWidth * 5] = abs(BBBBC - 6 * BB * BBC - 4 * BBB * BC);
            // Third tile row, offset two output rows (interiorWidth*10).
            dataOut[pout + interiorWidth * 10] = abs(AAADD - 3 * AA * ADD - AAA * DD - 6 * AD * AAD);
            dataOut[pout + 1 + interiorWidth * 10] = abs(AADDB - AA * BDD - 2 * AAD * BD - 4 * ADB * AD - 2 * AB * ADD - AAB * DD);
            dataOut[pout + 2 + interiorWidth * 10] = abs(AAACC - 3 * AA * ACC - AAA * CC - 6 * AC * AAC);
            dataOut[pout + 3 + interiorWidth * 10] = abs(BBBDD - 3 * BB * BDD - BBB * DD - 6 * BD * BBD);
            dataOut[pout + 4 + interiorWidth * 10] = abs(BBBDC - 3 * BB * BCD - BBB * CD - 3 * BC * BBD - 3 * BBC * BD);
            // Fourth tile row, offset three output rows.
            dataOut[pout + interiorWidth * 15] = abs(AADDD - AA * DDD - 3 * AAD * DD - 6 * ADD * AD);
            dataOut[pout + 1 + interiorWidth * 15] = abs(AADDC - AA * CDD - 2 * AAD * CD - 4 * ACD * AD - 2 * AC * ADD - AAC * DD);
            dataOut[pout + 2 + interiorWidth * 15] = abs(BBDDD - BB * DDD - 3 * BBD * DD - 6 * BDD * BD);
            dataOut[pout + 3 + interiorWidth * 15] = abs(AACCC - AA * CCC - 3 * AAC * CC - 6 * ACC * AC);
            dataOut[pout + 4 + interiorWidth * 15] = abs(BBCCD - BB * CCD - 2 * BBC * CD - 4 * BCD * BC - 2 * BD * BCC - BBD * CC);
            // Last tile row, offset four output rows; its final entry at pout + 4 +
            // interiorWidth*20 is the tile's bottom-right corner.
            dataOut[pout + interiorWidth * 20] = abs(ADDDD - 4 * AD * DDD - 6 * ADD * DD);
            dataOut[pout + 1 + interiorWidth * 20] = abs(BDDDD - 4 * BD * DDD - 6 * BDD * DD);
            dataOut[pout + 2 + interiorWidth * 20] = abs(DDCCA - DD * ACC - 2 * CDD * AC - 4 * ACD * CD - 2 * AD * CCD - ADD * CC);
            dataOut[pout + 3 + interiorWidth * 20] = abs(DDCCB - DD * BCC - 2 * CDD * BC - 4 * BCD * CD - 2 * BD * CCD - BDD * CC);
            dataOut[pout + 4 + interiorWidth * 20] = abs(ACCCC - 4 * AC * CCC - 6 * ACC * CC);
        }
    }
}
