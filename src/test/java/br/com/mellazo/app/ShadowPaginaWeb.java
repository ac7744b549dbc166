package br.com.mellazo.app;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric stand-in for the WebView engine, which Robolectric lacks: keeps every script handed
 * to the page (ShadowWebView keeps only the last), reports a load as finished, as the engine does
 * by the time it calls onPageFinished, takes the size that its layout gives it, and stands for an
 * installed WebView package.
 */
@Implements(WebView.class)
public class ShadowPaginaWeb extends ShadowWebView {

  final List<String> scripts = new ArrayList<>();

  @RealObject private WebView pagina;

  @ForType(View.class)
  interface Vista {
    @Direct void onMeasure(int largura, int altura);

    @Direct boolean setFrame(int esquerda, int topo, int direita, int baixo);
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(script);
    super.evaluateJavascript(script, callback);
  }

  @Implementation
  protected int getProgress() {
    return 100;
  }

  @Implementation
  protected static PackageInfo getCurrentWebViewPackage() {
    PackageInfo p = new PackageInfo();
    p.packageName = "com.google.android.webview";
    p.versionName = "120.0";
    return p;
  }

  @Implementation
  protected void onMeasure(int largura, int altura) {
    reflector(Vista.class, pagina).onMeasure(largura, altura);
  }

  @Implementation
  protected boolean setFrame(int esquerda, int topo, int direita, int baixo) {
    return reflector(Vista.class, pagina).setFrame(esquerda, topo, direita, baixo);
  }
}
