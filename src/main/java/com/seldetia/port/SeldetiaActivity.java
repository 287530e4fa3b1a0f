/*
 * Game activity that only names the native libraries SDLActivity loads.
 */
package com.seldetia.port;

import org.libsdl.app.SDLActivity;

public class SeldetiaActivity extends SDLActivity
{
    @Override
    protected String[] getLibraries()
    {
        // Loaded in order, so SDL2 comes before main.
        return new String[] { "SDL2", "main" };
    }
}
