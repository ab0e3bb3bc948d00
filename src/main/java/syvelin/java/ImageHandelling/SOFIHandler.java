/*
 * Turns an ImageJ image stack into one SOFI cumulant image per time point and stacks the results
 * into a new ImageStack, which can be linearised afterwards. Preferences choose the kernel family
 * and the order. handleImageDataForSOFI sets the shared fields (sizes, method and order indices,
 * sigma) and splits the frames into time points. It passes each substack either whole to
 * passToKernelLauncher or tile by tile to passBlocksToKernelLauncher, and both send the pixels
 * through launchSOFIKernels. The cross-cumulant path enlarges the output by the order, then crops
 * margins and runs XCPixelCorrections, whose sigma overwrites the shared field. Because the
 * launchers shrink the output-size fields, those fields are reset before each time point;
 * smartBlock must run after fPerTimePoint is known, since it writes the block-size preferences the
 * blocked launcher reads.
 */
package syvelin.java.ImageHandelling;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import nanoj_common.java.aparapi.CLDevicesInfo;
import nanoj_common.java.array.ImageStackToFromArray;

import syvelin.java.engine.CumulantCalc.Kernel_AVE;
import syvelin.java.engine.CumulantCalc.autoCumulant.Kernel_ACSOFI2;
import syvelin.java.engine.CumulantCalc.autoCumulant.Kernel_ACSOFI3;
import syvelin.java.engine.CumulantCalc.autoCumulant.Kernel_ACSOFI4;
import syvelin.java.engine.CumulantCalc.autoCumulant.Kernel_ACSOFI5;
import syvelin.java.engine.CumulantCalc.autoCumulant.Kernel_ACSOFI6;
import syvelin.java.engine.CumulantCalc.autoCumulant.Kernel_ACSOFI7;
import syvelin.java.engine.CumulantCalc.autoCumulant.Kernel_ACSOFI8;
import syvelin.java.engine.CumulantCalc.autoCumulant.Kernel_ACSOFI9;
import syvelin.java.engine.CumulantCalc.crossCumulant.Kernel_XCSOFI2;
import syvelin.java.engine.CumulantCalc.crossCumulant.Kernel_XCSOFI3;
import syvelin.java.engine.CumulantCalc.crossCumulant.Kernel_XCSOFI4;
import syvelin.java.engine.CumulantCalc.crossCumulant.Kernel_XCSOFI5;
import syvelin.java.engine.CumulantCalc.crossCumulant.Kernel_XCSOFI6;
import syvelin.java.engine.CumulantCalc.crossCumulantNoRep.Kernel_XCSOFI2NoRep;
import syvelin.java.engine.CumulantCalc.crossCumulantNoRep.Kernel_XCSOFI3NoRep;
import syvelin.java.engine.CumulantCalc.crossCumulantNoRep.Kernel_XCSOFI4NoRep;
import syvelin.java.engine.CumulantCalc.crossCumulantNoRep.Kernel_XCSOFI5NoRep;
import syvelin.java.engine.CumulantCalc.crossCumulantNoRep.Kernel_XCSOFI6NoRep;
import syvelin.java.engine.LineariseSOFIImp;
import syvelin.java.engine.XCPixelCorrections;

public class SOFIHandler {

    /**
     * widthOut and heightOut are set per time point and then shrunk in place by the cross-cumulant
     * paths, so their value depends on when they are read. methodIdx is 0 for auto-cumulant, 1 for
     * cross-cumulant and 2 otherwise; orderIdx is 1 for AVE and 2 to 9 for the cumulant order.
     */
    int nFrames, width, height, widthHeight, nFramesOut, widthOut, heightOut, widthHeightOut,
            fPerTimePoint, methodIdx, orderIdx;
    /**
     * Starts from the preference each call; the cross-cumulant correction replaces it, so later
     * time points and the linearisation see the corrected value, not the preference.
     */
    float sigma;

    public ImageStack handleImageDataForSOFI(ImagePlus imp) {

        nFrames = imp.getNSlices();
        width = imp.getWidth();
        height = imp.getHeight();
        widthHeight = width * height;

        // Divides a FWHM by 2*sqrt(2 ln 2) ≈ 2.35482 to get a Gaussian sigma; the default 3 gives
        // about 1.274.
        sigma = (float) Prefs.get("NJ.QS.sigma", 3d) / 2.35482f;
        int LRiterations = (int) Prefs.get("NJ.QS.LRiterations", 50d);
        boolean deconvolve = Prefs.get("NJ.QS.deconvolve", false);
        String method = Prefs.get("NJ.QS.method", "Balanced");
        String order = Prefs.get("NJ.QS.order", "2nd");
        // Any other method string, including the default "Balanced", maps to index 2.
        if (method.equals("Auto-Cumulant")) {
            methodIdx = 0;
        } else if (method.equals("Cross-Cumulant")) {
            methodIdx = 1;
        } else {
            methodIdx = 2;
        }
        // Any unmatched order string maps to 9, the highest order.
        if (order.equals("AVE")) {
            orderIdx = 1;
        } else if (order.equals("2nd")) {
            orderIdx = 2;
        } else if (order.equals("3rd")) {
            orderIdx = 3;
        } else if (order.equals("4th")) {
            orderIdx = 4;
        } else if (order.equals("5th")) {
            orderIdx = 5;
        } else if (order.equals("6th")) {
            orderIdx = 6;
        } else if (order.equals("7th")) {
            orderIdx = 7;
        } else if (order.equals("8th")) {
            orderIdx = 8;
        } else {
            orderIdx = 9;
        }

        // 0 means the whole stack forms a single time point.
        fPerTimePoint = (int) Prefs.get("NJ.QS.fpt", 0d);
        if (fPerTimePoint == 0) {
            fPerTimePoint = nFrames;
        }

        // Ceiling division, so a trailing partial group becomes its own shorter time point: 250
        // frames at 100 per point gives 3 outputs, the last built from 50 frames.
        if (nFrames % fPerTimePoint != 0) {
            nFramesOut = nFrames / fPerTimePoint + 1;
        } else {
            nFramesOut = nFrames / fPerTimePoint;
        }

        FloatProcessor[] SOFItimepoints = new FloatProcessor[nFramesOut];

        boolean smartBlocking = Prefs.get("NJ.QS.smartBlocked", true);
        boolean manBlocking = Prefs.get("NJ.QS.manBlocked", false);

        boolean blocked = false;
        // Smart blocking takes precedence over manual blocking; it writes the tBlock, xBlock and
        // yBlock preferences that passBlocksToKernelLauncher reads, and divides by fPerTimePoint,
        // which is why it runs after that is set.
        if (smartBlocking) {
            blocked = true;
            smartBlock();
        } else if (manBlocking) {
            blocked = true;
        }

        for (int timePoint = 0; timePoint < nFramesOut; timePoint++) {
            IJ.log("Time point " + (timePoint + 1) + " analysis started...");
            int firstFrame = fPerTimePoint * timePoint;
            // lastFrame is inclusive and clamped to the stack's last frame for a final partial
            // group.
            int lastFrame = Math.min((fPerTimePoint * (timePoint + 1) - 1), nFrames - 1);

            // set output size:
            if (methodIdx == 1) {
                // Cross-cumulant output grows by the order on each axis (100×80 at order 3 gives
                // 300×240); both branches reassign the sizes every time point because the
                // launchers shrink them after cropping.
                widthOut = width * orderIdx;
                heightOut = height * orderIdx;
            } else {
                widthOut = width;
                heightOut = height;
            }

            ImageStack timePointDataIms = timePointStackFromImp(imp, firstFrame, lastFrame);

            ImageStack timePointDataImsOut;

            if (blocked) {
                timePointDataImsOut = passBlocksToKernelLauncher(timePointDataIms);
            } else {
                timePointDataImsOut = passToKernelLauncher(timePointDataIms);
            }


            // Only slice 1 of the launcher result is kept as this time point's image.
            SOFItimepoints[timePoint] = timePointDataImsOut.getProcessor(1).convertToFloatProcessor();

        }

        // Every time point takes the size of the first; the crop depends only on width, height and
        // order, so all time points match.
        ImageStack imsOut = new ImageStack(SOFItimepoints[0].getWidth(), SOFItimepoints[0].getHeight());
        for (int t = 0; t < nFramesOut; t++) {
            imsOut.addSlice(SOFItimepoints[t]); 
        }

        
        // Linearisation gets the sigma left by the last pixel correction, or the preference value
        // for other methods, plus the order.
        if (deconvolve) {
            LineariseSOFIImp myLinearisation = new LineariseSOFIImp();
            imsOut = myLinearisation.linearise(imsOut,sigma, orderIdx,LRiterations);  
        }
        
        return imsOut;
    }

    /**
     * Runs the kernels once over the whole substack with zero margins and the full frame as
     * interior; cross-cumulant results are then cropped, corrected and their sigma recorded.
     */
    private ImageStack passToKernelLauncher(ImageStack ims) {

        XCPixelCorrections myCorrection = new XCPixelCorrections();

        float[] data = ImageStackToFromArray.ImageStackToFloatArray(ims);

        float[] dataOut = launchSOFIKernels(methodIdx, orderIdx, data, width, height, ims.getSize(), 0, 0, 0, 0, width, height);

        if (methodIdx != 1) {
            return ImageStackToFromArray.ImageStackFromFloatArray(dataOut, widthOut, heightOut);
        } else {
            // The kernel output is still laid out at the uncropped width, so that width is saved
            // for indexing before the fields shrink.
            int originalWidthOut = widthOut;
            widthOut -= 3 * orderIdx;
            heightOut -= 3 * orderIdx;
            // widthHeightOut must be updated before cropMargins, which sizes its result from it.
            widthHeightOut = widthOut * heightOut;
            float[] dataOutCropped = cropMargins(dataOut,originalWidthOut);

            // The correction starts from the current sigma, which after the first time point is
            // whatever a previous correction left.
            float[] dataOutCorrected = myCorrection.correctPixels(dataOutCropped, widthOut, heightOut, orderIdx, sigma);
            sigma = myCorrection.getSigma();
            return ImageStackToFromArray.ImageStackFromFloatArray(dataOutCorrected, widthOut, heightOut);
        }


    }

    /**
     * Tiles the substack in x, y and time, runs each tile with a context margin, and writes each
     * tile's interior into a full-size image per time block. The time blocks are then averaged,
     * and cross-cumulant results are cropped and corrected first.
     */
    private ImageStack passBlocksToKernelLauncher(ImageStack ims) {
        int fInStack  = ims.getSize();
        int tBlock = (int) Prefs.get("NJ.QS.tBlock", 0d);
        if (tBlock == 0) {
            tBlock = fInStack;
        }
        int xBlock = (int) Prefs.get("NJ.QS.xBlock", 64d);
        int yBlock = (int) Prefs.get("NJ.QS.yBlock", 64d);

        // Extra pixels read on each side of a tile, clipped at the image edges, so the kernels see
        // neighbours across tile borders.
        int margin = 2;

        IJ.log("Using block sizes...\nx = " + xBlock + "\ny = " + yBlock + "\nt = " + tBlock + "\n");

        int nOfBlocksInX, nOfBlocksInY, nOfBlocksInT;
        // Ceiling divisions; the last tile on each axis may be shorter than the block size.
        if ((width % xBlock) != 0) {
            nOfBlocksInX = (width / xBlock) + 1;
        } else {
            nOfBlocksInX = width / xBlock;
        }
        if ((height % yBlock) != 0) {
            nOfBlocksInY = (height / yBlock) + 1;
        } else {
            nOfBlocksInY = height / yBlock;
        }
        if ((fInStack % tBlock) != 0) {
            nOfBlocksInT = (fInStack / tBlock) + 1;
        } else {
            nOfBlocksInT = fInStack / tBlock;
        }

        // One full-size output image per time block, sized from widthOut and heightOut before any
        // cropping.
        float[][] dataOut = new float[nOfBlocksInT][widthOut*heightOut];

        int countBlocks = 0;

        for (int nbt = 0; nbt < nOfBlocksInT; nbt++) {
            for (int nby = 0; nby < nOfBlocksInY; nby++) {
                for (int nbx = 0; nbx < nOfBlocksInX; nbx++) {
                    // Block that outputs

                    countBlocks++;
                    IJ.log("Analysing Block " + countBlocks + "\n");

                    int x0 = nbx * xBlock;
                    int y0 = nby * yBlock;

                    // Block that inputs
                    int xStart = Math.max(x0 - margin, 0);
                    int yStart = Math.max(y0 - margin, 0);
                    int xEnd = Math.min(x0 + xBlock + margin, width) - 1;
                    int yEnd = Math.min(y0 + yBlock + margin, height) - 1;

                    int tStart = nbt * tBlock;
                    // tEnd is inclusive; the last time block may hold fewer frames than tBlock.
                    int tEnd = Math.min(tStart + tBlock, fInStack) - 1;

                    // True values
                    int xTrueBlockInt = Math.min(xBlock, width - x0);
                    int yTrueBlockInt = Math.min(yBlock, height - y0);
                    // Input tile size, including whatever margins fit inside the image.
                    int xTrueBlock = xEnd - xStart + 1;
                    int yTrueBlock = yEnd - yStart + 1;
                    int tTrueBlock = Math.min(tBlock, fInStack - tStart);

                    // Margins actually present on each side. With width 100 and xBlock 64, tile 0
                    // reads columns 0..65 (xMargin1 0, xMargin2 2, interior 64); tile 1 has x0 64
                    // and reads 62..99 (xMargin1 2, xMargin2 0, interior 36).
                    int xMargin1 = x0 - xStart;
                    int yMargin1 = y0 - yStart;
                    int xMargin2 = xEnd - (x0 + xTrueBlockInt) + 1;
                    int yMargin2 = yEnd - (y0 + yTrueBlockInt) + 1;

                    // Frame bounds are shifted by one because ImageJ numbers stack slices from 1.
                    float[] blockData = ImageStackToFromArray.ImageStackToFloatArray(ims, xStart, xEnd, yStart, yEnd, tStart + 1, tEnd + 1);

                    // The kernel receives the padded tile and the margins on each side, and its
                    // result is read as the interior only, row-major.
                    float[] blockDataOut = launchSOFIKernels(methodIdx, orderIdx, blockData, xTrueBlock, yTrueBlock, tTrueBlock, xMargin1, yMargin1, xMargin2, yMargin2, xTrueBlockInt, yTrueBlockInt);


                    // Write out data:
                    if (methodIdx == 1) {
                        // Cross-cumulant output has order times as many pixels per axis, so the
                        // interior size and the tile origin are both scaled to land in the
                        // enlarged image.
                        xTrueBlockInt *= orderIdx;
                        yTrueBlockInt *= orderIdx;
                        x0 *= orderIdx;
                        y0 *= orderIdx;
                    }

                    for (int y = 0; y < yTrueBlockInt; y++) {
                        for (int x = 0; x < xTrueBlockInt; x++) {
                            // Tiles cover disjoint rectangles, so the tiles of one time block fill
                            // the image without overlap.
                            dataOut[nbt][x + x0 + widthOut * (y + y0)] = blockDataOut[y * xTrueBlockInt + x];
                        }   
                    }
                }
            }
        }

        if (methodIdx != 1) {

            // Each time block is weighted 1/nOfBlocksInT, an equal-weight mean even when the last
            // block holds fewer frames.
            float [] aveDataOut = new float[widthOut*heightOut];
            for (int nbt = 0; nbt<nOfBlocksInT; nbt++) {
                for (int p = 0; p<dataOut[0].length; p++) {
                    aveDataOut[p] += dataOut[nbt][p]/nOfBlocksInT;
                }
            }

            return ImageStackToFromArray.ImageStackFromFloatArray(aveDataOut, widthOut, heightOut);
        } else {
            // The same crop and correction as the unblocked path, applied to each time block
            // separately.
            XCPixelCorrections myCorrection = new XCPixelCorrections();
            int originalWidthOut = widthOut;
            widthOut -= 3 * orderIdx;
            heightOut -= 3 * orderIdx;
            widthHeightOut = widthOut*heightOut;

            float [] blockSigma = new float[nOfBlocksInT];
            float [] aveDataOut = new float[widthHeightOut];
            float [][] dataOutCorrected = new float[nOfBlocksInT][widthHeightOut];

            for (int nbt = 0; nbt<nOfBlocksInT; nbt++) {
                float[] dataOutCropped = cropMargins(dataOut[nbt],originalWidthOut);

                // Every block starts from the same incoming sigma, because sigma is replaced only
                // after this loop.
                dataOutCorrected[nbt] = myCorrection.correctPixels(dataOutCropped, widthOut, heightOut, orderIdx, sigma);
                blockSigma[nbt] = myCorrection.getSigma();

            }

            sigma = 0; // the mean of the block sigmas replaces sigma, as on the unblocked path
            for (int nbt = 0; nbt<nOfBlocksInT; nbt++) {
                sigma += blockSigma[nbt] / nOfBlocksInT;

                for (int p = 0; p<dataOutCorrected[0].length; p++) {
                    aveDataOut[p] += dataOutCorrected[nbt][p]/nOfBlocksInT;
                }
            }

            return ImageStackToFromArray.ImageStackFromFloatArray(aveDataOut, widthOut, heightOut);

        }
    }

    /**
     * Collects frames firstFrame..lastFrame (0-based, inclusive) by moving the image's current
     * slice, which stays on the last frame read.
     */
    private static ImageStack timePointStackFromImp(ImagePlus imp, int firstFrame, int lastFrame) {
        ImageStack imsSubStack = new ImageStack(imp.getWidth(), imp.getHeight());
        for (int f = firstFrame; f <= lastFrame; f++) {
            imp.setSlice(f + 1);
            ImageProcessor ip = imp.getProcessor();
            imsSubStack.addSlice(ip);
        }
        return imsSubStack;
    }

    private static float[] MakeAveFrom3DArray(float [][][] inputArray, int nOfFrames, int outputWidth, int outputHeight) {
        float [] averagedData = new float[outputWidth*outputHeight];
        for (int frame = 0; frame<nOfFrames; frame++) {
            for (int y = 0; y<outputHeight; y++) {
                for (int x = 0; x<outputWidth; x++) {
                    averagedData[x+outputWidth*y] += inputArray[frame][x][y]/nOfFrames;
                }
            }
        }
        return averagedData;
    }
    
    /**
     * Copies the widthOut×heightOut window that starts at (orderIdx, orderIdx) from an image
     * originalWidthOut wide. With the fields already shrunk by 3*orderIdx, this drops orderIdx
     * columns and rows at the left and top and 2*orderIdx at the right and bottom; at order 3, a
     * width of 300 keeps columns 3..293.
     */
    private float[] cropMargins(float [] data, int originalWidthOut) {
        float[] dataOut = new float[widthHeightOut];
            for (int x = 0; x<widthOut; x++) {
                for (int y = 0; y<heightOut; y++) {
                    dataOut[x+y*widthOut] = data[(x+orderIdx)+(y+orderIdx)*originalWidthOut];
                }
            }
            return dataOut;
    }

    /**
     * Picks one kernel by method and order and returns its result for the tile interior.
     */
    private float[] launchSOFIKernels(int method, int order, float[] data, int xBlock, int yBlock, int tBlock, int xMargin1, int yMargin1, int xMargin2, int yMargin2, int xBlockInt, int yBlockInt) {
        int tLag = (int) Prefs.get("NJ.QS.tLag", 0d); 
        boolean allowReps = Prefs.get("NJ.QS.allowReps", true); 
        // Zero-filled array of interior × orderIdx² pixels, returned as is when no case below
        // assigns a result, for example auto-cumulant with a non-zero tLag or cross-cumulant
        // orders 7 to 9.
        float[] dataOut = new float[xBlockInt*yBlockInt*orderIdx*orderIdx];

        // Method 0 runs the auto-cumulant kernels for orders 2 to 9 only when tLag is 0; order 1
        // runs the averaging kernel in every method.
        switch (method) {
            case 0: switch (order) {
                case 1: Kernel_AVE AVEKernel = new Kernel_AVE();
                    dataOut = AVEKernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    break;
                case 2: if (tLag==0) {
                    Kernel_ACSOFI2 ACSOFI2Kernel = new Kernel_ACSOFI2();
                    dataOut = ACSOFI2Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                }
                break;
                case 3: if (tLag==0) {
                    Kernel_ACSOFI3 ACSOFI3Kernel = new Kernel_ACSOFI3();
                    dataOut = ACSOFI3Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                }
                break;
                case 4: if (tLag==0) {
                    Kernel_ACSOFI4 ACSOFI4Kernel = new Kernel_ACSOFI4();
                    dataOut = ACSOFI4Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                }
                break;
                case 5: if (tLag==0) {
                    Kernel_ACSOFI5 ACSOFI5Kernel = new Kernel_ACSOFI5();
                    dataOut = ACSOFI5Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                }
                break;
                case 6: if (tLag==0) {
                    Kernel_ACSOFI6 ACSOFI6Kernel = new Kernel_ACSOFI6();
                    dataOut = ACSOFI6Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                }
                break;
                case 7: if (tLag==0) {
                    Kernel_ACSOFI7 ACSOFI7Kernel = new Kernel_ACSOFI7();
                    dataOut = ACSOFI7Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                }
                break;
                case 8: if (tLag==0) {
                    Kernel_ACSOFI8 ACSOFI8Kernel = new Kernel_ACSOFI8();
                    dataOut = ACSOFI8Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                }
                break;
                case 9: if (tLag==0) {
                    Kernel_ACSOFI9 ACSOFI9Kernel = new Kernel_ACSOFI9();
                    dataOut = ACSOFI9Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                }
                break;
                default: break;
            } break;
            case 1: switch (order) {
                case 1: Kernel_AVE AVEKernel = new Kernel_AVE();
                    dataOut = AVEKernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                    break;
                // allowReps chooses between the kernels with and without repetitions for orders 2
                // to 6.
                case 2: if (allowReps) {
                    Kernel_XCSOFI2 XCSOFI2Kernel = new Kernel_XCSOFI2();
                    dataOut = XCSOFI2Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock,
                            xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                } else {
                    Kernel_XCSOFI2NoRep XCSOFI2Kernel = new Kernel_XCSOFI2NoRep();
                    dataOut = XCSOFI2Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock,
                            xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                }
                break;
                case 3: if (allowReps) {
                    Kernel_XCSOFI3 XCSOFI3Kernel = new Kernel_XCSOFI3();
                    dataOut = XCSOFI3Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock,
                            xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                } else {
                    Kernel_XCSOFI3NoRep XCSOFI3Kernel = new Kernel_XCSOFI3NoRep();
                    dataOut = XCSOFI3Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock,
                            xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                }
                break;
                case 4: if (allowReps) {
                    Kernel_XCSOFI4 XCSOFI4Kernel = new Kernel_XCSOFI4();
                    dataOut = XCSOFI4Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock,
                            xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                } else {
                    Kernel_XCSOFI4NoRep XCSOFI4Kernel = new Kernel_XCSOFI4NoRep();
                    dataOut = XCSOFI4Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock,
                            xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                }
                break;
                case 5: if (allowReps) {
                    Kernel_XCSOFI5 XCSOFI5Kernel = new Kernel_XCSOFI5();
                    dataOut = XCSOFI5Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock,
                            xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                } else {
                    Kernel_XCSOFI5NoRep XCSOFI5Kernel = new Kernel_XCSOFI5NoRep();
                    dataOut = XCSOFI5Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock,
                            xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                }
                break;
                case 6: if (allowReps) {
                    Kernel_XCSOFI6 XCSOFI6Kernel = new Kernel_XCSOFI6();
                    dataOut = XCSOFI6Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock,
                            xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                } else {
                    Kernel_XCSOFI6NoRep XCSOFI6Kernel = new Kernel_XCSOFI6NoRep();
                    dataOut = XCSOFI6Kernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock,
                            xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                }
                break;
            } break;
            // Method 2 runs the averaging kernel for orders 1 to 4 and nothing for higher orders.
            case 2: 
                Kernel_AVE AVEKernel;
                switch (order) {
                    case 1: AVEKernel = new Kernel_AVE();
                        dataOut = AVEKernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        break;
                    case 2: AVEKernel = new Kernel_AVE();
                        dataOut = AVEKernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        break;
                    case 3: AVEKernel = new Kernel_AVE();
                        dataOut = AVEKernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        break;
                    case 4: AVEKernel = new Kernel_AVE();
                        dataOut = AVEKernel.SOFIAlgorithm(data, xBlock, yBlock, tBlock, xMargin1, yMargin1, xMargin2, yMargin2, xBlockInt, yBlockInt);
                        break;
                        
                    default:    break;
                        
                }
        }   return dataOut;
    }

    /**
     * Sizes square tiles from memory limits and stores them as preferences; tBlock 0 keeps each
     * time point in a single time block.
     */
    private void smartBlock() {

        float maxAnalysisMem = CLDevicesInfo.getGlobalMemSize();

        float maxImageJMem = IJ.maxMemory();
        
        IJ.log(maxAnalysisMem + "\n" + maxImageJMem);

        // Two thirds of the smaller of the device global memory and ImageJ's maximum memory,
        // logged as bytes.
        float memSizeToUse = Math.min(2 * maxAnalysisMem / 3, 2 * maxImageJMem / 3);  
        
        IJ.log("Using " + Float.toString(memSizeToUse) + "Bytes max per block");
        
        // Bytes times 8 bits, divided by 32 bits per float, gives how many float pixels fit.
        long maxNofPixels = (long) memSizeToUse * 8L / 32L;
        
        IJ.log(maxNofPixels + " pixels max per block");
        
        long pixelsPerFrame = maxNofPixels / fPerTimePoint;

        // Side of a square tile holding pixelsPerFrame pixels: 1.2e9 bytes gives 3e8 pixels,
        // 600000 per frame at 500 frames per time point, so 774-pixel tiles.
        long maxWidth = (long) Math.sqrt(pixelsPerFrame);
        
        IJ.log(maxWidth + " pixels max per block");
        
        Prefs.set("NJ.QS.tBlock", 0);
        Prefs.set("NJ.QS.xBlock", maxWidth);
        Prefs.set("NJ.QS.yBlock", maxWidth); 

    }

}
