/*
 * Base class for the Robolectric tests. Before each test it starts a fresh HTTPS MockWebServer on
 * port 443 and switches the default HttpsURLConnection socket factory so that the app's
 * connections trust the generated certificate. The server's dispatcher appends every request to
 * requests and answers from the responses map. Subclasses fill responses before calling launch,
 * because launching already sends requests. They then drive the activity with web(), bridge and
 * idleUntil, which run the main looper so that posted work completes.
 */
package com.talranor.trabajadores;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Stands in for https://workers.example with a local HTTPS server on port 443 (the hosts file
 * that surefire names points the name at this machine) and starts MainActivity as the phone would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  static final String ORIGIN = "https://workers.example";
  static final String PAGE = ORIGIN + "/app-gestion/";
  /**
   * The client trust store and the server share this one certificate, and it names
   * workers.example, so the handshake and hostname check succeed only for that host.
   */
  private static final HeldCertificate CERTIFICATE =
    new HeldCertificate.Builder().addSubjectAlternativeName("workers.example").build();

  /** Responses by path; any other path answers 404. */
  final Map<String, MockResponse> responses = new ConcurrentHashMap<>();
  /**
   * Copy-on-write because the dispatcher appends from server threads while tests read from the
   * test thread. Order is arrival order, so the last element is the latest request.
   */
  final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
  private MockWebServer server;
  ActivityController<MainActivity> controller;
  MainActivity activity;

  @Before public void startServer() throws Exception {
    // Replaces the process-wide default, so every HttpsURLConnection opened afterwards, including
    // the app's, trusts this certificate alone.
    HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
      .addTrustedCertificate(CERTIFICATE.certificate()).build().sslSocketFactory());
    server = new MockWebServer();
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build().sslSocketFactory());
    server.setDispatcher(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        // Routing uses the encoded path only, so query strings don't affect which response is
        // chosen. A new 404 is built for each miss.
        return responses.getOrDefault(request.getUrl().encodedPath(), new MockResponse.Builder().code(404).build());
      }
    });
    // Port 443 lets URLs without an explicit port, such as ORIGIN, reach this server.
    server.start(443);
  }

  @After public void stopServer() {
    server.close();
  }

  void launch() {
    // setup() runs create, start, post-create, resume and visible, so the activity's startup work
    // has already been posted when launch returns.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  WebView web() {
    return find(activity.getWindow().getDecorView(), WebView.class);
  }

  /**
   * Depth-first pre-order search that may return the root itself. It returns the first match in
   * child order, or null when nothing matches.
   */
  static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** Calls a NativeWorker method as the page's JavaScript would, then runs what it posted. */
  void bridge(String name, String... args) {
    Object bridge = shadowOf(web()).getJavascriptInterface("NativeWorker");
    try {
      // Every public method with this name is invoked with the string arguments. An argument-count
      // mismatch surfaces as IllegalArgumentException, not as AssertionError.
      for (java.lang.reflect.Method method : bridge.getClass().getMethods()) {
        if (method.getName().equals(name)) {
          method.setAccessible(true);
          method.invoke(bridge, (Object[]) args);
        }
      }
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    // Runs what the bridge method posted to the main thread, so the caller's asserts see its UI
    // effects.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the background work's result has arrived, for five seconds at most. */
  static void idleUntil(BooleanSupplier done) throws InterruptedException {
    boolean reached = done.getAsBoolean();
    // Polls up to 500 times, 10 ms apart, idling the looper each time so that results posted from
    // background threads get delivered. For example, a condition that becomes true on the third
    // poll ends the wait after about 30 ms.
    for (int i = 0; i < 500 && !reached; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
      reached = done.getAsBoolean();
    }
    assertTrue(reached);
  }

  static MockResponse response(String type, byte[] body) {
    // The body is written as raw bytes through an okio Buffer, so binary content reaches the
    // client unchanged.
    return new MockResponse.Builder().addHeader("Content-Type", type).body(new okio.Buffer().write(body)).build();
  }
}
