/*
 * Aparapi kernel giving the magnitude of the per-pixel sixth auto-cumulant from central moments
 * over frames, m6 - 15*m4*m2 - 10*m3^2 + 30*m2^3, cropped to the interior. SOFIAlgorithm stores
 * its arguments in fields, transfers the buffers explicitly, runs one work item per pixel position
 * and reads back dataOut. Frame t of pixel p is at p + t*width*height.
 */
package syvelin.java.engine.CumulantCalc.autoCumulant;

import com.aparapi.Kernel;
import com.aparapi.Range;

public class Kernel_ACSOFI6 extends Kernel {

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
		// The mean must be complete before the moment loop, since all four moments use deviations
		// from it.
		for (int t=0;t<nFrames;t++)
				ave += data[p + t* widthHeight] / nFrames;
		
		float corr2 =0f;
		float corr3 =0f;
		float corr4 =0f;
		float corr6 =0f;
		// The fifth moment is not gathered because the sixth-order formula does not use it.
		for (int t=0;t<nFrames;t++) {
			corr2 += pow(data[p + t* widthHeight]-ave ,2)/nFrames;
			corr3 += pow(data[p + t* widthHeight]-ave ,3)/nFrames;
			corr4 += pow(data[p + t* widthHeight]-ave ,4)/nFrames;
			corr6 += pow(data[p + t* widthHeight]-ave, 6)/nFrames;
		}
		
		if (x >= xMargin1 && x < (width - xMargin2) && y >= yMargin1 && y < (height - yMargin2)){ 
			// Samples 0 and 2 give deviations of ±1, so m2 = m4 = m6 = 1 and m3 = 0. The result is
			// 1 - 15 - 0 + 30 = 16.
			dataOut[pout] = abs(corr6 - 15f*corr4*corr2 - 10f*pow(corr3,2f) + 30f*pow(corr2,3f));
		}
	}



}
