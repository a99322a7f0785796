/*
 * Drives the openTurnstile method call through Channels.replies against a Robolectric-built
 * MainActivity and inspects the dialog it shows. The WebView is found by walking the dialog's
 * decor view, and its parent is the panel whose background color is checked. Tokens are then
 * pushed through the bridge object registered on that WebView. The tests check that each call gets
 * exactly one reply, and that the dialog is no longer showing afterwards. That reply is the first
 * page token, or null from the ✕ control, the back key or an empty url.
 */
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
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TurnstileTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own activity, taken
     * by setup() through create, start and resume.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * This is a depth-first, pre-order search, so the root itself is tested first and the first
     * match in child order wins. It returns null when nothing matches, which callers don't check.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static WebView webView(Dialog dialog) {
        return (WebView) find(dialog.getWindow().getDecorView(), WebView.class::isInstance);
    }

    private static TurnstileBridge bridge(Dialog dialog) {
        // Robolectric's shadow returns the object the activity added with addJavascriptInterface
        // under this name, so the test can call onToken directly.
        return (TurnstileBridge) shadowOf(webView(dialog))
                .getJavascriptInterface("TalteLinTurnstile");
    }

    @Test
    public void pageTokenIsTheOneReplyAndClosesTheDialog() {
        String url = "https://verify.invalid/turnstile?theme=light";
        List<Object> replies = replies(activity, "openTurnstile", Map.of("url", url));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Showing the dialog sends no reply; the returned list stays empty until a token or a
        // cancel arrives.
        assertEquals(Collections.emptyList(), replies);
        assertEquals(url, shadowOf(webView(dialog)).getLastLoadedUrl());
        // The panel is the WebView's direct parent, and its background must be a GradientDrawable
        // for this cast to pass.
        GradientDrawable panel = (GradientDrawable) ((View) webView(dialog).getParent()).getBackground();
        // With theme=light in the url the panel is expected white, while the url without a theme
        // in the next test expects 0xFF14151A.
        assertEquals(0xFFFFFFFF, panel.getColor().getDefaultColor());

        bridge(dialog).onToken("abc");
        // The second token must be dropped, so the list ends with only the first one.
        bridge(dialog).onToken("again");
        // The checks come after Channels.idle(), so a reply or dismissal posted for later still
        // counts.
        Channels.idle();
        assertEquals(List.of("abc"), replies);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closeBackAndEmptyUrlEachReplyNullOnce() {
        // The (Object) cast makes asList build a one-element list holding null; a bare null would
        // be taken as a null varargs array. No dialog may appear for an empty url.
        assertEquals(Arrays.asList((Object) null), replies(activity, "openTurnstile", Map.of("url", "")));
        assertNull(ShadowDialog.getLatestDialog());

        List<Object> closed = replies(activity, "openTurnstile", Map.of("url", "https://verify.invalid/t"));
        Dialog first = ShadowDialog.getLatestDialog();
        View panel = (View) webView(first).getParent();
        assertEquals(0xFF14151A, ((GradientDrawable) panel.getBackground()).getColor().getDefaultColor());
        // The close control is found by its ✕ text, so a change to that label breaks this lookup.
        find(first.getWindow().getDecorView(),
                v -> v instanceof TextView && "✕".contentEquals(((TextView) v).getText())).performClick();
        // A token after closing must not add a second reply to the null already sent.
        bridge(first).onToken("late");
        assertEquals(Arrays.asList((Object) null), closed);
        assertFalse(first.isShowing());

        List<Object> cancelled = replies(activity, "openTurnstile", Map.of("url", "https://verify.invalid/t"));
        Dialog second = ShadowDialog.getLatestDialog();
        second.onBackPressed();
        // Idle runs both after the back press and after the late token, so anything either one
        // posts is in the list before the check.
        Channels.idle();
        bridge(second).onToken("late");
        Channels.idle();
        assertEquals(Arrays.asList((Object) null), cancelled);
        assertFalse(second.isShowing());
    }
}
