/*
 * Computes, for each pixel of a frame-major stack, the absolute seventh-order auto-cumulant of its
 * time trace with an Aparapi kernel, keeping only pixels inside the margins in an interior-sized
 * image. SOFIAlgorithm stores its arguments in the fields that run() reads, so every field is set
 * before execute. One work item runs per input pixel: it takes the temporal mean, then the central
 * moments, then combines them.
 */
package syvelin.java.engine.CumulantCalc.autoCumulant;

import com.aparapi.Kernel;
import com.aparapi.Range;

public class Kernel_ACSOFI7 extends Kernel {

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

		
		// In explicit mode only arrays passed to put reach the kernel, and dataOut comes back to
		// the host only through get.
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
		// Negative for margin pixels, but used only under the interior test below.
		int pout = xout + yout * interiorWidth;

		float ave = 0f;
		// With nFrames of 0 no loop runs, so every moment stays 0 and an interior pixel gets 0.
		for (int t=0;t<nFrames;t++)
				ave += data[p + t* widthHeight] / nFrames;
		
		float corr2 =0f;
		float corr3 =0f;
		float corr4 =0f;
		float corr5 =0f;
		float corr7 =0f;
		// corr2, corr3, corr4, corr5 and corr7 are the central moments of those orders.
		for (int t=0;t<nFrames;t++) {
			corr2 += pow(data[p + t* widthHeight]-ave, 2)/nFrames;
			corr3 += pow(data[p + t* widthHeight]-ave, 3)/nFrames;
			corr4 += pow(data[p + t* widthHeight]-ave, 4)/nFrames;
			corr5 += pow(data[p + t* widthHeight]-ave, 5)/nFrames;
			corr7 += pow(data[p + t* widthHeight]-ave, 7)/nFrames;
		}
		
		if (x >= xMargin1 && x < (width - xMargin2) && y >= yMargin1 && y < (height - yMargin2)){ 
			// The seventh cumulant m7 - 21*m5*m2 - 35*m4*m3 + 210*m3*m2^2, made non-negative.
			dataOut[pout] = abs(corr7 - 21f*corr5*corr2 - 35f*corr4*corr3 + 210f*corr3*pow(corr2,2f));
		}
	}



}
