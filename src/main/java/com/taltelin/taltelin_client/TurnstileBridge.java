package com.taltelin.taltelin_client;

import android.app.Dialog;
import android.webkit.JavascriptInterface;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The page reaches this object as "TalteLinTurnstile". It shares the replied flag, result and
 * dialog with the dialog's own close and cancel paths, so whichever fires first decides the reply.
 */
public final class TurnstileBridge {
    final MainActivity activity;
    final AtomicBoolean replied;
    final MethodChannel.Result result;
    final Dialog dialog;

    TurnstileBridge(MainActivity activity, AtomicBoolean replied, MethodChannel.Result result, Dialog dialog) {
        this.activity = activity;
        this.replied = replied;
        this.result = result;
        this.dialog = dialog;
    }

    /**
     * The token is sent only if no other path has already replied. The dialog is dismissed either
     * way, which also destroys the WebView through the dismiss listener.
     */
    private static final void replyAndDismiss(AtomicBoolean replied, MethodChannel.Result result, String token, Dialog dialog) {
        if (replied.compareAndSet(false, true)) {
            result.success(token);
        }
        dialog.dismiss();
    }

    @JavascriptInterface
    public final void onToken(String token) {
        // Methods marked with JavascriptInterface run on a WebView background thread. The reply
        // and the dismiss are therefore posted to the UI thread, where both the Flutter result and
        // the Dialog must be used.
        activity.runOnUiThread(() -> replyAndDismiss(replied, result, token, dialog));
    }
}
