// Stand-in for SDL's Java activity. SDL and the game's native library are the engine and are
// not rebuilt here: this only loads the libraries that the subclass names and shows the outcome.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class SDLActivity extends Activity
{
    /** The native libraries to load, in order; subclasses name their own. */
    protected String[] getLibraries()
    {
        // Returns no libraries in this stub, unlike SDL2's SDLActivity, which lists SDL2 and main.
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("All libraries loaded.");
        for (String lib : getLibraries())
        {
            try
            {
                System.loadLibrary(lib);
            } catch (UnsatisfiedLinkError | SecurityException e)
            {
                // A later library may need this one, so loading stops at the first failure.
                text.setText("Error: could not load library " + lib + ": " + e.getMessage());
                break;
            }
        }
        setContentView(text);
    }
}
