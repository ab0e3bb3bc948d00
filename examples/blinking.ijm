// Makes a 32x32 stack of 200 frames in which six emitters 3 pixels apart blink at random, blurred
// by the microscope's PSF (sigma 1.5, FWHM 3.5), sets the advanced settings, runs "Do SOFI
// Analysis" on it (2nd order cross-cumulant, no blocking) and prints the result.
setBatchMode(true);
random("seed", 1);
newImage("blinking", "32-bit black", 32, 32, 200);
for (f = 1; f <= nSlices; f++) {
    setSlice(f);
    for (e = 0; e < 6; e++)
        if (random() < 0.3)
            setPixel(8 + 3 * e, 16, 1000);
}
run("Gaussian Blur...", "sigma=1.5 stack");
run("Add...", "value=100 stack");
run("SOFI Advanced Settings", "allow_repetitions pixel_rewieghting_method=Minimization microscope_psf_fwhm=3.5");
run("Do SOFI Analysis", "method=Cross-Cumulant order=2nd frames_per_time-point=0");
getStatistics(area, mean, min, max);
print(getTitle() + ": " + getWidth() + "x" + getHeight() + ", mean " + mean + ", max " + max);
profile = "";
for (x = 8; x < 48; x += 2)
    profile = profile + round(getPixel(x, 29)) + " ";
print("row 29, every 2nd pixel from x = 8: " + profile);
