/*
 * Creates a new VideoPlatformView for each create call, all sharing the one decoder and registrar
 * given to the constructor, with StandardMessageCodec for creation arguments.
 */
package app.logging;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Factory that creates the video PlatformView bound to the decoder
 */
public final class VideoViewFactory extends PlatformViewFactory {
    private final VideoDecoder decoder;
    private final Function1<VideoPlatformView, Unit> registrar;

    public VideoViewFactory(VideoDecoder decoder, Function1<VideoPlatformView, Unit> registrar) {
        super(StandardMessageCodec.INSTANCE);
        this.decoder = decoder;
        this.registrar = registrar;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // viewId and args are unused; every view gets the same decoder, so whichever view sets a
        // surface last receives its output.
        return new VideoPlatformView(context, decoder, registrar);
    }
}
