/*
 * Produces an image of the absolute ninth-order auto-cumulant of each pixel's trace over the
 * frames, cropped by the four margins. SOFIAlgorithm sets the fields, puts the input and output
 * arrays, launches one work item per input pixel and gets the output. In run() each work item
 * averages its trace, accumulates seven central moments in one pass and combines them only when
 * inside the margins.
 */
package syvelin.java.engine.CumulantCalc.autoCumulant;

import com.aparapi.Kernel;
import com.aparapi.Range;

public class Kernel_ACSOFI9 extends Kernel {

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
		// With xMargin1 = 2, yMargin1 = 1 and interiorWidth = 6, pixel (3, 2) lands at pout = 1 +
		// 1 * 6 = 7.
		int pout = xout + yout * interiorWidth;

		float ave = 0f;
		for (int t=0;t<nFrames;t++)
				ave += data[p + t* widthHeight] / nFrames;
		
		float corr2 =0f;
		float corr3 =0f;
		float corr4 =0f;
		float corr5 =0f;
		float corr6 =0f;
		float corr7 =0f;
		float corr9 =0f;
		// corr2, corr3, corr4, corr5, corr6, corr7 and corr9 are the central moments of those orders.
		for (int t=0;t<nFrames;t++) {
			corr2 += pow(data[p + t* widthHeight]-ave, 2)/nFrames;
			corr3 += pow(data[p + t* widthHeight]-ave, 3)/nFrames;
			corr4 += pow(data[p + t* widthHeight]-ave, 4)/nFrames;
			corr5 += pow(data[p + t* widthHeight]-ave, 5)/nFrames;
			corr6 += pow(data[p + t* widthHeight]-ave, 6)/nFrames;
			corr7 += pow(data[p + t* widthHeight]-ave, 7)/nFrames;
			corr9 += pow(data[p + t* widthHeight]-ave, 9)/nFrames;
		}
		
		// Every term holds an odd moment, so a trace symmetric about its mean, such as frames 0
		// and 2, gives 0.
		if (x >= xMargin1 && x < (width - xMargin2) && y >= yMargin1 && y < (height - yMargin2)){ 
			// The ninth cumulant, made non-negative.
			dataOut[pout] = abs(corr9 - 36f*corr7*corr2 - 84f*corr6*corr3 - 126f*corr5*corr4 + 756f*corr5*pow(corr2,2f)
					+ 2520f*corr4*corr3*corr2 + 560f*pow(corr3,3f) - 7560f*corr3*pow(corr2,3f));
		}
	}



}
