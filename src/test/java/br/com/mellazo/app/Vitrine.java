package br.com.mellazo.app;

import static br.com.mellazo.app.MainActivityTest.abrir;
import static br.com.mellazo.app.MainActivityTest.carregar;
import static br.com.mellazo.app.MainActivityTest.launcher;
import static br.com.mellazo.app.MainActivityTest.scripts;
import static br.com.mellazo.app.MainActivityTest.web;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, as the launcher does, and prints what the shell gave the page:
 * mvn -q test -Dtest=Vitrine
 */
@RunWith(RobolectricTestRunner.class)
public class Vitrine {

  @Test
  public void iniciar() {
    WebView web = web(abrir(launcher()).get());
    String url = shadowOf(web).getLastLoadedUrl();
    System.out.println("URL: " + url);
    System.out.println("NsApp: " + (shadowOf(web).getJavascriptInterface("NsApp") != null));
    carregar(web, url);
    for (String s : scripts(web)) if (s.contains("--ns-")) System.out.println(s);
  }
}
