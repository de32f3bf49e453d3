package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

/**
 * Stand-in for SDL's Java glue, which no registry serves and whose native part can't load here.
 * It keeps just the members that GameActivity uses: the layout the game's views go into, the
 * library list, the main function and its arguments, and the orientation hook. Like SDL, onCreate
 * makes mLayout the content view and starts the game's main on its own thread through
 * nativeRunMain, which the game's native library (or its stand-in) implements. No native library
 * is loaded, so mBrokenLibraries stays false.
 */
public class SDLActivity extends Activity {

    protected static RelativeLayout mLayout;
    protected static boolean mBrokenLibraries;

    protected String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    protected String getMainFunction() {
        return "SDL_main";
    }

    protected String[] getArguments() {
        return new String[0];
    }

    public void setOrientationBis(int w, int h, boolean resizable, String hint) {}

    /** Runs the game's main function with its arguments; returns its exit code. */
    public static native int nativeRunMain(String library, String function, Object arguments);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);
        String[] libraries = getLibraries();
        String library = "lib" + libraries[libraries.length - 1] + ".so";
        String function = getMainFunction();
        String[] arguments = getArguments();
        new Thread(() -> nativeRunMain(library, function, arguments), "SDLThread").start();
    }
}
