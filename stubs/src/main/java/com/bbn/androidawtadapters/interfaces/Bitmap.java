package com.bbn.androidawtadapters.interfaces;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the android/AWT adapters' bitmap interface (outside code that no registry serves):
 * an image that writes itself in a named image format ("png", ...) to a stream.
 */
public interface Bitmap {

    void write(String format, OutputStream out) throws IOException;
}
