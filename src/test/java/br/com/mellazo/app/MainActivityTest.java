/*
 * Drives MainActivity under Robolectric at xhdpi density and checks what its WebView shell gives
 * the page. That covers the server URL, the colors, the NsApp interface, CSS margin variables from
 * window insets, the notification that opened the app and the back button. The static helpers are
 * shared with AvisosTest and Vitrine. abrir runs an activity through its full setup, web and nsApp
 * reach its WebView and interface, and scripts drains the list of JavaScript sent to the page, so
 * each check sees only what came after the previous drain.
 */
package br.com.mellazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class MainActivityTest {

  static final String SERVIDOR = "http://localhost:8080";

  static ActivityController<MainActivity> abrir(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  static Intent launcher() {
    return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
  }

  /**
   * Mimics the intent a notification tap sends, with the same three extras (para, id "7", numero
   * "42"). A null para gives the case with no target.
   */
  static Intent aviso(String para) {
    return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
        .putExtra("para", para).putExtra("id", "7").putExtra("numero", "42");
  }

  static WebView web(MainActivity a) {
    return a.getBridge().getWebView();
  }

  static PonteDoApp nsApp(MainActivity a) {
    return (PonteDoApp) shadowOf(web(a)).getJavascriptInterface("NsApp");
  }

  // the scripts handed to the page since the last call
  static List<String> scripts(WebView web) {
    // Idles the main looper first so posted scripts run and are recorded. The list is copied
    // before it is cleared, so the returned list outlives the drain.
    ShadowLooper.idleMainLooper();
    List<String> s = ((ShadowPaginaWeb) Shadow.extract(web)).scripts;
    List<String> novos = List.copyOf(s);
    s.clear();
    return novos;
  }

  static String juntos(WebView web) {
    return String.join("\n", scripts(web));
  }

  static void carregar(WebView web, String url) {
    // Makes load callbacks report success before loadUrl, so the activity's page-finished path
    // runs and writes its scripts; idling then lets them land.
    shadowOf(web).performSuccessfulPageLoadClientCallbacks();
    web.loadUrl(url);
    ShadowLooper.idleMainLooper();
  }

  /**
   * Applies system-bar insets of left 20, top 48, right 0 and the given bottom, plus a keyboard
   * inset, all in pixels.
   */
  static void insets(WebView web, int barraDeBaixo, int teclado) {
    ViewCompat.dispatchApplyWindowInsets(web, new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(20, 48, 0, barraDeBaixo))
        .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, teclado))
        .build());
  }

  @Test
  public void abreOServidorDeBordaABorda() {
    MainActivity a = abrir(launcher()).get();
    WebView web = web(a);
    assertEquals(SERVIDOR, shadowOf(web).getLastLoadedUrl());
    assertEquals(Color.parseColor("#0C1413"), shadowOf(web).getBackgroundColor());
    assertTrue(nsApp(a) != null);
    WindowInsetsControllerCompat barras =
        WindowCompat.getInsetsController(a.getWindow(), a.getWindow().getDecorView());
    // Neither bar is set to the light appearance, so both keep light icons over the dark
    // background.
    assertFalse(barras.isAppearanceLightStatusBars() || barras.isAppearanceLightNavigationBars());
  }

  @Test
  public void cadaInsetsECadaCargaEscrevemAsMargensEmDp() {
    WebView web = web(abrir(launcher()).get());
    scripts(web);
    insets(web, 96, 0);
    // At xhdpi one dp is two pixels, so insets of 20, 48, 0 and 96 become left 10px, top 24px,
    // right 0px and bottom 48px. Seeing the same text after a page load shows the margins are
    // written again for each new page.
    String margens = "'--ns-topo','24px');r.setProperty('--ns-direita','0px');"
        + "r.setProperty('--ns-baixo','48px');r.setProperty('--ns-esquerda','10px')";
    assertTrue(juntos(web).contains(margens));
    carregar(web, SERVIDOR + "/");
    assertTrue(juntos(web).contains(margens));
  }

  @Test
  public void oTecladoSoEscreveQuandoMuda() {
    WebView web = web(abrir(launcher()).get());
    // Sets a known keyboard height of 0 before draining, so the move to 400 pixels (200px) counts
    // as a change.
    insets(web, 0, 0);
    scripts(web);
    insets(web, 0, 400);
    assertTrue(juntos(web).contains("'--ns-teclado','200px'"));
    // Repeating 400 sends nothing. After a page load the keyboard is rewritten as 0px, and a later
    // inset of 0 sends nothing because it equals what the page last got.
    insets(web, 0, 400);
    assertFalse(juntos(web).contains("--ns-teclado"));
    carregar(web, SERVIDOR + "/");
    assertTrue(juntos(web).contains("'--ns-teclado','0px'"));
    insets(web, 0, 0);
    assertFalse(juntos(web).contains("--ns-teclado"));
  }

  @Test
  public void aPlataformaEAndroid() {
    assertEquals("android", nsApp(abrir(launcher()).get()).plataforma());
  }

  @Test
  public void oTokenSoVaiParaAPropriaOrigem() {
    // Seeds the saved token. token() returns it only while the last finished load is on SERVIDOR's
    // origin; before any load, or after moving to another origin, it returns an empty string.
    RuntimeEnvironment.getApplication().getSharedPreferences("avisos", Context.MODE_PRIVATE)
        .edit().putString("token", "tk").commit();
    MainActivity a = abrir(launcher()).get();
    assertEquals("", nsApp(a).token());
    carregar(web(a), SERVIDOR + "/chamados");
    assertEquals("tk", nsApp(a).token());
    carregar(web(a), "https://outro.example/");
    assertEquals("", nsApp(a).token());
  }

  @Test
  public void oAvisoQueAbriuOAppVaiUmaVezSoParaAPropriaOrigem() {
    MainActivity a = abrir(aviso("chamado")).get();
    carregar(web(a), "https://outro.example/");
    // A page from another origin gets an empty string and does not use up the payload. The own
    // origin then gets it once as JSON, and the next call is empty.
    assertEquals("", nsApp(a).abertura());
    carregar(web(a), SERVIDOR + "/");
    assertEquals("{\"para\":\"chamado\",\"id\":\"7\",\"numero\":\"42\"}", nsApp(a).abertura());
    assertEquals("", nsApp(a).abertura());

    // When the opening intent has no para, there is no payload.
    MainActivity semPara = abrir(aviso(null)).get();
    carregar(web(semPara), SERVIDOR + "/");
    assertEquals("", nsApp(semPara).abertura());
  }

  @Test
  public void umAvisoComOAppAbertoChamaAPagina() {
    ActivityController<MainActivity> c = abrir(launcher());
    WebView web = web(c.get());
    carregar(web, SERVIDOR + "/");
    scripts(web);
    // A new intent without para makes no call into the page. One with para calls window.__nsAviso
    // and leaves the payload for abertura to read.
    c.newIntent(aviso(null));
    assertFalse(juntos(web).contains("__nsAviso"));
    c.newIntent(aviso("resposta"));
    assertTrue(juntos(web).contains("window.__nsAviso&&window.__nsAviso()"));
    assertTrue(nsApp(c.get()).abertura().contains("\"para\":\"resposta\""));
  }

  @Test
  public void oVoltarPerguntaAPagina() {
    MainActivity a = abrir(launcher()).get();
    // Back asks the page through window.__nsVoltar. An answer of "true" keeps the activity open,
    // and "false" finishes it.
    a.onBackPressed();
    assertTrue(shadowOf(web(a)).getLastEvaluatedJavascript().contains("window.__nsVoltar"));
    shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(a.isFinishing());
    shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(a.isFinishing());
  }
}
