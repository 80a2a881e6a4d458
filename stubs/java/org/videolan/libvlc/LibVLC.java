/*
 * Stand-in for libVLC's LibVLC (the served AAR holds only Android native libraries, which cannot
 * load here). It keeps the options and the user agent; it decodes nothing.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    final List<String> options;
    String userAgent;

    public LibVLC(Context context, List<String> options) {
        this.options = options == null ? new ArrayList<String>() : options;
    }

    public void setUserAgent(String name, String http) {
        userAgent = http;
    }

    /**
     * Does nothing in this stub, while libVLC's release frees the native instance.
     */
    public void release() {
    }
}
