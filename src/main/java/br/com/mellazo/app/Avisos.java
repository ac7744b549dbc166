package br.com.mellazo.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

// Recebe as mensagens do Firebase e monta o balão a partir da `data`; o toque
// abre o app e repassa os dados do aviso para a página. Mensagens sem dados
// são ignoradas.
public class Avisos extends FirebaseMessagingService {

  static final String CANAL = "chamados";
  private static final String PREFS = "avisos";

  @Override
  public void onNewToken(String token) {
    // The token is saved before the page is told, so a page that calls NsApp.token() on the notice
    // reads the new value.
    guardarToken(this, token);
    // Se a tela estiver aberta, avisa a página que o token mudou.
    MainActivity atual = MainActivity.atual;
    if (atual != null) atual.contarOToken();
  }

  @Override
  public void onMessageReceived(RemoteMessage mensagem) {
    Map<String, String> dados = mensagem.getData();
    // Only the data map is read: a message carrying only a notification part has an empty map and
    // shows no balloon here.
    if (dados.isEmpty()) return;
    mostrar(this, dados);
  }

  static void guardarToken(Context ctx, String token) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
       .edit().putString("token", token).apply();
  }

  static String token(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("token", "");
  }

  static void criarCanal(Context ctx) {
    // Channels exist only from API 26; below that the channel id given to the builder is ignored.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    // IMPORTANCE_HIGH é o que faz o balão subir na tela e soar.
    NotificationChannel canal = new NotificationChannel(
        CANAL, "Chamados", NotificationManager.IMPORTANCE_HIGH);
    canal.setDescription("Respostas, decisões e chamados novos");
    canal.enableLights(true);
    canal.setLightColor(Color.parseColor("#6FC9B6"));
    ctx.getSystemService(NotificationManager.class).createNotificationChannel(canal);
  }

  static void mostrar(Context ctx, Map<String, String> dados) {
    // Called on every show, so the channel exists even when the service runs without the activity
    // having opened first.
    criarCanal(ctx);

    String titulo = valor(dados, "titulo", "Central");
    String corpo = valor(dados, "corpo", "");

    // NEW_TASK + SINGLE_TOP e o extra "para": com o app já aberto, o
    // MainActivity recebe isso em onNewIntent e repassa para a página.
    Intent abrir = new Intent(ctx, MainActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra("para", valor(dados, "para", ""))
        .putExtra("id", valor(dados, "id", ""))
        .putExtra("numero", valor(dados, "numero", ""));
    // código do pedido pendente diferente por aviso: sem isso, o segundo
    // balão substituiria o primeiro.
    int codigo = (valor(dados, "para", "") + valor(dados, "id", "")
        + valor(dados, "numero", "")).hashCode();
    // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with the same code;
    // FLAG_IMMUTABLE is required for pending intents from Android 12.
    PendingIntent toque = PendingIntent.getActivity(ctx, codigo, abrir,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder n = new NotificationCompat.Builder(ctx, CANAL)
        .setSmallIcon(R.drawable.ic_aviso)
        .setColor(Color.parseColor("#E08A4B"))
        .setContentTitle(titulo)
        .setContentText(corpo)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(corpo))
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setAutoCancel(true)
        .setContentIntent(toque);

    try {
      // The same code is the notification id, so a second notice with equal para, id and numero
      // replaces the first balloon instead of adding one.
      NotificationManagerCompat.from(ctx).notify(codigo, n.build());
    } catch (SecurityException ignored) {
      // sem permissão de notificação (Android 13+ negado): segue em silêncio
    }
  }

  /**
   * A missing key and a key mapped to null both yield the default.
   */
  private static String valor(Map<String, String> dados, String chave, String padrao) {
    String v = dados.get(chave);
    return v == null ? padrao : v;
  }
}
