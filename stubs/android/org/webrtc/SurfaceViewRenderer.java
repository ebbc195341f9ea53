/* Stand-in for WebRTC (org.webrtc): the native media engine and cameras can't run here; see README "Stand-ins". */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** A real SurfaceView that takes frames; it reports the first one and each change of size. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents rendererEvents;
    private boolean initialized;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        this.initialized = true;
    }

    public void release() {
        initialized = false;
        rendererEvents = null;
    }

    /** No pixels are drawn here, so mirroring and scaling change nothing. */
    public void setMirror(boolean mirror) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (!initialized) {
            return;
        }
        boolean first = frameWidth == 0 && frameHeight == 0;
        if (frame.getWidth() != frameWidth || frame.getHeight() != frameHeight || frame.getRotation() != frameRotation) {
            frameWidth = frame.getWidth();
            frameHeight = frame.getHeight();
            frameRotation = frame.getRotation();
            rendererEvents.onFrameResolutionChanged(frameWidth, frameHeight, frameRotation);
        }
        if (first) {
            rendererEvents.onFirstFrameRendered();
        }
    }
}
