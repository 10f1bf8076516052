/*
 * Bridges JavaScript calls from a Cordova page to native Android dialogs. execute reads "title",
 * "list" and "authorizationurls" from the first argument into static fields, then acts on the
 * action name. It either shows a plain item chooser that returns the tapped index, or posts a
 * DialogFragment (DialogTv or DialogPropaganda) on the UI thread. Both fragments read those same
 * static fields when their views are created, so execute must run before either is shown, and a
 * later call replaces what they read. Each fragment loads a page in a WebView, returns empty
 * scripts for blocked URLs, keeps injecting script while loading, and shows the WebView only when
 * the page calls back through a JavaScript interface.
 */
package com.belvaLix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import assistir.tv.online.futeboltv.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogList extends CordovaPlugin {

    public static String title;
    /**
     * Items from the JS call. The fragments use fixed positions: index 0 is the page URL, index 1
     * is a javascript: URL to inject, and index 2 is a prefix placed before index 0.
     */
    public static List<String> arrayList;
    /**
     * Substrings checked against every requested URL. Any URL containing one is blocked or stopped
     * by both fragments.
     */
    public static List<String> arrayListAuthorizationUrls;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The argument object is parsed the same way for all actions. A missing "title", "list" or
        // "authorizationurls" key throws before the action is checked, and the outer catch reports
        // the message through the callback and returns false.
        try {
            final JSONObject arg_object = args.getJSONObject(0);

            //Loading title from JS call
            title = arg_object.getString("title");

            //Loading list of items from JS call
            JSONArray listItems = arg_object.getJSONArray("list");
            arrayList = new ArrayList<String>();
            int len = listItems.length();
            for (int x = 0; x < len; x++){
                // An element that fails to read is skipped, so each later item moves up one index
                // and no longer sits at the position the fragments expect.
                try {
                    arrayList.add(listItems.getString(x));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            //Loading AuthorizationUrls from JS call
            JSONArray listItemsAuthorizationUrls = arg_object.getJSONArray("authorizationurls");
            arrayListAuthorizationUrls = new ArrayList<String>();
            int lenAuthUrls = listItemsAuthorizationUrls.length();
            for (int i = 0; i < lenAuthUrls; i++){
                try {
                    Log.d("AUTHURL" + i, listItemsAuthorizationUrls.getString(i));
                    arrayListAuthorizationUrls.add(listItemsAuthorizationUrls.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if ("dialog-list".equals(action)) {
                // The items are copied into an array before posting, so the dialog shows the list
                // as parsed by this call.
                final CharSequence[] items = arrayList.toArray(new CharSequence[arrayList
                        .size()]);
                // Dialogs must be built on the UI thread, so the work is posted to the activity
                // instead of running on the plugin's calling thread.
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog.Builder dlg = new AlertDialog.Builder(cordova.getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                        dlg.setTitle(title);
                        dlg.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Sends the zero-based position, so tapping the third item sends
                                // 2. Closing the dialog without a tap never calls the callback.
                                callbackContext.success(which);
                            }
                        });

                        dlg.create();

                        dlg.show();
                    }
                });
                return true;
            } else if ("dialog-canais".equals(action)) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        showDialog(cordova.getActivity(), "dialog-canais");
                    }
                });

                // Both fragment actions return true without ever answering the callback, so the JS
                // side receives no result.
                return true;

            } else if ("dialog-propaganda".equals(action)) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        showDialog(cordova.getActivity(), "dialog-propaganda");
                    }
                });

                return true;
            } else {
                // Unknown actions are rejected only after the arguments have been parsed.
                callbackContext.error("Invalid action");
                return false;
            }
        } catch (Exception e) {
            System.err.println("Exception: " + e.getMessage());
            callbackContext.error(e.getMessage());
            return false;
        }
    }

    /**
     * Any tipoDialog other than "dialog-canais" shows the ad dialog. The static context is
     * assigned before show() so the JavaScript interface can later reach the activity's UI thread.
     * Exceptions are swallowed without notice.
     */
    void showDialog(Context context, String tipoDialog) {

        try {
            if ("dialog-canais".equals(tipoDialog)) {
                FragmentTransaction ft = cordova.getActivity().getFragmentManager().beginTransaction();
                DialogFragment newFragment = DialogTv.newInstance(context);
                DialogTv.context = context;
                newFragment.show(ft, "dialog");
            } else {
                FragmentTransaction ft = cordova.getActivity().getFragmentManager().beginTransaction();
                DialogFragment newFragment = DialogPropaganda.newInstance(context);
                DialogPropaganda.context = context;
                // Kept so the countdown's click handler can dismiss this exact fragment.
                DialogPropaganda.instancia = (DialogPropaganda) newFragment;
                newFragment.show(ft, "dialogPropaganda");
            }
        } catch (Exception e) {
        }


    }

    // Dialog showing the channel page in a WebView
    public static class DialogTv extends DialogFragment {

        private WebView wv;
        private View view;
        /**
         * The javascript: URL that is re-injected on every progress update.
         */
        private String hideElements;
        private ProgressBar progressBar;
        /**
         * Set by showDialog. setVisible casts it to Activity to post view changes.
         */
        static Context context;

        /**
         * Loads a blank page and then destroys the WebView so the page stops running. This relies
         * on onCreateView having set wv.
         */
        @Override
        public void onDetach() {
            super.onDetach();
            wv.loadUrl("about:blank");
            wv.destroy();
        }

        /**
         * Only applies the style. The context reaches the fragment through the static field
         * instead.
         */
        static DialogTv newInstance(Context contexto) {
            DialogTv dialogTv = new DialogTv();
            dialogTv.setStyle(DialogFragment.STYLE_NORMAL, R.style.You_Dialog);

            return dialogTv;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            view = inflater.inflate(R.layout.dialog_loader, container, false);
            wv = view.findViewById(R.id.webView);
            progressBar = view.findViewById(R.id.progressBar);

            // The page stays hidden behind the progress bar until the page itself calls
            // setVisible.
            wv.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            wv.getSettings().setJavaScriptEnabled(true);
            // The name "CallToAnAndroidFunction" must match the window property used by the script
            // injected when progress reaches 100.
            wv.addJavascriptInterface(new myJavaScriptInterface(), "CallToAnAndroidFunction");

            // The script at list index 1 is used when present. Otherwise a default is built that
            // sets the h1 to the title, hides page sections, restyles links and changes iframe
            // attributes.
            if (arrayList.get(1) != null) {
                hideElements = arrayList.get(1);
                Log.d("STRING_ELEMENT", hideElements);
            } else {
                // The title passes through escapeJsString so quotes or backslashes in it cannot
                // end the surrounding JS string literal.
                hideElements = "javascript:(function() { $('h1').html('" + escapeJsString(title) + "');" +
                        "$('#Cabecario').hide();" +
                        "$('#Rodape').hide();" +
                        "$('.DescricaoCategoria').html('Para assistir em tela cheia: ATIVE a rotação de tela do seu celular.');" +
                        "$('.BarraMenu').hide();" +
                        "$('.TextoPost').hide();" +
                        "$('.Relacionados').hide();" +
                        "$('#disqus_thread').hide();" +
                        "$('iframe').each(function(index){ $(this).attr('sandbox', 'allow-scripts allow-same-origin'); $(this).attr('allowfullscreen', 'allowfullscreen'); });" +
                        "$(\"a\").each(function(index){ $(this).css({'background-color': '#fb8c00', 'border': '3px solid #ad1457'}); if($(this)[\"0\"].innerHTML.indexOf(\"height=\\\"60\\\"\") > -1 && $(this)[\"0\"].innerHTML.indexOf(\"alt=\\\"Assistir Tv\\\"\") > -1) {$(this).hide(); return;} });" +
                        "$('a.ativo').css({'background-color': '#e65100', 'border': '3px solid #ad1457'});" +
                        "})()";
            }

            wv.setWebViewClient(new WebViewClient() {

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                    // Called for every resource request. The first entry found as a substring
                    // returns a response with null data, so that resource resolves as an empty
                    // script. For example, the entry "ads.js" matches a request for
                    // "/lib/ads.js?v=1".
                    for (String urlExclude : arrayListAuthorizationUrls) {

                        Log.d("URLATUAL->", url);
                        Log.d("URLCONTAINS", urlExclude);

                        if (url.contains(urlExclude)) {

                            Log.d("EXCLUIJS", url);

                            return new WebResourceResponse("text/javascript",
                                    "UTF-8", null);
                        }
                    }

                    return super.shouldInterceptRequest(view, url);
                }


                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // Every navigation hides the page again until the new page calls setVisible.
                    wv.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);

                    for (String urlExclude : arrayListAuthorizationUrls) {

                        Log.d("URLATUAL->", url);
                        Log.d("URLCONTAINS", urlExclude);

                        if (url.contains(urlExclude)) {

                            // A match stops loading, but the method still returns false, so the
                            // WebView itself handles the navigation.
                            view.stopLoading();
                        }
                    }


                    return false; // let the WebView load the URL itself
                }
            });

            wv.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onProgressChanged(WebView view, int newProgress) {

                    view.loadUrl("javascript:(function() { $('h1').html('" + escapeJsString(title) + "');})()");

                    view.loadUrl(hideElements);

                    if (newProgress == 100) {

                        // Registers a jQuery ready handler that calls back into native code once
                        // loading reports 100.
                        view.loadUrl("javascript:(function() { $(document).ready(function(){  window.CallToAnAndroidFunction.setVisible() }); })()");

                    }

                }

            });

            try {
                // A null host, as for a relative path, skips loading and leaves the spinner
                // showing. A malformed URL throws and shows the toast. The loaded URL is index 2
                // followed by index 0, so an empty index 2 loads index 0 unchanged.
                if (getDomainName(arrayList.get(0)) != null) {
                    wv.loadUrl(arrayList.get(2) + arrayList.get(0));
                }
            } catch (URISyntaxException e) {

                Toast.makeText(context, "ERRO INTERNO: FECHE A JANELA E TENTE NOVAMENTE...", Toast.LENGTH_SHORT).show();
            }

            return view;
        }

        public static String getDomainName(String url) throws URISyntaxException {
            // getHost returns null when the URI has no authority, for example "page.html".
            return new URI(url).getHost();
        }

        private static String escapeJsString(String value) {
            String s = String.valueOf(value);
            StringBuilder sb = new StringBuilder(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if ((c < 128 && Character.isLetterOrDigit(c)) || c == ' ') {
                    sb.append(c);
                } else {
                    sb.append(String.format("\\u%04x", (int) c));
                }
            }
            return sb.toString();
        }

        /**
         * Declared as an inner class so it reaches this fragment's wv and progressBar.
         */
        public class myJavaScriptInterface {

            @JavascriptInterface
            public void setVisible() {

                // JavaScript interface methods are called off the UI thread, so the view changes
                // are posted to the activity. The null check covers a WebView that has not been
                // set.
                try {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (wv != null) {
                                wv.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                    Log.d("LOG_JS", "passou");
                } catch (Exception e) {
                    Log.d("LOG_JS", e.getMessage());
                }
            }
        }
    }

    /**
     * Works like DialogTv, but it cannot be cancelled, has no default script, and can be closed
     * only through the text view after a countdown.
     */
    public static class DialogPropaganda extends DialogFragment {

        private WebView wv;
        private ProgressBar progressBar;
        private TextView textView;
        private View view;
        private String hideElements;
        /**
         * Set by showDialog, and used by the countdown's click handler to dismiss the dialog.
         */
        static DialogPropaganda instancia;
        static Context context;

        @Override
        public void onDetach() {
            super.onDetach();
            wv.loadUrl("about:blank");
            wv.destroy();
        }

        static DialogPropaganda newInstance(Context contexto) {
            DialogPropaganda dialogPropaganda = new DialogPropaganda();
            dialogPropaganda.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_Propaganda);
            return dialogPropaganda;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            view = inflater.inflate(R.layout.dialog_propaganda, container, false);
            wv = view.findViewById(R.id.webView);
            progressBar = view.findViewById(R.id.progressBar);
            textView = view.findViewById(R.id.textViewFecharPropaganda);

            wv.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            wv.getSettings().setJavaScriptEnabled(true);
            wv.addJavascriptInterface(new myJavaScriptInterface(), "CallToAnAndroidFunction");

            // Back presses and outside taps are ignored, so the countdown text is the only way to
            // close the dialog.
            setCancelable(false);

            // Unlike DialogTv, no fallback script is built when index 1 is absent.
            if (arrayList.get(1) != null) {
                hideElements = arrayList.get(1);
            }

            wv.setWebViewClient(new WebViewClient() {

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                    for (String urlExclude : arrayListAuthorizationUrls) {

                        if (url.contains(urlExclude)) {

                            return new WebResourceResponse("text/javascript",
                                    "UTF-8", null);
                        }
                    }

                    return super.shouldInterceptRequest(view, url);
                }


                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    wv.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);

                    for (String urlExclude : arrayListAuthorizationUrls) {

                        if (url.contains(urlExclude)) {

                            view.stopLoading();
                        }
                    }


                    return false; // let the WebView load the URL itself
                }
            });

            wv.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onProgressChanged(WebView view, int newProgress) {

                    // Only the script from list index 1 is re-injected here. No title is set.
                    view.loadUrl(hideElements);

                    if (newProgress == 100) {

                        view.loadUrl("javascript:(function() { $(document).ready(function(){  window.CallToAnAndroidFunction.setVisible() }); })()");

                    }

                }

            });

            try {
                if (getDomainName(arrayList.get(0)) != null) {
                    wv.loadUrl(arrayList.get(2) + arrayList.get(0));
                }

                // The countdown runs 6500 ms with 1000 ms ticks. Integer division shows the
                // remaining whole seconds, so about 6499 ms left displays 6.
                CountDownTimer cTimer = new CountDownTimer(6500, 1000) {

                    public void onTick(long millisUntilFinished) {
                        textView.setText("Aguarde para fechar propaganda " + millisUntilFinished / 1000);
                    }

                    // The close listener is attached only at finish, so taps during the countdown
                    // do nothing.
                    public void onFinish() {
                        textView.setText("Pronto. Aperte aqui para fechar");
                        textView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                // Dismisses the dialog through the static instance, which is the
                                // fragment last shown by showDialog.
                                instancia.getDialog().dismiss();
                            }
                        });
                    }
                };

                // The timer is started only when the URL parses. A URISyntaxException jumps past
                // it to the toast.
                cTimer.start();


            } catch (URISyntaxException e) {

                Toast.makeText(context, "ERRO INTERNO: FECHE A JANELA E TENTE NOVAMENTE...", Toast.LENGTH_SHORT).show();
            }

            return view;
        }

        /**
         * Same callback as DialogTv's interface, acting on this fragment's views.
         */
        public class myJavaScriptInterface {

            @JavascriptInterface
            public void setVisible() {
                try {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (wv != null) {
                                wv.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                    Log.d("LOG_JS", "passou");
                } catch (Exception e) {
                    Log.d("LOG_JS", e.getMessage());
                }
            }
        }

        public static String getDomainName(String url) throws URISyntaxException {

            return new URI(url).getHost();

        }


    }

}
