/*
 * Host stand-in for the window's part in a TextureView, which Robolectric does not draw: once the
 * view is attached, its surface texture is made and its listener told it is available, as the
 * window's first draw would.
 */
package com.lge.faceglance.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class WindowTextureView extends ShadowTextureView {
    @RealObject
    private TextureView mTextureView;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, mTextureView).onAttachedToWindow();
        if (!mTextureView.isAvailable()) {
            SurfaceTexture surface = new SurfaceTexture(false);
            mTextureView.setSurfaceTexture(surface);
            TextureView.SurfaceTextureListener listener = mTextureView.getSurfaceTextureListener();
            if (listener != null) {
                listener.onSurfaceTextureAvailable(surface, mTextureView.getWidth(), mTextureView.getHeight());
            }
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();
    }
}
