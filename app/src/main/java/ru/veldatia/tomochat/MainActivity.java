/*
 * Hosts the Capacitor WebView, registers the native plugins, and passes launch intents and window
 * insets on to them. Share and notification intents are handled on cold start in onCreate and on
 * warm start in onNewIntent. Each extra is removed once read, and delivery runs on the bridge's
 * main thread. The plugin is looked up at run time, so a missing plugin drops the data or saves it
 * as pending. A decor-view insets listener and an IME animation callback both use the
 * keyboardInset field. The listener sends the keyboard overlap to JS and strips the IME inset from
 * what the views receive. It then either passes the system bar insets through to the WebView or
 * turns them into container padding, depending on the WebView major version.
 */
package ru.veldatia.tomochat;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {

    /**
     * WebView major versions from this value up receive the bar and cutout insets directly. Older
     * or unknown versions (0) get them as container padding.
     */
    private static final int SAFE_AREA_CORE_FIX_WEBVIEW = 140;
    /**
     * From this major version up, the bottom inset is kept while the keyboard is open. Between 140
     * and 143 it is set to 0 in that state.
     */
    private static final int SAFE_AREA_KEYBOARD_FIX_WEBVIEW = 144;
    private static final boolean HAS_META_VIEWPORT_COVER = true;

    // Type mask for the system bars and the display cutout.
    private static final int SYSTEM_BARS_AND_CUTOUT =
            WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();

    /**
     * Resolved once in keepWebViewFullHeightWhenKeyboardShows and read by both inset callbacks. It
     * stays null if the lookup failed, and every use checks for that.
     */
    @Nullable
    private KeyboardInsetPlugin keyboardInset;

    /**
     * Looks the plugin up by its registered name and casts it. Any exception from the lookup or
     * the cast yields null, so callers only need a null check.
     */
    @Nullable
    private KeyboardInsetPlugin getKeyboardInsetPlugin() {
        try {
            return (KeyboardInsetPlugin) getBridge()
                    .getPlugin("KeyboardInset")
                    .getInstance();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Web contents debugging is enabled only when the installed app carries the debuggable
        // flag, checked at run time.
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Plugins are registered before super.onCreate because the bridge is built there; a plugin
        // registered afterwards would not be part of it.
        registerPlugin(NativeVoicePlugin.class);
        registerPlugin(NativeVoiceRecorderPlugin.class);
        registerPlugin(SharePlugin.class);
        registerPlugin(AppUpdaterPlugin.class);
        registerPlugin(CameraRecorderPlugin.class);
        registerPlugin(NotificationStatePlugin.class);
        registerPlugin(MediaSaverPlugin.class);
        registerPlugin(HeicConverterPlugin.class);
        registerPlugin(KeyboardInsetPlugin.class);
        registerPlugin(AudioRoutePlugin.class);
        registerPlugin(CircleRecorderPlugin.class);
        registerPlugin(NativeScreenSharePlugin.class);
        registerPlugin(VoiceCallPlugin.class);
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate so the content draws behind the system bars; the insets
        // listener installed below then decides where those insets go.
        EdgeToEdge.enable(this);

        // Disable overscroll glow/bounce on WebView.
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        }

        // Handle window insets and keyboard insets for the WebView ourselves.
        // See keepWebViewFullHeightWhenKeyboardShows() for details.
        keepWebViewFullHeightWhenKeyboardShows();

        // Handle share intent that launched the app (cold start)
        handleShareIntent(getIntent());

        // Handle notification intent that launched the app (cold start)
        handleNotificationIntent(getIntent());
    }

    @Override
    public void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent() calls see this one rather than the
        // launching intent.
        setIntent(intent);
        // Handle share intent that launched/resumed the app (warm start)
        handleShareIntent(intent);
        // Handle notification intent that launched/resumed the app (warm start)
        handleNotificationIntent(intent);
    }

    /**
     * Acts only on ACTION_SEND or ACTION_SEND_MULTIPLE with a non-null MIME type. Text types
     * deliver EXTRA_TEXT; any other type delivers EXTRA_STREAM URIs. The extras are removed after
     * reading, so a later pass over the same Intent object finds nothing to deliver again.
     */
    private void handleShareIntent(@Nullable Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        boolean isSend = Intent.ACTION_SEND.equals(action);
        boolean isSendMultiple = Intent.ACTION_SEND_MULTIPLE.equals(action);

        if (!isSend && !isSendMultiple) return;

        String type = intent.getType();
        if (type == null) return;

        if (type.startsWith("text/")) {
            String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
            intent.removeExtra(Intent.EXTRA_TEXT);

            if (sharedText != null && !sharedText.isEmpty()) {
                // The plugin is resolved when the runnable runs; if it cannot be found, the shared
                // text is dropped.
                getBridge().executeOnMainThread(() -> {
                    SharePlugin plugin = getSharePlugin();
                    if (plugin != null) {
                        plugin.setSharedText(sharedText);
                    }
                });
            }
            return;
        }

        // Collect URI(s)
        ArrayList<Uri> uris = new ArrayList<>();
        if (isSendMultiple) {
            var list = IntentExtras.getStreamExtraList(intent);
            if (list != null) uris.addAll(list);
        } else {
            Uri uri = IntentExtras.getStreamExtra(intent);
            if (uri != null) uris.add(uri);
        }

        // Always clear EXTRA_STREAM once read
        intent.removeExtra(Intent.EXTRA_STREAM);

        if (!uris.isEmpty()) {
            getBridge().executeOnMainThread(() -> {
                SharePlugin plugin = getSharePlugin();
                if (plugin != null) {
                    // Every URI is passed with the intent's single MIME type, not a per-item type.
                    plugin.setSharedMedia(uris, type);
                }
            });
        }
    }

    /**
     * Only a non-empty "conversation_id" extra triggers delivery. The extra is removed before
     * delivery, so the same Intent object is never handled twice.
     */
    private void handleNotificationIntent(@Nullable Intent intent) {
        if (intent == null) return;

        String conversationId = intent.getStringExtra("conversation_id");
        if (conversationId == null || conversationId.isEmpty()) return;
        // Clear the extra once read
        intent.removeExtra("conversation_id");

        var bridge = getBridge();

        // If the plugin cannot be resolved when this runs, the id is saved as pending, the same as
        // when there is no bridge.
        Runnable delivery = () -> {
            var plugin = getNotificationStatePlugin();
            if (plugin != null) {
                plugin.deliverOpenConversation(conversationId);
            } else {
                NotificationStatePlugin.savePendingOpenConversation(getApplicationContext(), conversationId);
            }
        };

        if (bridge != null) {
            bridge.executeOnMainThread(delivery);
        } else {
            // Bridge not ready yet — save as pending.
            NotificationStatePlugin.savePendingOpenConversation(getApplicationContext(), conversationId);
        }
    }

    /**
     * Same lookup pattern as getKeyboardInsetPlugin, under the name "NotificationState"; any
     * failure gives null.
     */
    @Nullable
    private NotificationStatePlugin getNotificationStatePlugin() {
        try {
            return (NotificationStatePlugin) getBridge()
                    .getPlugin("NotificationState")
                    .getInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Resolves the "Share" plugin; any failure gives null, and the callers then drop the shared
     * data.
     */
    @Nullable
    private SharePlugin getSharePlugin() {
        try {
            return (SharePlugin) getBridge().getPlugin("Share").getInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Installs a window insets listener on the decor view that applies the
     * system bar insets to the WebView according to the WebView version, and
     * forwards keyboard insets and IME animations to the KeyboardInset plugin.
     */
    private void keepWebViewFullHeightWhenKeyboardShows() {
        var decorView = getWindow().getDecorView();
        // The version is read once here and captured by the listener, so each insets pass reuses
        // the same value.
        final int webViewMajorVersion = getWebViewMajorVersion();

        // Called from onCreate after super.onCreate, so the bridge exists when the plugin is
        // looked up.
        keyboardInset = getKeyboardInsetPlugin();
        if (keyboardInset == null) {
            Log.w("Tomochat", "KeyboardInset plugin unavailable: keyboard height won't reach JS");
        }

        // ── WebView inset handling ──
        ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, insets) ->
                applyWebViewInsets(webViewMajorVersion, v, insets));
        // Forces an insets dispatch now, so the listener runs for the current state instead of
        // waiting for the next change.
        ViewCompat.requestApplyInsets(decorView);

        keepImeAnimationTarget(decorView);
    }

    /**
     * Reports the start and end of keyboard animations to the KeyboardInset plugin.
     */
    private void keepImeAnimationTarget(View decorView) {
        // CONTINUE_ON_SUBTREE keeps dispatching the animation to child views as well, so this
        // callback does not take the events away from them.
        ViewCompat.setWindowInsetsAnimationCallback(decorView,
                new WindowInsetsAnimationCompat.Callback(
                        WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
                    @Override
                    public void onEnd(@NonNull WindowInsetsAnimationCompat animation) {
                        // Only animations whose type mask includes the IME are reported.
                        // Visibility is read from the root insets at the end, so JS learns the
                        // final keyboard state.
                        if ((animation.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0 && keyboardInset != null) {
                            WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(decorView);
                            boolean imeVisible = rootInsets != null
                                    && rootInsets.isVisible(WindowInsetsCompat.Type.ime());
                            keyboardInset.onImeAnimationEnd(imeVisible);
                        }
                    }

                    @NonNull
                    @Override
                    public WindowInsetsCompat onProgress(@NonNull WindowInsetsCompat insets,
                            @NonNull List<WindowInsetsAnimationCompat> runningAnimations) {
                        // Per-frame progress is not forwarded; the insets pass through unchanged.
                        return insets;
                    }

                    @NonNull
                    @Override
                    public WindowInsetsAnimationCompat.BoundsCompat onStart(
                            @NonNull WindowInsetsAnimationCompat animation,
                            @NonNull WindowInsetsAnimationCompat.BoundsCompat bounds) {
                        if ((animation.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0 && keyboardInset != null) {
                            WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(decorView);
                            boolean imeVisible = rootInsets != null
                                    && rootInsets.isVisible(WindowInsetsCompat.Type.ime());
                            // The long duration is cast to int milliseconds together with the
                            // visibility the root insets report when the animation starts.
                            keyboardInset.onImeAnimationStart(imeVisible, (int) animation.getDurationMillis());
                        }
                        // The bounds are returned unchanged, so the animation itself is not
                        // altered.
                        return bounds;
                    }
                });
    }

    /**
     * Parses the part of the WebView package versionName before the first dot: "141.2.3" splits
     * into "141", "2", "3" and yields 141. A missing package or name, or a non-numeric first part,
     * gives 0, which selects the padding branch in applyWebViewInsets.
     */
    private int getWebViewMajorVersion() {
        try {
            PackageInfo webView = WebView.getCurrentWebViewPackage();
            if (webView == null || webView.versionName == null) return 0;
            return Integer.parseInt(webView.versionName.split("\\.")[0]);
        } catch (Exception e) {
            return 0;
        }
    }

    @NonNull
    private WindowInsetsCompat applyWebViewInsets(int webViewMajorVersion, @NonNull View view, @NonNull WindowInsetsCompat insets) {
        // Asking for both types at once gives, on each side, the larger of the bar and cutout
        // insets.
        Insets systemBars = insets.getInsets(SYSTEM_BARS_AND_CUTOUT);

        // Check if keyboard is open (used for WebView layout height)
        boolean imeOpen = insets.isVisible(WindowInsetsCompat.Type.ime());

        // Send keyboard bottom overlap to JS.
        // Uses getInsets instead of getInsetsIgnoringVisibility so the value reflects
        // actual keyboard visibility.
        if (keyboardInset != null) {
            int kbOverlap = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            keyboardInset.onInsets(kbOverlap);
        }

        // Example: at version 142 with the keyboard open, the container padding is 0 and the
        // bottom inset becomes 0. At 145 the bottom inset is kept. At 0 the legacy branch pads the
        // container with all four sides.
        if (webViewMajorVersion >= SAFE_AREA_CORE_FIX_WEBVIEW) {
            // The container gets no padding; the system bar insets are passed
            // on to the WebView instead.
            view.setPadding(0, 0, 0, 0);

            // Below SAFE_AREA_KEYBOARD_FIX_WEBVIEW the bottom inset is dropped
            // while the keyboard is open.
            int bottomInset;
            if (webViewMajorVersion >= SAFE_AREA_KEYBOARD_FIX_WEBVIEW) {
                bottomInset = systemBars.bottom;
            } else {
                bottomInset = imeOpen ? 0 : systemBars.bottom;
            }

            // The IME inset is cleared before the insets go further down, so the WebView never
            // shrinks for the keyboard. Its height reaches JS only through keyboardInset.onInsets.
            return hideKeyboardInset(insets)
                    .setInsets(SYSTEM_BARS_AND_CUTOUT,
                            Insets.of(
                                    systemBars.left,
                                    systemBars.top,
                                    systemBars.right,
                                    bottomInset
                            )
                    )
                    .build();
        } else {
            // Legacy styles: apply the insets as padding on the container
            view.setPadding(
                    systemBars.left,
                    systemBars.top,
                    systemBars.right,
                    systemBars.bottom
            );
            // The bars are already covered by the padding set above, so the insets sent on are
            // zero to avoid counting them twice.
            return hideKeyboardInset(insets)
                    .setInsets(SYSTEM_BARS_AND_CUTOUT,
                            // Default insets to 0 because padding
                            // does the job at the shell level.
                            Insets.of(0,
                                    0,
                                    0,
                                    0
                            )
                    )
                    .build();
        }
    }

    /**
     * Returns a builder copy with the IME inset set to NONE, so the caller can still override the
     * bar insets before build().
     */
    @NonNull
    private WindowInsetsCompat.Builder hideKeyboardInset(@NonNull WindowInsetsCompat insets) {
        WindowInsetsCompat.Builder builder = new WindowInsetsCompat.Builder(insets);
        builder.setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE);
        return builder;
    }

}
