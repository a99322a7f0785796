package app.logging;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Process;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.RangesKt;

// Hardware video decoder (MediaCodec) rendering directly to an output Surface.

public final class VideoDecoder {
    /**
     * Guards codec, surface, codecType, hdr and renderThread. Queueing and draining take the read
     * lock and may run together; any teardown or swap takes the write lock.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    private MediaCodec codec;
    private Surface surface;

    private int codecType = -1;  // 2=H.265, 3=AV1, otherwise H.264; -1 when no codec is running
    private boolean hdr = false;

    private int width = 1920;
    private int height = 1080;
    private int frameRate = 60;
    private boolean lowLatency = false;

    /**
     * Starts set, meaning no render loop is running. Each render thread gets its own flag object,
     * so setting this one stops only the newest loop.
     */
    private AtomicBoolean stopRequested = new AtomicBoolean(true);

    private Function0<Unit> frameListener;
    private Function0<Unit> surfaceReadyListener;
    private Function2<Integer, Integer, Unit> resolutionListener;
    private volatile int videoWidth = 1920;
    private volatile int videoHeight = 1080;

    private Thread renderThread;

    /**
     * Configure or reconfigure the MediaCodec if parameters have changed.
     * Returns true if codec is ready to accept/render, false if surface is missing or setup failed.
     */
    private boolean configure(int newCodecType, boolean newHdr) {
        // Fast path: keep the running codec when its type and HDR mode match and the surface is
        // still valid.
        lock.readLock().lock();
        try {
            boolean needReinit = (codec == null) || (codecType != newCodecType) || (hdr != newHdr);
            Surface s = surface;

            if (!needReinit && s != null && s.isValid()) {
                return true;
            }
        } finally {
            lock.readLock().unlock();
        }

        // Need to reinit:
        stopRequested.set(true);
        // The flag was set before taking the write lock, so the render loop exits at its next
        // check instead of starting another dequeue.
        Thread oldThread = null;
        boolean started = false;

        lock.writeLock().lock();
        try {
            oldThread = renderThread;
            Surface s = surface;
            // Without a valid surface nothing is torn down and the caller gets false.
            if (s == null || !s.isValid()) return false;

            // Check again under write lock
            boolean needReinit = (codec == null) || (codecType != newCodecType) || (hdr != newHdr);
            // Another caller may have rebuilt the codec between the two locks. Clear the flag set
            // above so the current loop keeps running if it has not seen it yet.
            if (!needReinit) {
                stopRequested.set(false);
                return true;
            }

            // release() nulls renderThread, but oldThread was captured first so it can still be
            // joined after unlocking.
            release();

            String mime = mimeType(newCodecType);

            // First try with operating rate / profile tuning
            MediaCodec newCodec = createCodec(mime, s, newHdr, true);

            // If the tuned configuration is rejected, fall back to the
            // default configuration instead of failing the whole stream setup outright.
            if (newCodec == null) {
                // The fallback omits the operating rate and the Main10 profile. Color and
                // low-latency keys are still set.
                newCodec = createCodec(mime, s, newHdr, false);
                if (newCodec == null) {
                    return false;
                }
            }

            // The codec field is set before start() so that a throw releases this codec in the
            // catch below; codecType stays at -1 from release() and the next frame retries.
            codec = newCodec;
            newCodec.start();

            codecType = newCodecType;
            hdr = newHdr;

            // Start fresh render thread
            AtomicBoolean newStopFlag = new AtomicBoolean(false);
            // Older render threads keep their own flags and exit once the codec field no longer
            // equals their codec.
            stopRequested = newStopFlag;

            final MediaCodec startedCodec = newCodec;
            Thread newRenderThread = new Thread(() -> {
                // Raise the render thread to urgent display priority (-8)
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
                } catch (Exception ignored) {}
                drainOutput(startedCodec, newStopFlag);
            }, "TalteLin-Render");
            newRenderThread.start();
            renderThread = newRenderThread;

            FileLogger.INSTANCE.info("Decoder",
                    "Hardware MediaCodec started: " + mime + " " +
                            width + "x" + height + " @ " + frameRate + "Hz " +
                            (newHdr ? "HDR10(BT.2020 PQ)" : "SDR(BT.709)"));
            started = true;
        } catch (Exception e) {
            FileLogger.INSTANCE.error("Decoder", "Failed to init MediaCodec: " + e.getMessage());
            release();
        } finally {
            lock.writeLock().unlock();
        }

        // Wait briefly for the previous render thread to finish.
        if (oldThread != null && oldThread != renderThread) joinThread(oldThread);

        return started;
    }

    /**
     * Returns a configured but unstarted decoder, or null on any failure after releasing the
     * partial one.
     */
    private MediaCodec createCodec(String mime, Surface s, boolean newHdr, boolean performanceTuning) {
        MediaCodec dec = null;
        try {
            dec = MediaCodec.createDecoderByType(mime);

            MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);

            // Realtime priority
            format.setInteger(MediaFormat.KEY_PRIORITY, 0);

            // Request an explicit operating rate
            if (performanceTuning) {
                // At least 120: frameRate 60 requests 120, and frameRate 120 also requests 120.
                format.setInteger(MediaFormat.KEY_OPERATING_RATE, Math.max(frameRate, 120));
            }

            if (newHdr) {
                // Target BT.2020 PQ SMPTE 2084
                format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT2020);
                format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_ST2084);
                format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);

                // HDR10 Static Metadata (1000 nit mastering display)
                ByteBuffer hdrInfo = ByteBuffer.allocate(25).order(ByteOrder.LITTLE_ENDIAN);
                // 25 bytes in total: one type byte followed by twelve little-endian 16-bit values,
                // which fills the buffer exactly.
                hdrInfo.put((byte) 0); // static metadata type
                hdrInfo.putShort((short) 35400);
                hdrInfo.putShort((short) 14600);
                hdrInfo.putShort((short) 8500);
                hdrInfo.putShort((short) 39850);
                hdrInfo.putShort((short) 6550);
                hdrInfo.putShort((short) 2300);
                hdrInfo.putShort((short) 15635);
                hdrInfo.putShort((short) 16450);
                hdrInfo.putShort((short) 1000);
                hdrInfo.putShort((short) 50);
                hdrInfo.putShort((short) 1000);
                hdrInfo.putShort((short) 400);
                // Sets the limit to 25 and the position to 0 so the whole block is read.
                hdrInfo.flip();
                
                format.setByteBuffer("hdr-static-info", hdrInfo);

                // The profile is forced only on the tuned attempt, so a decoder that rejects
                // Main10 can still pass the fallback.
                if (mime.equals("video/hevc") && performanceTuning) {
                    // Set HEVC Main10 profile for 10-bit HDR
                    format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10);
                }
            } else {
                // Default BT.709 SDR
                format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709);
                format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO);
                format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
            }

            // Enable Low-Latency decode on Android 11+ when updateConfig asked for it
            if (lowLatency && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
            }

            // Passing the surface sends decoded buffers straight to it; flags 0 configures a
            // decoder.
            dec.configure(format, s, null, 0);
            return dec;
        } catch (Exception e) {
            if (dec != null) {
                try {
                    dec.release();
                } catch (Exception ignored) {}
            }
            if (performanceTuning) {
                FileLogger.INSTANCE.warn(
                        "Decoder",
                        "Configure with KEY_OPERATING_RATE/profile failed (" + e.getMessage() + "), retrying default"
                );
            }
            return null;
        }
    }

    private void joinThread(Thread thread) {
        // A thread joining itself would only wait out the timeout.
        if (thread == null || thread == Thread.currentThread()) return;

        try {
            // Waits at most 150 ms. The thread may still be running afterwards, and it exits on
            // its own at its next flag or codec check.
            thread.join(150L);
        } catch (InterruptedException e) {
            // Kept for the caller's session loop, which ends on it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Any value other than 2 or 3, including -1, maps to AVC.
     */
    private String mimeType(int type) {
        return switch (type) {
            case 2 -> MediaFormat.MIMETYPE_VIDEO_HEVC;  // H.265
            case 3 -> MediaFormat.MIMETYPE_VIDEO_AV1;   // AV1
            default -> MediaFormat.MIMETYPE_VIDEO_AVC;  // H.264
        };
    }

    /**
     * The caller must hold the write lock. stop and release are tried separately so a failing stop
     * still releases.
     */
    private void release() {
        try {
            if (codec != null) {
                codec.stop();
            }
        } catch (Exception ignored) {}
        try {
            if (codec != null) {
                codec.release();
            }
        } catch (Exception ignored) {}
        codec = null;
        codecType = -1;
        renderThread = null;
    }

    /**
     * Runs on the render thread until its flag is set, the codec field changes, or a codec call
     * throws. Each pass holds the read lock for a single dequeue of up to 8 ms.
     */
    private void drainOutput(MediaCodec dec, AtomicBoolean stopFlag) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        while (!stopFlag.get()) {
            boolean frameReady = false;
            // Stays set when the codec was replaced or draining failed
            boolean shouldExit = true;
            Pair<Integer, Integer> resolutionChanged = null;

            lock.readLock().lock();
            try {
                // Ends this loop once configure, stop or setSurface has released or replaced this
                // codec.
                if (codec != dec || stopFlag.get()) {
                    break;
                }

                int index = dec.dequeueOutputBuffer(info, 8000);
                if (index >= 0) {
                    // Release directly to Surface (Zero-Copy!)
                    dec.releaseOutputBuffer(index, true);
                    frameReady = true;
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = dec.getOutputFormat();
                    // Crop bounds are inclusive: left 0 and right 1919 give a width of 1920.
                    int newW = outFormat.containsKey(MediaFormat.KEY_CROP_LEFT) && outFormat.containsKey(MediaFormat.KEY_CROP_RIGHT) 
                               ? outFormat.getInteger(MediaFormat.KEY_CROP_RIGHT) - outFormat.getInteger(MediaFormat.KEY_CROP_LEFT) + 1 
                               : outFormat.getInteger(MediaFormat.KEY_WIDTH);
                               
                    int newH = outFormat.containsKey(MediaFormat.KEY_CROP_TOP) && outFormat.containsKey(MediaFormat.KEY_CROP_BOTTOM) 
                               ? outFormat.getInteger(MediaFormat.KEY_CROP_BOTTOM) - outFormat.getInteger(MediaFormat.KEY_CROP_TOP) + 1 
                               : outFormat.getInteger(MediaFormat.KEY_HEIGHT);

                    // Skips non-positive sizes and repeats, so the listener fires only on a real
                    // change.
                    if (newW > 0 && newH > 0 && (newW != videoWidth || newH != videoHeight)) {
                        videoWidth = newW;
                        videoHeight = newH;
                        resolutionChanged = new Pair<>(newW, newH);
                        FileLogger.INSTANCE.info("Decoder", "Output format changed -> " + newW + "x" + newH);
                    }
                }
                // Skipped if anything above threw, which leaves shouldExit set and ends the loop.
                shouldExit = false;
            } catch (Exception ignored) {
            } finally {
                lock.readLock().unlock();
            }

            // Listeners run after the read lock is released. A callback into stop or updateConfig
            // would otherwise deadlock, because a read lock cannot be upgraded to the write lock.
            if (frameReady) {
                Function0<Unit> listener = frameListener;
                if (listener != null) listener.invoke();
            }
            if (resolutionChanged != null) {
                int newW = resolutionChanged.getFirst();
                int newH = resolutionChanged.getSecond();
                Function2<Integer, Integer, Unit> listener = resolutionListener;
                if (listener != null) listener.invoke(newW, newH);
            }

            if (shouldExit) {
                break;
            }
        }
    }

    /**
     * Update config parameters (W/H/fps/lowLatency changes)
     */
    public void updateConfig(int w, int h, int fps, boolean lowLatency) {
        // Clamp incoming values to supported ranges
        w = RangesKt.coerceIn(w, 320, 4096);
        h = RangesKt.coerceIn(h, 240, 2160);
        fps = RangesKt.coerceIn(fps, 30, 120);

        Thread oldThread = null;
        boolean changed = false;
        Surface currentSurface;

        lock.writeLock().lock();
        try {
            // A change of fps alone keeps the running codec and only updates the surface hint; the
            // new rate reaches the format at the next rebuild.
            if (w != width || h != height || lowLatency != this.lowLatency) {
                width = w;
                height = h;
                this.lowLatency = lowLatency;
                // Reset to the requested size; the render thread overwrites these when the decoder
                // reports its real output size.
                videoWidth = w;
                videoHeight = h;
                changed = true;

                // Re-init codec config since w/h/lowLatency has changed
                stopRequested.set(true);
                oldThread = renderThread;
                // The next decodeFrame sees codec == null and rebuilds with the new size.
                release();
            }
            frameRate = fps;

            // Update dynamic refresh rate hinting if surface is bound
            currentSurface = surface;
            if (currentSurface != null && currentSurface.isValid()) {
                applyFrameRate(currentSurface, frameRate);
            }
        } finally {
            lock.writeLock().unlock();
        }

        // Joined outside the lock because the render thread needs the read lock to finish its
        // pass.
        if (oldThread != null && oldThread != renderThread) joinThread(oldThread);
        
        // Notify listener if the resolution config changed
        if (changed) {
            // The listener receives the clamped values, not the ones passed in.
            Function2<Integer, Integer, Unit> listener = resolutionListener;
            if (listener != null) {
                listener.invoke(w, h);
            }
        }
    }

    /**
     * Calls updateConfig with default arguments: lowLatency becomes false when bit 8 of mask is set.
     */
    public static void updateConfigWithDefaults(VideoDecoder decoder, int w, int h, int fps, boolean lowLatency,
                                                int mask, Object marker) {
        // Any mask with the value-8 bit set, for example 8 or 9, forces lowLatency to false.
        decoder.updateConfig(w, h, fps, (mask & 8) != 0 ? false : lowLatency);
    }

    /**
     * Queue an encoded packet for decoding
     */
    public boolean decodeFrame(int newCodecType, byte[] bytes, long timestampUs, boolean newHdr) {
        // Reinit or start codec if parameters changed
        if (!configure(newCodecType, newHdr)) return false;

        lock.readLock().lock();
        try {
            MediaCodec dec = codec;
            // Another thread may have stopped the codec after configure dropped its locks.
            if (dec == null) return false;

            // Wait up to 10 ms for an input buffer
            int inIndex = dec.dequeueInputBuffer(10_000);
            // No input buffer within 10 ms: the packet is dropped and the codec kept.
            if (inIndex < 0) return false;

            ByteBuffer inBuf = dec.getInputBuffer(inIndex);
            if (inBuf != null) {
                inBuf.clear();
                // A packet larger than the input buffer throws here and ends in stop() below.
                inBuf.put(bytes);
            }
            dec.queueInputBuffer(inIndex, 0, bytes.length, timestampUs, 0);
            return true;
        } catch (Exception e) {
            // After any input error the codec is torn down, and the next decodeFrame rebuilds it.
            FileLogger.INSTANCE.warn("Decoder", "queueInput error: " + e.getMessage());
        } finally {
            lock.readLock().unlock();
        }

        // Reconfigure codec on next frame on severe error
        stop();
        return false;
    }

    /**
     * Clean stop and unconfigure the decoder
     */
    public void stop() {
        Thread oldThread = null;
        // Set before the write lock so the render loop leaves promptly.
        stopRequested.set(true);

        lock.writeLock().lock();
        try {
            oldThread = renderThread;
            release();
        } finally {
            lock.writeLock().unlock();
        }

        // Joined after unlocking; the render thread needs the read lock to leave its pass.
        if (oldThread != null) joinThread(oldThread);
    }

    /**
     * Set callback invoked after each rendered frame
     */
    public void setFrameListener(Function0<Unit> listener) {
        // Invoked on the render thread outside the decoder lock.
        this.frameListener = listener;
    }

    public void setSurfaceReadyListener(Function0<Unit> listener) {
        this.surfaceReadyListener = listener;
    }

    public void setResolutionListener(Function2<Integer, Integer, Unit> listener) {
        // Invoked from the render thread and from the updateConfig caller's thread.
        this.resolutionListener = listener;
    }

    /**
     * Apply display frame rate hint to the surface
     */
    private void applyFrameRate(Surface s, int fps) {
        // Surface.setFrameRate exists from API 30; failures are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // Hint SurfaceFlinger that the content has a fixed source frame rate
                s.setFrameRate(fps, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Bind or replace the output surface.
     */
    public void setSurface(Surface newSurface) {
        Thread oldThread = null;
        boolean surfaceValid = false;

        lock.writeLock().lock();
        try {
            // The same surface keeps the codec and its render loop. A different one, including
            // null, stops the loop and releases the codec so the next frame rebuilds on the new
            // surface.
            if (surface != newSurface) {
                stopRequested.set(true);
                oldThread = renderThread;
                release();
                surface = newSurface;
            }

            if (newSurface != null && newSurface.isValid()) {
                surfaceValid = true;
                applyFrameRate(newSurface, frameRate);
            }
        } finally {
            lock.writeLock().unlock();
        }

        // Joined outside the lock, as in stop().
        if (oldThread != null) joinThread(oldThread);

        if (surfaceValid) {
            FileLogger.INSTANCE.info("Decoder", "Surface ready (" + width + "x" + height + " @ " + frameRate + "Hz)");
            // Fires whenever the bound surface is valid, even if it did not change.
            if (surfaceReadyListener != null) {
                surfaceReadyListener.invoke();
            }
        }
    }
}
