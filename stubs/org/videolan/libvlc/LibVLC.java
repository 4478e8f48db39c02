/*
 * Stand-in for LibVLC, whose native library can't load on the JVM. Its options tune a renderer that
 * isn't here, so they go unread; MediaPlayer and Media of this folder do the work that
 * VlcPlayerManager calls.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    private boolean released;

    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
