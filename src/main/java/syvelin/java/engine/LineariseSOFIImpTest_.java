/*
 * ImageJ plugin that builds a noisy 128x128 single-slice test image with a Gaussian peak, shows
 * it, then runs it through LineariseSOFIImp and shows the output. Which steps follow the
 * deconvolution depends on that class's stored preferences.
 */
package syvelin.java.engine;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.PlugIn;
import ij.process.FloatProcessor;

import java.util.Random;

public class LineariseSOFIImpTest_ implements PlugIn {
	Random rand = new Random();
	  public LineariseSOFIImpTest_() {
	  }

         public void run(String arg) {
             //make test image
        	 ImageStack ims = new ImageStack(128, 128);
        	 float[][] pixels = new float[128][128];
        	 // The amplitude falls in (99000, 100000], which is large against the offset of 100
        	 // and noise of standard deviation 5.
        	 float amplitude = (float)(100000-rand.nextDouble()*1000);
        	 float sigma = 10f;
        	 for (int i = 0; i<128;i++)
        		 for (int j = 0; j<128;j++) 
        			 pixels[i][j] = (float) (100 + 5*rand.nextGaussian() + amplitude *Math.exp(- (Math.pow((i-64),2)/(2*Math.pow(sigma,2))) - Math.pow((j-64),2)/(2*Math.pow(sigma,2))) );
        	 ims.addSlice(new FloatProcessor(pixels));
        	 ImagePlus imp2 = new ImagePlus("Black White",ims);
             imp2.show();
             //linearise
             LineariseSOFIImp myLin = new LineariseSOFIImp();
             // Order 3 with 5 iterations; linearise scales sigma by the order and then divides by
             // its square root, so the deconvolution kernel sigma is 10*3/sqrt(3), about 17.3.
             ImageStack imsOut= myLin.linearise(ims,sigma,3,5);
             ImagePlus imp = new ImagePlus("lin",imsOut);
		     imp.show();
         }

}
