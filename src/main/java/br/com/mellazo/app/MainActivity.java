package br.com.mellazo.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

/**
 * Hosts the Capacitor page edge to edge, feeds it the bar and keyboard sizes as CSS variables, and
 * hands notice data to it through NsApp.
 */
public class MainActivity extends BridgeActivity {

  // a tela aberta agora, para o Avisos conseguir chamar a página
  static volatile MainActivity atual;

  // cor de fundo da página, pintada até o primeiro frame
  private static final int FUNDO = Color.parseColor("#0C1413");

  // O que as barras do sistema e o recorte da tela cobrem, em dp; escrito na
  // página como --ns-*.
  private int topo, direita, baixo, esquerda;

  // o último endereço que carregou, para decidir se a página é a nossa
  private volatile String ultimaUrl;

  // o tanto em dp da página que o teclado está cobrindo (0 = recolhido,
  // -1 = ainda não escrito na página)
  private int teclado = -1;

  // a origem real deste app, para a ponte não entregar o token a outro domínio
  private String origem = "";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // entra de ponta a ponta: o fundo passa embaixo das barras e o HTML
    // recua a própria margem com as variáveis que contamos abaixo
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    // ícones claros nas barras, sobre o fundo escuro do app
    WindowInsetsControllerCompat barras = WindowCompat.getInsetsController(
        getWindow(), getWindow().getDecorView());
    barras.setAppearanceLightStatusBars(false);
    barras.setAppearanceLightNavigationBars(false);

    WebView web = getBridge().getWebView();
    // até o primeiro frame o aparelho pinta essa cor, não o branco do visualizador
    web.setBackgroundColor(FUNDO);

    // o Avisos usa esta referência para avisar a página de um token novo
    atual = this;
    // Fixed once here; every later origin check compares against this value.
    origem = origemDe(getBridge().getServerUrl());
    web.addJavascriptInterface(new PonteDoApp(getApplicationContext(), this), "NsApp");
    // Kept in abertura until the page calls NsApp.abertura().
    lerAbertura(getIntent()); // toque num aviso com o app fechado

    // ─── avisos: o token vem do Firebase ─────────────────────────────────────
    // Se o Firebase não subiu, não mexemos em nada: o app continua
    // funcionando normalmente, só sem avisos.
    ligarAvisos();

    ViewCompat.setOnApplyWindowInsetsListener(web, (view, insets) -> {
      Insets livre = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                                    | WindowInsetsCompat.Type.displayCutout());
      float densidade = getResources().getDisplayMetrics().density;
      // Insets come in px; for example 63 px at density 2.625 gives 24 dp.
      topo = Math.round(livre.top / densidade);
      direita = Math.round(livre.right / densidade);
      baixo = Math.round(livre.bottom / densidade);
      esquerda = Math.round(livre.left / densidade);
      contarAsMargens(web);
      // o quanto o teclado cobre sai do pé da página contra o topo do teclado
      Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
      contarOTeclado(web, ime.bottom, densidade);
      return insets;
    });

    // Cada página que termina de carregar perde as variáveis no :root, então
    // o app as escreve de novo sempre que vê a página carregar.
    getBridge().addWebViewListener(new WebViewListener() {
      // Updated as soon as navigation starts, so the previous page's origin stops counting before
      // the new page runs any script.
      @Override public void onPageStarted(WebView v) { ultimaUrl = v.getUrl(); }
      @Override
      public void onPageLoaded(WebView v) {
        ultimaUrl = v.getUrl();
        // página nova: o teclado começa em zero
        teclado = 0;
        contarAsMargens(v);
        escreverTeclado(v, 0);
      }
    });

  }

  @Override
  public void onDestroy() {
    // Clears only if it still points here, so destroying an older instance does not wipe a newer
    // one.
    if (atual == this) atual = null;
    super.onDestroy();
  }

  // o toque num aviso com o app já aberto cai aqui e é repassado à página
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // The page is called only when this intent carried a notice; it then pulls the data with
    // NsApp.abertura().
    if (lerAbertura(intent)) chamarPagina("window.__nsAviso&&window.__nsAviso()");
  }

  // Pede a permissão de notificação (só no Android 13+), guarda o token e avisa
  // a página. Tudo no fundo, sem interromper o uso.
  private void ligarAvisos() {
    // FirebaseMessaging.getInstance() needs an initialized default app, so everything below is
    // skipped without one.
    if (FirebaseApp.getApps(this).isEmpty()) return; // sem Firebase: não faz nada
    Avisos.criarCanal(this);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
           != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
    }

    FirebaseMessaging.getInstance().getToken()
      .addOnSuccessListener(token -> {
        // An empty token is neither stored nor announced.
        if (token != null && !token.isEmpty()) {
          Avisos.guardarToken(this, token);
          contarOToken();
        }
      });
  }

  // avisa a página que o token já pode ser lido
  void contarOToken() {
    chamarPagina("window.__nsToken&&window.__nsToken()");
  }

  // a página que está ali é a nossa? A origem dela tem de bater com a do servidor.
  boolean paginaEhNossa() {
    String url = ultimaUrl;
    return url != null && !origem.isEmpty() && origemDe(url).equals(origem);
  }

  // --- abertura por aviso, com o app fechado ------------------------------

  // o toque no aviso chega aqui antes da página; a abertura fica guardada até
  // a página pegar
  private String abertura = "";

  /**
   * Synchronized with lerAbertura because bridge calls arrive on a WebView background thread.
   * Returns the data once, then "".
   */
  synchronized String tirarAbertura() { String a = abertura; abertura = ""; return a; }

  // guarda os dados do aviso em JSON para a página. Devolve se tinha aviso
  // nesta abertura.
  private synchronized boolean lerAbertura(Intent intent) {
    if (intent == null) return false;
    String para = intent.getStringExtra("para");
    if (para == null || para.isEmpty()) return false;
    try {
      abertura = new JSONObject()
          .put("para", para)
          .put("id", intent.getStringExtra("id"))
          .put("numero", intent.getStringExtra("numero"))
          .toString();
    } catch (Exception e) { return false; }
    // lido uma vez só: sem isso a mesma intent abriria o aviso de novo
    intent.removeExtra("para");
    return true;
  }

  private void chamarPagina(String js) {
    WebView w = getBridge() == null ? null : getBridge().getWebView();
    // Posted because contarOToken can run on a Firebase thread and evaluateJavascript needs the
    // WebView thread; the try keeps a page error from surfacing.
    if (w != null) w.post(() -> w.evaluateJavascript("(function(){try{" + js + "}catch(e){}})()", null));
  }

  // esquema://endereço:porta de uma URL
  private static String origemDe(String url) {
    try {
      Uri u = Uri.parse(url);
      return u.getScheme() + "://" + u.getHost()
          + (u.getPort() > 0 ? ":" + u.getPort() : "");
    } catch (Exception e) { return ""; }
  }

  // o botão voltar pergunta primeiro para a página, que sabe onde é o
  // "voltar" de verdade. Só quando a página não trata o voltar é que o
  // comportamento padrão roda.
  @Override
  public void onBackPressed() {
    WebView web = getBridge() == null ? null : getBridge().getWebView();
    if (web == null) { super.onBackPressed(); return; }
    // The reply is JSON text; !! makes it exactly "true" only when the page handled back. The
    // default runs only after that answer.
    web.evaluateJavascript(
        "(function(){try{return !!(window.__nsVoltar&&window.__nsVoltar())}catch(e){return false}})()",
        valor -> { if (!"true".equals(valor)) super.onBackPressed(); });
  }

  // Conta o quanto da página afunda embaixo do teclado e escreve a altura,
  // em dp, só quando ela muda.
  private void contarOTeclado(WebView web, int altura, float densidade) {
    int[] onde = new int[2];
    web.getLocationOnScreen(onde);
    // Example: page at top 0, height 2000 px, screen 2400 px, keyboard 900 px: keyboard top 1500,
    // 500 px covered, 200 dp at density 2.5.
    int peDaPagina = onde[1] + web.getHeight();
    int alturaDaTela = web.getRootView().getHeight();
    int topoDoTeclado = alturaDaTela - altura;
    // só conta quando o teclado está aberto e cruza a página
    int px = altura > 0 ? Math.max(0, peDaPagina - topoDoTeclado) : 0;
    int emDips = Math.round(px / densidade);
    if (emDips == teclado) return; // igual à última vez: não chama a página à toa
    teclado = emDips;
    escreverTeclado(web, emDips);
  }

  private void escreverTeclado(WebView web, int dips) {
    // dips is an int, so it goes into the script without escaping.
    String js = "(function(){document.documentElement.style.setProperty(" +
      "'--ns-teclado','" + dips + "px')})()";
    web.post(() -> web.evaluateJavascript(js, null));
  }

  private void contarAsMargens(WebView web) {
    String js = "(function(){var r=document.documentElement.style;" +
      "r.setProperty('--ns-topo','" + topo + "px');" +
      "r.setProperty('--ns-direita','" + direita + "px');" +
      "r.setProperty('--ns-baixo','" + baixo + "px');" +
      "r.setProperty('--ns-esquerda','" + esquerda + "px');})()";
    web.post(() -> web.evaluateJavascript(js, null));
  }

}
