package br.com.mellazo.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric stand-in for the device's service worker host, which Robolectric has no WebView
 * engine to give: Capacitor's bridge only hands it a client.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
      @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };
  }
}
