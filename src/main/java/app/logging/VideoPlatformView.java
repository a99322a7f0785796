/*
 * Shows decoded video inside a black FrameLayout handed to Flutter, holding either a TextureView
 * or a SurfaceView at a time and feeding its surface to the shared VideoDecoder. setUseSurfaceView
 * records the request and posts applyMode to the container's queue, and applyMode detaches the
 * decoder before rebuilding the child view. The view callbacks then bind the new surface: the
 * TextureView path wraps the SurfaceTexture in a Surface this class owns and releases, while the
 * SurfaceView path passes the holder's surface, which is never stored or released here. The
 * registrar gets this view on construction and null on dispose.
 */
package app.logging;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import io.flutter.plugin.platform.PlatformView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Flutter PlatformView:
 * Container that holds one of two displays:
 * - SDR: TextureView composed by Flutter
 * - HDR10 PQ: SurfaceView for direct HDR output
 */
public final class VideoPlatformView implements PlatformView, TextureView.SurfaceTextureListener, SurfaceHolder.Callback {
    private final Context context;
    private final VideoDecoder decoder;
    private final Function1<VideoPlatformView, Unit> registrar;

    private final FrameLayout container;
    private TextureView textureView;
    private SurfaceView surfaceView;

    private Surface surface;
    /**
     * The mode actually applied to the view, which lags requestedSurfaceView until the posted
     * applyMode runs.
     */
    private boolean useSurfaceView = false;
    /**
     * The mode that the last posted switch leads to.
     */
    private boolean requestedSurfaceView = false;

    public VideoPlatformView(Context context, VideoDecoder decoder, Function1<VideoPlatformView, Unit> registrar) {
        this.context = context;
        this.decoder = decoder;
        this.registrar = registrar;
        this.container = new FrameLayout(context);
        this.container.setBackgroundColor(android.graphics.Color.BLACK);

        // Initialize default TextureView
        switchToTextureView();
        // Paired with registrar.invoke(null) in dispose.
        registrar.invoke(this);
    }

    private void switchToTextureView() {
        container.removeAllViews();
        surfaceView = null;
        useSurfaceView = false;
        
        textureView = new TextureView(context);
        textureView.setOpaque(true);
        textureView.setSurfaceTextureListener(this);
        container.addView(textureView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
    }

    private void switchToSurfaceView() {
        container.removeAllViews();
        textureView = null;
        // Only the TextureView path stores a Surface in this field, so this releases the wrapper
        // of the texture being dropped.
        if (surface != null) {
            surface.release();
        }
        surface = null;
        useSurfaceView = true;
        
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        container.addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
    }

    @Override
    public View getView() {
        return container;
    }

    public void setUseSurfaceView(final boolean targetUseSurfaceView) {
        // Compares against the last request rather than the applied mode, so calling true twice
        // before the post runs queues just one task; applyMode checks the applied mode again.
        if (targetUseSurfaceView == requestedSurfaceView) return;
        requestedSurfaceView = targetUseSurfaceView;

        container.post(() -> applyMode(targetUseSurfaceView));
    }

    private void applyMode(boolean targetUseSurfaceView) {
        if (targetUseSurfaceView == useSurfaceView) return;

        // Detach the decoder from the current surface before switching views.
        decoder.setSurface(null);

        if (targetUseSurfaceView) {
            FileLogger.INSTANCE.info("Display", "Switching PlatformView to SurfaceView for native 10-bit HDR10 PQ output");
            switchToSurfaceView();
        } else {
            FileLogger.INSTANCE.info("Display", "Switching PlatformView back to TextureView for SDR output");
            switchToTextureView();
        }
    }

    // --- TextureView Listeners (for SDR mode) ---
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        // A texture callback arriving while in SurfaceView mode is ignored.
        if (useSurfaceView) return;
        // The previous wrapper is released first, so only one Surface over a texture is held at a
        // time.
        if (surface != null) {
            surface.release();
        }
        surface = new Surface(st);
        decoder.setSurface(surface);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        // Only the active mode's surface is detached, so a TextureView torn down after a switch
        // cannot unbind the SurfaceView's surface; returning true lets the TextureView release the
        // SurfaceTexture itself.
        if (!useSurfaceView) {
            decoder.setSurface(null);
        }
        if (surface != null) {
            surface.release();
        }
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {}

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {}

    // --- SurfaceHolder Callback Listeners (for HDR mode) ---
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!useSurfaceView) return;
        decoder.setSurface(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (useSurfaceView) {
            decoder.setSurface(null);
        }
    }

    @Override
    public void dispose() {
        // The decoder is detached before the owned Surface is released, so its codec stops
        // rendering into a live surface.
        registrar.invoke(null);
        decoder.setSurface(null);
        if (surface != null) {
            surface.release();
        }
        surface = null;
    }
}
