/*
 * The web page's side of the WebView: Robolectric's WebView keeps only the last script the app
 * evaluated; this keeps them all, in order, as the page would receive them.
 */
package net.nortavik.start;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
  public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    SCRIPTS.add(script);
    super.evaluateJavascript(script, callback);
  }
}
