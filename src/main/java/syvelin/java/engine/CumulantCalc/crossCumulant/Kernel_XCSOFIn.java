package syvelin.java.engine.CumulantCalc.crossCumulant;

import com.aparapi.Kernel;
import com.aparapi.Range;

/**
 * Computes cross-cumulants of order 2 to 6 from a table of pixel offsets, one work item per
 * pixel. Every interior pixel becomes an order x order block of the output image; its sub-pixel
 * (i, j) is the absolute cross-cumulant of the order pixels whose centroid lies at
 * (x + i/order, y + j/order). The named kernels of each order hand this kernel their order and
 * whether pixels may repeat.
 */
public class Kernel_XCSOFIn extends Kernel {

    float[] dataOut;
    float[] data;
    int width, height, widthHeight, nFrames;
    int xMargin1, yMargin1, xMargin2, yMargin2;
    int interiorWidth, interiorHeight, interiorWidthHeight;
    // true: pass that subtracts the temporal mean; false: cumulant pass
    boolean subtractMeanPass;
    /**
     * nSubsets = 2^order subsets of the pixels, as bit masks with bit k for pixel k; maxBlocks =
     * order / 2 because every block holds two or more pixels.
     */
    int order, nSubsets, nPartitions, maxBlocks;
    // The k-th pixel of sub-pixel (i, j) lies at (x, y) + (xOffset, yOffset)[(i + j * order) * order + k].
    int[] xOffset, yOffset;
    // For zero-mean traces the cumulant is the sum over the partitions of the pixels into blocks
    // of two or more of partitionWeight * the product of the block moments. Block b of partition
    // q is the bit mask partitionBlocks[q * maxBlocks + b] of the pixels in it, 0 past its last.
    int[] partitionBlocks;
    float[] partitionWeights;
    // Workspace of nSubsets values per pixel: the product over the pixels of each subset in one
    // frame, and its mean over the frames.
    float[] products, moments;

    /**
     * With repetitions the pixels are drawn from A=(x,y), B=(x+1,y), C=(x+1,y+1) and D=(x,y+1).
     * Without, they are distinct pixels of the 4x4 neighbourhood x-1..x+2, y-1..y+2, as close
     * together as the centroid allows.
     */
    public Kernel_XCSOFIn(int order, boolean allowReps) {
        this.order = order;
        nSubsets = 1 << order;
        xOffset = new int[order * order * order];
        yOffset = new int[order * order * order];
        for (int j = 0; j < order; j++) {
            for (int i = 0; i < order; i++) {
                int first = (i + j * order) * order;
                if (allowReps) {
                    // c pixels C, i - c pixels B and j - c pixels D; the rest are A.
                    int c = Math.min(i, j);
                    // For order 3, (i, j) = (2, 1) gives C, B, A: x offsets 1, 1, 0 and y offsets
                    // 1, 0, 0, summing to (2, 1).
                    for (int k = 0; k < order; k++) {
                        xOffset[first + k] = (k < i) ? 1 : 0;
                        yOffset[first + k] = (k < c || k >= order - (j - c)) ? 1 : 0;
                    }
                } else {
                    int bestSpread = Integer.MAX_VALUE;
                    // Bit q of set is the pixel at offset (q % 4 - 1, q / 4 - 1); only sets of
                    // exactly order pixels count.
                    for (int set = 0; set < 1 << 16; set++) {
                        if (Integer.bitCount(set) != order) {
                            continue;
                        }
                        int sumX = 0, sumY = 0, spread = 0;
                        for (int q = 0; q < 16; q++) {
                            if ((set >> q & 1) == 1) {
                                sumX += q % 4 - 1;
                                sumY += q / 4 - 1;
                                spread += (q % 4 - 1) * (q % 4 - 1) + (q / 4 - 1) * (q / 4 - 1);
                            }
                        }
                        // Offsets summing to (i, j) put the centroid at (x + i/order, y +
                        // j/order). Spread is taken from (x, y), and a tie keeps the lower set.
                        if (sumX == i && sumY == j && spread < bestSpread) {
                            bestSpread = spread;
                            for (int q = 0, k = 0; q < 16; q++) {
                                if ((set >> q & 1) == 1) {
                                    xOffset[first + k] = q % 4 - 1;
                                    yOffset[first + k] = q / 4 - 1;
                                    k++;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Each partition is a labelling of the pixels with block numbers in order of first use.
        maxBlocks = order / 2;
        // Order 6 keeps 41 partitions and order 7 keeps 162, so these 256 slots serve orders up to
        // 7.
        int[] blocks = new int[256 * maxBlocks];
        float[] weights = new float[256];
        int labellings = (int) Math.pow(order, order);
        for (int labelling = 0; labelling < labellings; labelling++) {
            int[] masks = new int[order];
            int lastBlock = -1;
            boolean valid = true;
            for (int k = 0, rest = labelling; k < order; k++, rest /= order) {
                int block = rest % order;
                // Labels may rise only by one over the largest so far, so each partition appears
                // once: 0,1,1,0 passes, 1,0,0,1 does not.
                valid &= block <= lastBlock + 1;
                lastBlock = Math.max(lastBlock, block);
                masks[block] |= 1 << k;
            }
            for (int b = 0; b <= lastBlock; b++) {
                // A single-pixel block would bring in a first moment, which is zero after
                // centring, so such partitions are dropped.
                valid &= Integer.bitCount(masks[b]) >= 2;
            }
            if (valid) {
                // (-1)^(blocks - 1) * (blocks - 1)!
                float weight = 1;
                for (int f = 1; f <= lastBlock; f++) {
                    weight *= -f;
                }
                // Order 4 keeps {0123} with weight 1 and the three pairings with weight -1.
                weights[nPartitions] = weight;
                System.arraycopy(masks, 0, blocks, nPartitions * maxBlocks, lastBlock + 1);
                nPartitions++;
            }
        }
        partitionBlocks = blocks;
        partitionWeights = weights;
    }

    /**
     * data is frame-major: pixel p of frame t sits at p + t * width * height. The output holds
     * interiorWidth * order by interiorHeight * order values.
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
        dataOut = new float[interiorWidthHeight * order * order];
        // Each pixel has its own nSubsets slots, 64 floats per array for order 6, so work items
        // never share workspace.
        products = new float[widthHeight * nSubsets];
        moments = new float[widthHeight * nSubsets];

        // As in Kernel_XCSOFI5, every pixel is centred before any cumulant reads its neighbours.
        setExplicit(true);
        put(this.data);
        put(dataOut);
        put(products);
        put(moments);
        put(xOffset);
        put(yOffset);
        put(partitionBlocks);
        put(partitionWeights);
        execute(Range.create(widthHeight));
        subtractMeanPass = false;
        execute(Range.create(widthHeight));
        get(dataOut);

        return dataOut;
    }

    public void run() {
        int p = getGlobalId();
        int y = p / width;
        int x = p - (y * width);
        if (subtractMeanPass) {
            subtractMean(p);
        } else {
            cumulantCalculation(p, x, y);
        }
    }

    private void subtractMean(int p) {
        float ave = 0;
        for (int t = 0; t < nFrames; t++) {
            ave += data[p + t * widthHeight] / nFrames;
        }
        for (int t = 0; t < nFrames; t++) {
            data[p + t * widthHeight] = data[p + t * widthHeight] - ave;
        }
    }

    private void cumulantCalculation(int p, int x, int y) {
        int w = p * nSubsets;
        // Pixels in the margins write nothing, so their moments are not taken.
        boolean interior = (x >= xMargin1) && (x < width - xMargin2) && (y >= yMargin1) && (y < height - yMargin2);
        for (int s = 0; interior && s < order * order; s++) {
            for (int m = 0; m < nSubsets; m++) {
                moments[w + m] = 0;
            }
            // Same neighbour test as Kernel_XCSOFI5: pixels that fail it keep all moments at zero.
            if ((x > 0) && (y > 0) && (x < width - 2) && (y < height - 2)) {
                // Offsets lie in -1..2, so inside this test every read stays in the frame.
                for (int t = 0; t < nFrames; t++) {
                    // The product of subset m is that of m without its highest pixel, times that pixel.
                    products[w] = 1;
                    int top = 0;
                    for (int m = 1; m < nSubsets; m++) {
                        // m has reached the next power of two, so pixel top is its highest; e.g. m
                        // = 6 is products[2] times pixel 2.
                        if (m == 2 << top) {
                            top++;
                        }
                        int k = s * order + top;
                        products[w + m] = products[w + m - (1 << top)] * data[p + xOffset[k] + yOffset[k] * width + t * widthHeight];
                        // Zero frames leave every moment at 0, so the pixel gets 0.
                        moments[w + m] += products[w + m] / nFrames;
                    }
                }
            }
            float cumulant = 0;
            for (int q = 0; q < nPartitions; q++) {
                float term = partitionWeights[q];
                for (int b = 0; b < maxBlocks; b++) {
                    int mask = partitionBlocks[q * maxBlocks + b];
                    if (mask != 0) {
                        // Zero masks only pad partitions with fewer than maxBlocks blocks.
                        term *= moments[w + mask];
                    }
                }
                cumulant += term;
            }
            // For order 2, s = 3 is (i, j) = (1, 1); pixel (xMargin1 + 3, yMargin1 + 1) writes at
            // column 7, row 3.
            int xout = (x - xMargin1) * order + s % order;
            int yout = (y - yMargin1) * order + s / order;
            dataOut[xout + yout * interiorWidth * order] = abs(cumulant);
        }
    }
}
