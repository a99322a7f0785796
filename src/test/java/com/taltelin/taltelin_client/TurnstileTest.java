package com.taltelin.taltelin_client;

import static com.taltelin.taltelin_client.Channels.replies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TurnstileTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TurnstileBridge bridge(Dialog dialog) {
        return (TurnstileBridge) shadowOf(find(dialog.getWindow().getDecorView(), WebView.class))
                .getJavascriptInterface("TalteLinTurnstile");
    }

    @Test
    public void pageTokenIsTheOneReplyAndClosesTheDialog() {
        String url = "https://verify.invalid/turnstile?theme=light";
        List<Object> replies = replies(activity, "openTurnstile", Map.of("url", url));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Collections.emptyList(), replies);
        View decor = dialog.getWindow().getDecorView();
        assertEquals(url, shadowOf(find(decor, WebView.class)).getLastLoadedUrl());
        GradientDrawable panel = (GradientDrawable) ((View) find(decor, WebView.class).getParent()).getBackground();
        assertEquals(0xFFFFFFFF, panel.getColor().getDefaultColor());

        bridge(dialog).onToken("abc");
        bridge(dialog).onToken("again");
        Channels.idle();
        assertEquals(List.of("abc"), replies);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closeBackAndEmptyUrlEachReplyNullOnce() {
        assertEquals(Arrays.asList((Object) null), replies(activity, "openTurnstile", Map.of("url", "")));
        assertNull(ShadowDialog.getLatestDialog());

        List<Object> closed = replies(activity, "openTurnstile", Map.of("url", "https://verify.invalid/t"));
        Dialog first = ShadowDialog.getLatestDialog();
        View panel = (View) find(first.getWindow().getDecorView(), WebView.class).getParent();
        assertEquals(0xFF14151A, ((GradientDrawable) panel.getBackground()).getColor().getDefaultColor());
        TextView close = findClose(first.getWindow().getDecorView());
        close.performClick();
        bridge(first).onToken("late");
        assertEquals(Arrays.asList((Object) null), closed);
        assertFalse(first.isShowing());

        List<Object> cancelled = replies(activity, "openTurnstile", Map.of("url", "https://verify.invalid/t"));
        Dialog second = ShadowDialog.getLatestDialog();
        second.onBackPressed();
        Channels.idle();
        bridge(second).onToken("late");
        Channels.idle();
        assertEquals(Arrays.asList((Object) null), cancelled);
        assertFalse(second.isShowing());
    }

    private static TextView findClose(View view) {
        if (view instanceof TextView && "✕".contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findClose(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
