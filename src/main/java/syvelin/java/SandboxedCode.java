package syvelin.java;

import ij.ImagePlus;
import ij.ImageStack;

import nanoj_common.java.array.ImageStackToFromArray;

/**
 * This is a class with code used for testing.
 * */
public class SandboxedCode {
	/**
	 * returns a Pixel Corrected 3D Average in the forum of an image stack.
	 * */
	private static ImageStack MakePixelCorrectedAveImsFrom3DArray(float [][][]inputArray, int nOfFrames, int outputWidth, int outputHeight){
		// inputArray is indexed [frame][x][y], while outputs are flat and row-major at x +
		// outputWidth * y. With nOfFrames of 1 the later division by nOfFrames-1 is by zero,
		// giving NaN or infinity rather than an exception.
		float [] averagedData = new float [outputWidth * outputHeight];
		float [] m1Data = new float [outputWidth * outputHeight];//keep track of the running mean
		float [] m2Data = new float [outputWidth * outputHeight];//keep track of the used for the running standard deviation
		float [] delta = new float [outputWidth * outputHeight];//The deviation from the mean
		for (int frame = 0; frame < nOfFrames; frame ++){
			for (int y = 0; y < outputHeight; y++)
				for (int x = 0; x < outputWidth; x++)  {
					// delta must be taken before m1Data is updated and m2Data after it, so the
					// product pairs the old mean with the new one.
					delta[x + outputWidth * y] = inputArray[frame][x][y] - m1Data[x + outputWidth * y];
					m1Data[x + outputWidth * y] += delta[x + outputWidth * y] / (frame+1);
					m2Data[x + outputWidth * y] += delta[x+outputWidth*y] * (inputArray[frame][x][y] - m1Data[x + outputWidth * y]);
					// Each sample is divided by nOfFrames before summing, so after the last frame
					// this holds the plain mean.
					averagedData[x + outputWidth * y] += inputArray [frame][x][y] / nOfFrames;
				}
		}
		for (int y = 0; y < outputHeight; y++){
			for (int x = 0; x < outputWidth; x++){
				// m2Data is overwritten with the standard deviation here, so the variance sum is
				// gone after this loop.
				m2Data[x + outputWidth * y] = (float) Math.sqrt(m2Data[x + outputWidth * y] / (nOfFrames-1));//turn the running variance output into a running standard deviation output.
				averagedData[x + outputWidth * y] = averagedData[x + outputWidth * y] / m2Data[x + outputWidth * y];// divide by the running standard deviation
			}
		}
		return ImageStackToFromArray.ImageStackFromFloatArray(averagedData,outputWidth,outputHeight);
	}
	
	/**
	 * returns a Pixel Corrected 3D Average in the forum of an array.
	 * */
	private static float [] MakePixelCorrectedAveFrom3DArray(float [][][]inputArray, int nOfFrames, int outputWidth, int outputHeight){
		// Same calculation as MakePixelCorrectedAveImsFrom3DArray, but it returns the flat array
		// and keeps m2Data as the variance sum.
		float [] averagedData = new float [outputWidth * outputHeight];
		float [] m1Data = new float [outputWidth * outputHeight];//keep track of the running mean
		float [] m2Data = new float [outputWidth * outputHeight];//keep track of the used for the running standard deviation
		float [] delta = new float [outputWidth * outputHeight];//The deviation from the mean
		for (int frame = 0; frame < nOfFrames; frame ++){
			for (int y = 0; y < outputHeight; y++)
				for (int x = 0; x < outputWidth; x++)  {
					delta[x + outputWidth * y] = inputArray[frame][x][y] - m1Data[x + outputWidth * y];
					m1Data[x + outputWidth * y] += delta[x + outputWidth * y] / (frame+1);
					m2Data[x + outputWidth * y] += delta[x+outputWidth*y] * (inputArray[frame][x][y] - m1Data[x + outputWidth * y]);
					averagedData[x + outputWidth * y] += inputArray [frame][x][y] / nOfFrames;
				}
		}
		for (int y = 0; y < outputHeight; y++){
			for (int x = 0; x < outputWidth; x++){
				float sd = (float) Math.sqrt(m2Data[x + outputWidth * y] / (nOfFrames-1));//turn the running variance output into a running standard deviation output.
				averagedData[x + outputWidth * y] = averagedData[x + outputWidth * y] / sd;// divide by the running standard deviation
			}
		}
		return averagedData;
	}

	/**
	 * Computes the mean of each of the four 2x2 pixel groups, shows them as a 2x2 image
	 * and returns the given sigma guess unchanged.
	 */
	public float correctPixelsSandBox(ImageStack data, int order, float sigmaGuess) {
		float sigma = sigmaGuess;
		float [] dataFloat = ImageStackToFromArray.ImageStackToFloatArray(data);//turn into an array.
		int width = data.getWidth();
		int height = data.getHeight();
		float [] pixelGroupMeans = new float[4];
		
		// Deal with getting pixel groups.
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// The group index follows pixel parity: 0 is even x and even y, 1 is odd x, 2 is
				// odd y, and 3 is both odd.
				if (x % 2 == 0 && y % 2 == 0) {
					// Each term is scaled by a quarter of the pixel count, so a group total is its
					// mean when width and height are both even. For example, a 4x4 image gives
					// divisor 4 with 4 pixels per group.
					pixelGroupMeans[0] += dataFloat[x + y * width] / ((float) width*height/4);
				} else if (x % 2 != 0 && y % 2 == 0) {
					pixelGroupMeans[1] += dataFloat[x + y * width] / ((float) width*height/4);
				} else if (x % 2 == 0 && y % 2 != 0) {
					pixelGroupMeans[2] += dataFloat[x + y * width] / ((float) width*height/4);
				} else {
					pixelGroupMeans[3] += dataFloat[x + y * width] / ((float) width*height/4);
				}
			}
		}
        // The four means are shown as a 2x2 image, with index 0 to 3 in group order.
        new ImagePlus("pixelGroups",ImageStackToFromArray.ImageStackFromFloatArray(pixelGroupMeans, 2, 2)).show();
		return sigma;
	}
	
	// Placeholder, does nothing.
	public void correctPixelsSandBox(ImageStack data) {
		
	}
}
