/*
 * Aparapi kernel giving the magnitude of the per-pixel fourth auto-cumulant, m4 - 3*m2^2 from
 * central moments over frames, cropped to the interior. SOFIAlgorithm fills the fields that run()
 * reads, transfers the buffers explicitly, launches one work item per pixel position and fetches
 * the result. Frame t of pixel p is at p + t*width*height.
 */
package syvelin.java.engine.CumulantCalc.autoCumulant;

import com.aparapi.Kernel;
import com.aparapi.Range;

public class Kernel_ACSOFI4 extends Kernel {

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
		// The mean has to be finished before the moment loop, which uses it for every deviation.
		for (int t=0;t<nFrames;t++)
				ave += data[p + t* widthHeight] / nFrames;
		
		float AAAA = 0f;
		float AA = 0f;
		// Both moments come from the same pass over the frames.
		for (int t=0;t<nFrames;t++) {
			AA += pow(data[p + t* widthHeight]-ave ,2)/nFrames;
			AAAA += pow(data[p + t* widthHeight]-ave ,4)/nFrames ;
		}
		
		if (x >= xMargin1 && x < (width - xMargin2) && y >= yMargin1 && y < (height - yMargin2)){ 
			// Samples 0 and 2 give deviations of ±1, so m2 = 1 and m4 = 1, and the cumulant is 1 -
			// 3 = -2, stored as 2.
			dataOut[pout] = abs(AAAA  -  3f*pow(AA , 2f));
		}
	}



}
