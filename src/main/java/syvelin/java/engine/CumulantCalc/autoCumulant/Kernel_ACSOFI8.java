/*
 * Writes into an interior-sized image the absolute eighth-order auto-cumulant of each pixel's time
 * trace, the stack being frame-major with width * height values per frame. SOFIAlgorithm fills the
 * fields run() reads, sends data and the zeroed output explicitly, runs one work item per input
 * pixel and reads the output back. Each work item finds its coordinates, the mean over frames and
 * the central moments, and writes only when it lies inside the margins.
 */
package syvelin.java.engine.CumulantCalc.autoCumulant;

import com.aparapi.Kernel;
import com.aparapi.Range;

public class Kernel_ACSOFI8 extends Kernel {

	float [] dataOut;
	float [] data;
	int  width, height, widthHeight, nFrames, xMargin1, yMargin1, xMargin2, yMargin2, interiorWidth, interiorHeight, interiorWidthHeight;
	
	public  float[] SOFIAlgorithm (float[] data, int width, int height, int frames, int xMargin1, int yMargin1, int xMargin2, int yMargin2, int interiorWidth, int interiorHeight){

			this.data = data;
         	this.width = width;
         	this.height = height;
         	widthHeight =  this.width * this.height;
         	this.xMargin1 = xMargin1;
         	this.yMargin1 = yMargin1;
         	this.xMargin2 = xMargin2;
         	this.yMargin2 = yMargin2;
         	nFrames = frames;
         	this.interiorWidth = interiorWidth;
         	this.interiorHeight = interiorHeight;
         	interiorWidthHeight = interiorWidth * interiorHeight;
         	dataOut = new float [interiorWidthHeight];

		
		setExplicit(true);
        put(data);put(dataOut);
        execute(Range.create(widthHeight));
        get(dataOut);
		return dataOut ;
	}

	public void run() {
		int p = getGlobalId();
		// Row and column come from the flat index: with width 10, p = 23 gives y = 2 and x = 3.
		int y = p / width ;
		int x = p - width * y ;
		//margins
		int xout = x-xMargin1;
		int yout = y-yMargin1;
		// For pout to stay inside dataOut, interiorWidth and interiorHeight must be at least width
		// - xMargin1 - xMargin2 and height - yMargin1 - yMargin2.
		int pout = xout + yout * interiorWidth;

		float ave = 0f;
		for (int t=0;t<nFrames;t++)
				ave += data[p + t* widthHeight] / nFrames;
		
		float corr2 =0f;
		float corr3 =0f;
		float corr4 =0f;
		float corr5 =0f;
		float corr6 =0f;
		float corr8 =0f;
		// corr2, corr3, corr4, corr5, corr6 and corr8 are the central moments of those orders.
		for (int t=0;t<nFrames;t++) {
			corr2 += pow(data[p + t* widthHeight]-ave, 2)/nFrames;
			corr3 += pow(data[p + t* widthHeight]-ave, 3)/nFrames;
			corr4 += pow(data[p + t* widthHeight]-ave, 4)/nFrames;
			corr5 += pow(data[p + t* widthHeight]-ave, 5)/nFrames;
			corr6 += pow(data[p + t* widthHeight]-ave, 6)/nFrames;
			corr8 += pow(data[p + t* widthHeight]-ave, 8)/nFrames;
		}
		
		if (x >= xMargin1 && x < (width - xMargin2) && y >= yMargin1 && y < (height - yMargin2)){ 
			// The eighth cumulant, made non-negative. For example, frames 0 and 2 give
			// 1 - 28 - 35 + 420 - 630 = -272, stored as 272.
			dataOut[pout] = abs(corr8 - 28f*corr6*corr2 - 56f*corr5*corr3 - 35f*pow(corr4,2f) + 420f*corr4*pow(corr2,2f)
					+ 560f*pow(corr3,2f)*corr2 - 630f*pow(corr2,4f));
		}
	}



}
