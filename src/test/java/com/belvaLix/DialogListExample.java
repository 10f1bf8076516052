/*
 * Runs one plug-in action end to end and prints what happens at each step. run reads the action,
 * args and pick from system properties, builds a Host activity and sends the action through the
 * host's plugin manager. It then works whatever dialog appeared and prints the results again. Host
 * records each PluginResult as Cordova sends it, and printResults walks that list from the shared
 * printed index, so each result is printed once. Each step that posts work to the main looper is
 * followed by idle, so its effects are visible before the next print.
 */
package com.belvaLix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import assistir.tv.online.futeboltv.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs DialogList in its real Cordova host (a CordovaActivity under Robolectric) on one
 * action and its arguments, and plays the part of the page and of the user, which Robolectric
 * can't. Plain {@code mvn test} does not pick it up; run it as
 * {@code mvn -q test -Dtest=DialogListExample -Daction=ACTION '-Dargs=JSON' [-Dpick=N]}.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogListExample {

    /**
     * A Cordova app's main activity: it loads the start page, so config.xml gives the plug-in to
     * the host, and it keeps every result where Cordova hands it to the WebView.
     */
    public static class Host extends CordovaActivity {
        /**
         * Filled by the overridden sendPluginResult before delivery and read by printResults here
         * and by assertResult in DialogListTest.
         */
        final List<PluginResult> results = new ArrayList<>();
        /**
         * Makes callback ids distinct: the first exec uses DialogList1, the next DialogList2.
         */
        private int calls;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must follow super.onCreate, which prepares appView and launchUrl.
            loadUrl(launchUrl);
        }

        @Override
        protected CordovaWebView makeWebView() {
            // Every result passes through the results list first, and calling super keeps normal
            // delivery to the page.
            return new CordovaWebViewImpl(makeWebViewEngine()) {
                @Override
                public void sendPluginResult(PluginResult result, String callbackId) {
                    results.add(result);
                    super.sendPluginResult(result, callbackId);
                }
            };
        }

        CordovaWebView webView() {
            return appView;
        }

        /** The dialog fragment that DialogList shows for a WebView action, under its tag. */
        DialogFragment dialog(String action) {
            // Only dialog-canais maps to the dialog tag; any other action looks up
            // dialogPropaganda and may get null if nothing was shown.
            return (DialogFragment) getFragmentManager()
                    .findFragmentByTag("dialog-canais".equals(action) ? "dialog" : "dialogPropaganda");
        }

        /** What a page's cordova.exec(ok, fail, "DialogList", action, args) reaches. */
        void exec(String action, String argsJson) {
            // The pre-increment gives the first call DialogList1, and the args go as raw JSON
            // text.
            appView.getPluginManager().exec("DialogList", action, "DialogList" + ++calls, argsJson);
            // Without this, anything the plug-in posted, such as showing a dialog, would not have
            // happened yet when the caller looks.
            idle();
        }
    }

    static void idle() {
        // Runs only tasks that are due now; delayed ones, like a countdown, need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Host host;
    private int printed;

    @Test
    public void run() throws Exception {
        String action = System.getProperty("action", "dialog-list");
        String args = System.getProperty("args",
                "[{\"title\":\"Canais\",\"list\":[\"Um\",\"Dois\",\"Tres\"],\"authorizationurls\":[]}]");
        // A non-numeric pick makes parseInt throw before any host is built.
        int pick = Integer.parseInt(System.getProperty("pick", "0"));

        // setup drives create, start and resume, so onCreate has loaded the page and the plugin
        // manager exists before exec.
        host = Robolectric.buildActivity(Host.class).setup().get();
        System.out.println("exec DialogList " + action + " " + args);
        host.exec(action, args);
        printResults();

        if ("dialog-list".equals(action)) {
            // This is null when no AlertDialog was shown, and then the tapping is skipped.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) {
                System.out.println("dialog title: " + shadowOf(dialog).getTitle());
                System.out.println("dialog items: " + Arrays.toString(shadowOf(dialog).getItems()));
                System.out.println("tap item " + pick);
                shadowOf(dialog).clickOnItem(pick);
                idle();
                System.out.println("dialog showing: " + dialog.isShowing());
            }
        } else if ("dialog-canais".equals(action) || "dialog-propaganda".equals(action)) {
            DialogFragment fragment = host.dialog(action);
            // getView is null when the fragment has no content view, so the page steps are
            // skipped.
            if (fragment != null && fragment.getView() != null) {
                showPage(fragment);
            }
        }
        printResults();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    private void showPage(DialogFragment fragment) throws Exception {
        View view = fragment.getView();
        WebView webView = view.findViewById(R.id.webView);
        System.out.println("webView loads: " + shadowOf(webView).getLastLoadedUrl());
        printVisibility(view);
        System.out.println("page calls CallToAnAndroidFunction.setVisible()");
        // Reflection calls setVisible without naming the interface's class, as the page's script
        // would.
        Object bridge = shadowOf(webView).getJavascriptInterface("CallToAnAndroidFunction");
        bridge.getClass().getMethod("setVisible").invoke(bridge);
        idle();
        printVisibility(view);

        TextView close = view.findViewById(R.id.textViewFecharPropaganda);
        if (close != null) {
            System.out.println("close text: " + close.getText());
            // Seven seconds of looper time runs the delayed countdown steps; DialogListTest
            // expects the ready text after 6.5 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
            System.out.println("close text after 7 s: " + close.getText());
            System.out.println("tap close text");
            close.performClick();
            idle();
            // getDialog can be null, so it is checked before isShowing.
            System.out.println("dialog showing: "
                    + (fragment.getDialog() != null && fragment.getDialog().isShowing()));
        }
    }

    private static void printVisibility(View view) {
        System.out.println("webView shows: " + view.findViewById(R.id.webView).isShown()
                + ", progressBar shows: " + view.findViewById(R.id.progressBar).isShown());
    }

    private void printResults() {
        // printed persists across calls. If the first call sees one result and the second sees
        // two, the second call prints only index 1.
        for (; printed < host.results.size(); printed++) {
            PluginResult result = host.results.get(printed);
            // getStatus returns an ordinal, so values() maps it back to the Status name.
            System.out.println("result to the page: " + PluginResult.Status.values()[result.getStatus()]
                    + " " + result.getMessage());
        }
    }
}
