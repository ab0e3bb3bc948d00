/*
 * Aparapi kernel that averages every pixel over all frames of a flattened stack and writes the
 * mean of each interior pixel into a cropped output. SOFIAlgorithm copies its arguments into
 * fields that run() reads, sends the buffers to the device, launches one work item per pixel
 * position and reads the result back. Frame t of pixel p sits at p + t*width*height. Writes only
 * line up if interiorWidth and interiorHeight equal width and height minus both margins on that
 * axis.
 */
package syvelin.java.engine.CumulantCalc;

import com.aparapi.Kernel;
import com.aparapi.Range;

public class Kernel_AVE extends Kernel {

	float [] dataOut;
	float [] data;
	int  width, height, widthHeight, nFrames, xMargin1, yMargin1, xMargin2, yMargin2, interiorWidth, interiorHeight, interiorWidthHeight;
	
	public  float[] SOFIAlgorithm (float[] data, int width, int height, int frames, int xMargin1, int yMargin1, int xMargin2, int yMargin2, int interiorWidth, int interiorHeight){

			this.data = data;
         	this.width = width;
         	this.height = height;
         	this.widthHeight =  width * height;
         	this.xMargin1 = xMargin1;
         	this.yMargin1 = yMargin1;
         	this.xMargin2 = xMargin2;
         	this.yMargin2 = yMargin2;
         	this.nFrames = frames;
         	this.interiorWidth = interiorWidth;
         	this.interiorHeight = interiorHeight;
         	this.interiorWidthHeight = interiorWidth * interiorHeight;
         	this.dataOut = new float[interiorWidthHeight];
         	
		
		// In explicit mode Aparapi only moves buffers on put and get, so both puts must come
		// before execute and the get after it, or the host array is never filled.
		setExplicit(true);
        put(data);put(dataOut);
        // One work item per pixel of a single frame, not per sample; each item loops over the
        // frames itself.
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
		for (int t=0;t<nFrames;t++)
				ave += data[p + t* widthHeight] / nFrames;
		
	// Margin items still compute their mean but skip the write. For example, width 10 with both x
	// margins 2 writes x = 2 to 7 to output columns 0 to 5.
	if (x >= xMargin1 && x < (width - xMargin2) && y >= yMargin1 && y < (height - yMargin2)){ 
			dataOut[pout] = ave;
		}
	}
}
