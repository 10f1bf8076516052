package com.belvaLix;

import static com.belvaLix.DialogListExample.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import assistir.tv.online.futeboltv.R;

import com.belvaLix.DialogListExample.Host;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DialogListTest {

    private static final String PAGE = "https://example.org/canal";
    private static final String HIDE = "javascript:hide()";
    private static final String PREFIX = "https://proxy.test/?u=";

    private Host host;

    @Before
    public void startHost() {
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    private static String args(String title, String page) {
        return "[{\"title\":\"" + title + "\",\"list\":[\"" + page + "\",\"" + HIDE + "\",\"" + PREFIX
                + "\"],\"authorizationurls\":[\"ads.test\"]}]";
    }

    /** Opens a WebView dialog and hands back its fragment. */
    private DialogFragment open(String action, String page) {
        host.exec(action, args("Canal", page));
        return host.dialog(action);
    }

    private void assertResult(PluginResult.Status status, String message) {
        PluginResult result = host.results.get(host.results.size() - 1);
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(message, result.getMessage());
    }

    /** A WebView that records what the clients ask of it, which Robolectric's does not. */
    static class RecordingWebView extends WebView {
        final List<String> loaded = new ArrayList<>();
        boolean stopped;

        RecordingWebView(Context context) {
            super(context);
        }

        @Override
        public void loadUrl(String url) {
            loaded.add(url);
        }

        @Override
        public void stopLoading() {
            stopped = true;
        }
    }

    @Test
    public void dialogListShowsItemsAndSendsTappedIndex() {
        host.exec("dialog-list", "[{\"title\":\"Canais\",\"list\":[\"Um\",\"Dois\",\"Tres\"],\"authorizationurls\":[]}]");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Canais", shadowOf(dialog).getTitle().toString());
        assertEquals("[Um, Dois, Tres]", Arrays.toString(shadowOf(dialog).getItems()));

        shadowOf(dialog).clickOnItem(2);
        idle();
        assertFalse(dialog.isShowing());
        assertResult(PluginResult.Status.OK, "2");
    }

    @Test
    public void canaisLoadsPrefixedPageHiddenUntilSetVisible() {
        View view = open("dialog-canais", PAGE).getView();
        WebView webView = view.findViewById(R.id.webView);
        assertEquals(PREFIX + PAGE, shadowOf(webView).getLastLoadedUrl());
        assertFalse(webView.isShown());
        assertTrue(view.findViewById(R.id.progressBar).isShown());

        ((DialogList.DialogTv.myJavaScriptInterface) shadowOf(webView)
                .getJavascriptInterface("CallToAnAndroidFunction")).setVisible();
        idle();
        assertTrue(webView.isShown());
        assertEquals(View.GONE, view.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void propagandaCountsDownThenClosesOnTap() {
        DialogFragment fragment = open("dialog-propaganda", PAGE);
        Dialog dialog = fragment.getDialog();
        TextView close = fragment.getView().findViewById(R.id.textViewFecharPropaganda);
        WebView webView = fragment.getView().findViewById(R.id.webView);
        assertEquals("Aguarde para fechar propaganda 6", close.getText().toString());

        dialog.onBackPressed();
        close.performClick();
        idle();
        assertTrue(dialog.isShowing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
        assertEquals("Pronto. Aperte aqui para fechar", close.getText().toString());
        close.performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void errorsReachThePageAndReturnFalse() throws Exception {
        CordovaPlugin plugin = host.webView().getPluginManager().getPlugin("DialogList");
        CallbackContext first = new CallbackContext("1", host.webView());
        assertFalse(plugin.execute("dialog-outro", args("Canal", PAGE), first));
        assertResult(PluginResult.Status.ERROR, "\"Invalid action\"");

        CallbackContext second = new CallbackContext("2", host.webView());
        assertFalse(plugin.execute("dialog-list", "[{\"title\":\"Canal\",\"authorizationurls\":[]}]", second));
        assertResult(PluginResult.Status.ERROR, "\"No value for list\"");
    }

    @Test
    public void authorizationUrlsGetEmptyScriptAndStopNavigation() {
        for (String action : new String[] {"dialog-canais", "dialog-propaganda"}) {
            WebView webView = open(action, PAGE).getView().findViewById(R.id.webView);
            WebViewClient client = shadowOf(webView).getWebViewClient();
            RecordingWebView view = new RecordingWebView(host);

            WebResourceResponse response = client.shouldInterceptRequest(view, "https://ads.test/x.js");
            assertEquals("text/javascript", response.getMimeType());
            assertNull(response.getData());
            assertNull(client.shouldInterceptRequest(view, "https://example.org/app.js"));

            assertFalse(client.shouldOverrideUrlLoading(view, "https://example.org/outro"));
            assertFalse(view.stopped);
            client.shouldOverrideUrlLoading(view, "https://ads.test/pagina");
            assertTrue(view.stopped);
        }
    }

    @Test
    public void progressInjectsEscapedTitleHideScriptAndReadyScript() {
        host.exec("dialog-canais", args("Canal d'\u00c1gua", PAGE));
        WebView webView = host.dialog("dialog-canais").getView().findViewById(R.id.webView);
        RecordingWebView view = new RecordingWebView(host);

        shadowOf(webView).getWebChromeClient().onProgressChanged(view, 40);
        assertEquals(Arrays.asList(
                "javascript:(function() { $('h1').html('Canal d\\u0027\\u00c1gua');})()", HIDE), view.loaded);

        shadowOf(webView).getWebChromeClient().onProgressChanged(view, 100);
        assertEquals(5, view.loaded.size());
        assertTrue(view.loaded.get(4).contains("window.CallToAnAndroidFunction.setVisible()"));

        WebView ad = open("dialog-propaganda", PAGE).getView().findViewById(R.id.webView);
        RecordingWebView adView = new RecordingWebView(host);
        shadowOf(ad).getWebChromeClient().onProgressChanged(adView, 100);
        assertEquals(HIDE, adView.loaded.get(0));
        assertTrue(adView.loaded.get(1).contains("window.CallToAnAndroidFunction.setVisible()"));
    }

    @Test
    public void pageWithoutHostLoadsNothingAndBadUriShowsToast() {
        WebView webView = open("dialog-canais", "canal/sem-host").getView().findViewById(R.id.webView);
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertNull(ShadowToast.getTextOfLatestToast());

        open("dialog-propaganda", "a b://x");
        assertEquals("ERRO INTERNO: FECHE A JANELA E TENTE NOVAMENTE...", ShadowToast.getTextOfLatestToast());
    }
}
