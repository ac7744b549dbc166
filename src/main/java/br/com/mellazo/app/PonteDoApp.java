package br.com.mellazo.app;

import android.content.Context;
import android.webkit.JavascriptInterface;

// A ponte que a página enxerga como window.NsApp. O token e a abertura só são
// entregues à página da própria origem do app.
public class PonteDoApp {

  private final Context ctx;
  private final MainActivity atividade;

  PonteDoApp(Context ctx, MainActivity atividade) {
    this.ctx = ctx;
    this.atividade = atividade;
  }

  // o token de avisos guardado no aparelho
  @JavascriptInterface
  public String token() {
    // Runs off the UI thread; returns "" to any page whose origin differs from the server's.
    return atividade.paginaEhNossa() ? Avisos.token(ctx) : "";
  }

  // identifica a casca Android para a página
  @JavascriptInterface
  public String plataforma() {
    return "android";
  }

  // o aviso que abriu o app, se houver, em JSON; entregue uma vez só
  @JavascriptInterface
  public String abertura() {
    // Taking the data clears it, so a second call returns "".
    return atividade.paginaEhNossa() ? atividade.tirarAbertura() : "";
  }
}
