/*
 * Stand-in for LibVLC's Media: a stream address. Per-media options tune a renderer that isn't
 * here, so they go unread.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    private final Uri uri;

    public Media(LibVLC libVLC, Uri uri) {
        if (libVLC == null || libVLC.isReleased()) {
            throw new IllegalStateException("LibVLC is not initialized");
        }
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public void addOption(String option) {
    }

    public void release() {
    }
}
