/*
 * Aparapi kernel giving the magnitude of the per-pixel fifth auto-cumulant, m5 - 10*m2*m3 from
 * central moments over frames, cropped to the interior. SOFIAlgorithm stores the geometry in
 * fields for run(), sends the buffers, launches one work item per pixel position and reads dataOut
 * back. Frame t of pixel p is at p + t*width*height.
 */
package syvelin.java.engine.CumulantCalc.autoCumulant;

import com.aparapi.Kernel;
import com.aparapi.Range;

public class Kernel_ACSOFI5 extends Kernel {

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
		// The mean is computed in its own loop first, because every higher moment needs deviations
		// from the final mean.
		for (int t=0;t<nFrames;t++)
				ave += data[p + t* widthHeight] / nFrames;
		
		float AAAAA = 0f;
		float AAA = 0f;
		float AA =0f;
		// The second, third and fifth central moments are gathered in a single pass over the
		// frames.
		for (int t=0;t<nFrames;t++) {
			AA += pow(data[p + t* widthHeight]-ave ,2)/nFrames;
			AAA += pow(data[p + t* widthHeight]-ave ,3)/nFrames;
			AAAAA += pow(data[p + t* widthHeight]-ave ,5)/nFrames ;
		}
		
		if (x >= xMargin1 && x < (width - xMargin2) && y >= yMargin1 && y < (height - yMargin2)){ 
			// Samples 0, 0 and 3 give deviations -1, -1 and 2, so m2 = 2, m3 = 2 and m5 = (-1 - 1
			// + 32)/3 = 10. The cumulant is 10 - 40 = -30, stored as 30.
			dataOut[pout] = abs(AAAAA  -  10f*AA*AAA);
		}
	}



}
