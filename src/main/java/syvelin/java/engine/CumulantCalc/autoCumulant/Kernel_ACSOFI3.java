/*
 * Aparapi kernel giving the magnitude of the per-pixel third central moment over frames, which
 * equals the third auto-cumulant, cropped to the interior. SOFIAlgorithm sets the fields that
 * run() reads, sends the buffers, launches one work item per pixel position and reads the output
 * back. Frame t of pixel p is at p + t*width*height.
 */
package syvelin.java.engine.CumulantCalc.autoCumulant;

import com.aparapi.Kernel;
import com.aparapi.Range;

public class Kernel_ACSOFI3 extends Kernel {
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
		int y = p / width ;
		int x = p - width * y ;
		//margins
		int xout = x-xMargin1;
		int yout = y-yMargin1;
		int pout = xout + yout * interiorWidth;

		float ave = 0f;
		// Two passes over the frames are needed: the mean first, then the cubed deviations from
		// it.
		for (int t=0;t<nFrames;t++)
				ave += data[p + t* widthHeight] / nFrames;
		
		float AAA = 0f;
	     for (int t=0; t<nFrames; t++) {
				// Samples 0, 0 and 3 give mean 1, deviations -1, -1 and 2, and a moment of (-1 - 1
				// + 8)/3 = 2.
				AAA += pow(data[p + t* widthHeight]-ave ,3)/nFrames ;
	       }
	
		if (x >= xMargin1 && x < (width - xMargin2) && y >= yMargin1 && y < (height - yMargin2)){ 
			// The absolute value keeps the sign of skewed signals out of the image, so negative
			// and positive third moments both show as bright.
			dataOut[pout] = abs( AAA);
		}
	}
}
