/*
 * Checks, under Robolectric, how the Avisos messaging service turns data messages into
 * notifications and stores and announces a new push token. It also checks that MainActivity's
 * start-up turns notifications on only when a FirebaseApp exists. The tests reuse
 * MainActivityTest's helpers to open the activity and to drain the scripts its WebView received.
 * Posted notifications are read through the shadow of the notification manager held in the fields,
 * which records each one.
 */
package br.com.mellazo.app;

import static br.com.mellazo.app.MainActivityTest.abrir;
import static br.com.mellazo.app.MainActivityTest.juntos;
import static br.com.mellazo.app.MainActivityTest.launcher;
import static br.com.mellazo.app.MainActivityTest.scripts;
import static br.com.mellazo.app.MainActivityTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AvisosTest {

  final Application app = RuntimeEnvironment.getApplication();
  final NotificationManager avisos = app.getSystemService(NotificationManager.class);

  /**
   * Builds a data-only message from sender "central" for "chamado" with the given id. A null
   * titulo leaves the "titulo" key out, which is why the first notification's title is expected to
   * be "Central".
   */
  static RemoteMessage mensagem(String id, String titulo) {
    RemoteMessage.Builder m = new RemoteMessage.Builder("central")
        .addData("para", "chamado").addData("id", id).addData("numero", "42")
        .addData("corpo", "Nova resposta");
    return (titulo == null ? m : m.addData("titulo", titulo)).build();
  }

  @Test
  public void umaMensagemComDadosMostraUmBalao() {
    Avisos servico = Robolectric.setupService(Avisos.class);
    servico.onMessageReceived(mensagem("7", null));
    List<Notification> baloes = shadowOf(avisos).getAllNotifications();
    Notification n = baloes.get(0);
    assertEquals("chamados", n.getChannelId());
    assertEquals("Central", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Nova resposta", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    Intent toque = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), toque.getComponent().getClassName());
    assertEquals("chamado 7 42", toque.getStringExtra("para") + " " + toque.getStringExtra("id")
        + " " + toque.getStringExtra("numero"));

    // A second message with the same id "7", now with a title, still leaves one notification, so a
    // repeated id replaces its notification rather than adding one. Id "8" then makes two.
    servico.onMessageReceived(mensagem("7", "Chamado 42"));
    assertEquals(1, shadowOf(avisos).getAllNotifications().size());
    servico.onMessageReceived(mensagem("8", "Chamado 43"));
    assertEquals(2, shadowOf(avisos).getAllNotifications().size());
    // A message with no data posts nothing, so the count stays at 2.
    servico.onMessageReceived(new RemoteMessage.Builder("central").build());
    assertEquals(2, shadowOf(avisos).getAllNotifications().size());
  }

  @Test
  public void umTokenNovoEGuardadoEAnunciado() {
    WebView web = web(abrir(launcher()).get());
    // Drains the scripts sent while the page opened, so the check below sees only what onNewToken
    // caused.
    scripts(web);
    // The service is set up apart from the activity, yet onNewToken must both save the token under
    // "token" in the "avisos" preferences and call window.__nsToken in the open page.
    Robolectric.setupService(Avisos.class).onNewToken("novo");
    assertEquals("novo", app.getSharedPreferences("avisos", Context.MODE_PRIVATE).getString("token", ""));
    assertTrue(juntos(web).contains("window.__nsToken&&window.__nsToken()"));
  }

  @Test
  public void comFirebaseOInicioLigaOsAvisos() {
    // These minimal options are enough for initializeApp. The app is deleted in finally so later
    // tests start with no default FirebaseApp, which semFirebaseAPaginaCarregaSemAvisos depends
    // on.
    FirebaseApp firebase = FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
        .setApplicationId("1:1:android:1").setProjectId("central").setGcmSenderId("1").build());
    try {
      MainActivity a = abrir(launcher()).get();
      assertNotNull(avisos.getNotificationChannel(Avisos.CANAL));
      assertEquals(Manifest.permission.POST_NOTIFICATIONS,
          shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    } finally {
      firebase.delete();
    }
  }

  /**
   * Without Firebase the activity creates no channel and asks for no permission, but it still
   * loads SERVIDOR.
   */
  @Test
  public void semFirebaseAPaginaCarregaSemAvisos() {
    MainActivity a = abrir(launcher()).get();
    assertNull(avisos.getNotificationChannel(Avisos.CANAL));
    assertNull(shadowOf(a).getLastRequestedPermission());
    assertEquals(MainActivityTest.SERVIDOR, shadowOf(web(a)).getLastLoadedUrl());
  }
}
