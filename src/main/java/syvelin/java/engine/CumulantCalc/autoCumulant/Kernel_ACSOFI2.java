/*
 * Aparapi kernel giving the per-pixel second auto-cumulant, the variance over frames divided by
 * nFrames rather than nFrames-1, cropped to the interior. SOFIAlgorithm stores its arguments in
 * fields, transfers the buffers explicitly, runs one work item per pixel position and reads back
 * dataOut. Frame t of pixel p is at p + t*width*height.
 */
package syvelin.java.engine.CumulantCalc.autoCumulant;

import com.aparapi.Kernel;
import com.aparapi.Range;

public class Kernel_ACSOFI2 extends Kernel {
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
        // The range covers one frame's pixels; each item walks the time axis for its own pixel.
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
		// The mean must be complete before the second loop, because every deviation is taken from
		// it.
		for (int t=0;t<nFrames;t++)
				ave += data[p + t* widthHeight] / nFrames;
		
		float AA = 0f;
		for (int t=0;t<nFrames;t++)
			AA += pow(data[p + t* widthHeight]-ave ,2)/nFrames ;
	

		// Margin pixels are computed but not stored; pout is only valid inside this test.
		if (x >= xMargin1 && x < (width - xMargin2) && y >= yMargin1 && y < (height - yMargin2)){ 
			dataOut[pout] = AA;
		}
	}




}
