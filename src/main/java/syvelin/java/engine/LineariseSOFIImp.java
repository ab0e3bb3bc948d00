package syvelin.java.engine;

import ij.IJ;
import ij.ImageStack;
import ij.Prefs;
import ij.process.FloatProcessor;

import nanoj_common.java.array.ImageStackToFromArray;
import nanoj_common.java.filtering.ConvolutionKernels;
import nanoj_common.java.filtering.Convolve;
import nanoj_common.java.tools.math.NthRoot;

/**
 * Deconvolves a SOFI image with a Richardson-Lucy style iteration and, depending on the
 * preferences "NJ.QS.linierise" and "NJ.QS.reconvolve", takes the nth root of the intensities
 * and reconvolves the result.
 *
 * Call on this file with:
 * <code>
 * LineariseSOFIImp myLin = new LineariseSOFIImp();
 * ImageStack imsOut= myLin.linearise(ims,sigma,order,iterations);
 * </code>
 * order is the SOFI order
 * iterations is number of iterations
 * imsOut is the output linearised image
 */
public class LineariseSOFIImp {

	ImageStack latentEstimateIms;
	float[] latentEstimate;
	Convolve conv = new Convolve();
	float sigma;
	int order,width,height;
    
    /**
     * With iterations of zero or less no deconvolution iteration is performed.
     * */
    public ImageStack linearise (ImageStack observed, float sigma, int order, int iterations) {
    	// Preferences are read on every call, so a changed setting applies to the next linearise.
    	boolean liniarise = Prefs.get("NJ.QS.linierise", false);
    	boolean reConvolve = Prefs.get("NJ.QS.reconvolve", false);
    	this.order = order;
    	// The stored sigma is scaled by order. The deconvolution kernel then uses
    	// sigma/sqrt(order), and reConvolve divides by order again. For example, sigma 10 with
    	// order 3 stores 30, uses a kernel of 17.32 and reconvolves at 10.
    	this.sigma = sigma*order;
    	width = observed.getWidth();
    	height = observed.getHeight();
    	latentEstimateIms = observed;
    	latentEstimate = ImageStackToFromArray.ImageStackToFloatArray(latentEstimateIms);
    	// The order here matters: the root is taken after deconvolution, and reconvolution runs
    	// last while sigma still holds sigma*order.
    	deconvolveSOFIIms(iterations,0.999f);
    	if (liniarise)
    		takeNthRoot();
    	if (reConvolve)
    		reConvolve();
    	latentEstimateIms = ImageStackToFromArray.ImageStackFromFloatArray(latentEstimate,width,height);
        return latentEstimateIms;
    }
    
    /**
     *Public version so that the class can implemented with a float array.
     */
    public float[] linearise (float[] observed, float sigma, int width, int height,  int order, int iterations) {
    	boolean liniarise = Prefs.get("NJ.QS.linierise", false);
    	boolean reConvolve = Prefs.get("NJ.QS.reconvolve", false);
    	this.order = order;
    	this.sigma = sigma*order;
    	this.width = width;
    	this.height = height;
    	// latentEstimate is the caller's array, so the deconvolution loop overwrites observed in
    	// place.
    	latentEstimate = observed;
    	deconvolveSOFIIms(iterations,0.999f);
    	if (liniarise)
    		takeNthRoot();
    	if (reConvolve)
    		reConvolve();
        return latentEstimate;
    }

	/**
	 * Deconvolves the input SOFI image of the given order
	 * using a Richardson Lucy style iteration.
	 */
	private void deconvolveSOFIIms (int iterations,float tolerance)
	{
		//create Gaussian Kernel
		IJ.log("Deconvolution Started");
		FloatProcessor gaussKernel = ConvolutionKernels.genGaussianKernel ((float)(sigma/Math.sqrt(order)));

		//divide the estimate by its convolution with the kernel to get the relative blur
		//Multiply estimate with the relative blur convolved with the kernel
		//repeat for iterations

		float [] relativeBlur = new float [latentEstimate.length];
		// Each pass blurs the estimate, takes the ratio estimate/blur, blurs that ratio and
		// multiplies it into the estimate.
		for (int i = 0; i < iterations; i++) {
			float [] estConv = conv.convolve2DStack(latentEstimate, width, height, gaussKernel);
			for (int p = 0; p < latentEstimate.length; p++) {
				// A pixel whose blurred value is exactly zero gets ratio zero instead of a
				// division by zero.
				if (estConv[p]!=0)
    				relativeBlur[p] = latentEstimate[p] / estConv[p];
    			else
    				relativeBlur[p] = 0;
			}
			float [] errorEst = conv.convolve2DStack(relativeBlur, width, height, gaussKernel);
			for (int p = 0; p < latentEstimate.length; p++) {
				latentEstimate[p] = latentEstimate[p] * errorEst[p];
			}
		}

		
	}
	
	/**
	 * Replaces each positive pixel with its nth root (n = order); other pixels become zero.
	 */
	private void takeNthRoot () {
		
		//Get nth root of pixels
		for (int p = 0; p < latentEstimate.length; p++) {
			// Non-positive pixels are set to zero, so no root of a negative value is taken. For
			// example, order 3 turns 27 into 3.
			if (latentEstimate[p] > 0)
				latentEstimate[p] = (float)NthRoot.nthRoot(order, latentEstimate[p]);
			else
				latentEstimate[p] = 0;
		}
		IJ.log("Intensities Linierised");


	}
	
	/**
	 * Divides sigma by the order and convolves the estimate with a Gaussian of that sigma.
	 */
	private void reConvolve () {
		// This relies on sigma still being sigma*order from linearise, so the reconvolution uses
		// the caller's original sigma.
		sigma /= order;
		FloatProcessor GaussKernel = ConvolutionKernels.genGaussianKernel(sigma);
		latentEstimate = conv.convolve2DStack(latentEstimate,width,height,GaussKernel);
	    IJ.log("Reconvolution Complete");
	}

}
