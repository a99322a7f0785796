package app.logging;

import android.content.Context;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * Factory that creates the video PlatformView bound to the decoder
 */
public final class VideoViewFactory extends PlatformViewFactory {
    private final VideoDecoder decoder;
    private final w0.l_2 registrar;

    public VideoViewFactory(VideoDecoder decoder, w0.l_2 registrar) {
        super(g0.m_2.a);
        this.decoder = decoder;
        this.registrar = registrar;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // Every view shares one decoder, and each view's setSurface replaces the previous binding,
        // so only the last bound view shows video.
        return new VideoPlatformView(context, decoder, registrar);
    }
}
