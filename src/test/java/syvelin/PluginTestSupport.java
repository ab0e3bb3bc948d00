package syvelin;

import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.Menus;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.macro.Interpreter;
import ij.plugin.PlugIn;
import ij.process.FloatProcessor;

import java.awt.Button;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.Timeout;

/**
 * Runs the plug-ins as ImageJ does: commands from plugins.config, images in batch mode, macro
 * options on a thread whose name starts with "Run$_", real dialogs answered from another thread.
 */
public abstract class PluginTestSupport {

    @Rule
    public Timeout timeout = Timeout.seconds(120);

    @BeforeClass
    public static void installPlugins() throws Exception {
        // Batch mode keeps show() from opening image windows.
        Interpreter.batchMode = true;
        BufferedReader config = new BufferedReader(new InputStreamReader(
                PluginTestSupport.class.getResourceAsStream("/plugins.config"), "UTF-8"));
        for (String line; (line = config.readLine()) != null; ) {
            if (line.startsWith("Plugins>")) {
                // In Plugins>..., "Command", class the text between the first quotes is the
                // command and the rest, commas removed, the class.
                String[] parts = line.split("\"");
                Menus.getCommands().put(parts[1], parts[2].replace(",", "").trim());
            }
        }
    }

    @Before
    public void clearSettings() {
        // Resets every NJ.QS setting, so none carries over from an earlier test.
        for (String key : new String[]{"method", "order", "fpt", "smartBlocked", "manBlocked", "tBlock", "xBlock",
                "yBlock", "sigma", "LRiterations", "deconvolve", "linierise", "reconvolve", "tLag", "allowReps",
                "reweightMethod", "sCMOS_map_path", "test_image_path", "orderIdx"}) {
            Prefs.set("NJ.QS." + key, (String) null);
        }
    }

    /** Runs the plug-in with macro options, as run("Command", "options") does. */
    protected static void runWithOptions(PlugIn plugin, String options) {
        Thread thread = Thread.currentThread();
        String name = thread.getName();
        thread.setName("Run$_" + name);
        Macro.setOptions(options);
        // finally restores the options and the thread name even when the plug-in throws, so later
        // calls on this thread see no stale options.
        try {
            plugin.run("");
        } finally {
            Macro.setOptions(null);
            thread.setName(name);
        }
    }

    /** Shows the stack and runs "Do SOFI Analysis" on it; returns the image it shows. */
    protected static ImagePlus analyse(ImageStack ims, String options) {
        new ImagePlus("input", ims).show();
        runWithOptions(new syvelin.java.gui.DoSOFIAnalysis_(), options);
        return WindowManager.getCurrentImage();
    }

    /**
     * Answers the next dialogs titled so, one for each step: the step sees the dialog, then OK
     * is pressed.
     */
    @SafeVarargs
    protected static Thread answerDialogs(String title, Consumer<GenericDialog>... steps) {
        Thread answering = new Thread(() -> {
            List<Window> answered = new ArrayList<>();
            for (Consumer<GenericDialog> step : steps) {
                GenericDialog gd = null;
                // Polls every 50 ms; only the test Timeout rule ends a wait for a dialog that
                // never appears.
                while (gd == null) {
                    for (Window window : Window.getWindows()) {
                        // answered keeps a dialog still visible after OK from being answered
                        // twice.
                        if (window instanceof GenericDialog && window.isVisible() && !answered.contains(window)
                                && title.equals(((GenericDialog) window).getTitle())) {
                            gd = (GenericDialog) window;
                        }
                    }
                    sleep();
                }
                answered.add(gd);
                GenericDialog dialog = gd;
                try {
                    // The step and the OK press run on the AWT event thread, and this thread waits
                    // for them.
                    EventQueue.invokeAndWait(() -> {
                        step.accept(dialog);
                        Button ok = dialog.getButtons()[0];
                        dialog.actionPerformed(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "OK"));
                    });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // Daemon, so an answering thread left waiting does not keep the JVM alive.
        answering.setDaemon(true);
        answering.start();
        return answering;
    }

    protected static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Emitters on a grid, spacing pixels apart with a random sub-pixel shift each, on for a random
     * third of the frames, seen through a Gaussian PSF of the given sigma over a background of 100.
     */
    protected static ImageStack blinkingStack(int width, int height, int nFrames, int spacing, float sigma) {
        // Fixed seed: every call gives the same stack.
        Random random = new Random(7);
        List<double[]> emitters = new ArrayList<>();
        // For 40 x 40 with spacing 10, emitters sit near 5, 15, 25 and 35 on each axis: 16 in all.
        for (int y = spacing / 2; y < height - 2; y += spacing) {
            for (int x = spacing / 2; x < width - 2; x += spacing) {
                emitters.add(new double[]{x + random.nextDouble(), y + random.nextDouble()});
            }
        }
        ImageStack ims = new ImageStack(width, height);
        for (int t = 0; t < nFrames; t++) {
            FloatProcessor fp = new FloatProcessor(width, height);
            fp.add(100);
            for (double[] emitter : emitters) {
                if (random.nextDouble() < 1 / 3.0) {
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            double r2 = Math.pow(x - emitter[0], 2) + Math.pow(y - emitter[1], 2);
                            // Each lit emitter adds a peak of up to 1000 at its centre.
                            fp.setf(x, y, fp.getf(x, y) + (float) (1000 * Math.exp(-r2 / (2 * sigma * sigma))));
                        }
                    }
                }
            }
            ims.addSlice(fp);
        }
        return ims;
    }
}
