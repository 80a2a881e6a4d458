/*
 * Stand-in for libVLC's video output: it only remembers the view it is given.
 */
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

/**
 * Declares only three methods; libVLC's IVLCVout declares more, such as setWindowSize.
 */
public interface IVLCVout {
    void setVideoView(SurfaceView view);

    void attachViews();

    void detachViews();
}
