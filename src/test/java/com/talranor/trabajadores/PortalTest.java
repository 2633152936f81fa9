/*
 * Pins the portal's behaviour in MainActivity by feeding synthetic WebView events, bridge calls
 * and activity results to the launched activity. The tests cover the load-error screen and retry,
 * which URLs stay in the WebView, are fetched by the app or are blocked, and downloads that go
 * through a save picker and leave no temporary file. They also cover the file chooser's limit,
 * external-link filtering, printing, and the back button and options dialog. Whenever the app
 * finishes work on another thread, the tests wait with idleUntil.
 */
package com.talranor.trabajadores;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PortalTest extends AppTest {
  /**
   * The id is 36 lowercase hex characters, a shape ServerAddressTest shows documentPath accepting.
   * The test server's responses are keyed on this path.
   */
  private static final String DOCUMENT = "/api/documents/0123456789abcdef0123456789abcdef0123/download";

  /**
   * A minimal main-frame GET with a gesture, which is all the navigation and error callbacks read
   * in these tests.
   */
  private static WebResourceRequest mainFrame(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  private WebViewClient client() { return shadowOf(web()).getWebViewClient(); }
  /**
   * The status message is taken as the first TextView in the view tree, and the retry control as
   * the first Button.
   */
  private TextView status() { return find(activity.getWindow().getDecorView(), TextView.class); }
  private Button retry() { return find(activity.getWindow().getDecorView(), Button.class); }

  @Test public void pageErrorsShowTheirMessageAndRetryReloads() {
    launch();
    WebView first = web();
    // The error is reported before onPageFinished, as a WebView would report it, and the asserts
    // show that the message survives the finish.
    client().onReceivedError(first, mainFrame(PAGE), null);
    client().onPageFinished(first, PAGE);
    assertEquals("No se pudo conectar. Revisa Internet y comprueba que el servidor esté encendido.",
      status().getText().toString());
    assertEquals(View.VISIBLE, retry().getVisibility());

    // Retry creates a new WebView instead of reloading the old one, which is why web() is looked
    // up again after the click.
    retry().performClick();
    assertNotSame(first, web());
    assertEquals(PAGE, shadowOf(web()).getLastLoadedUrl());
    assertEquals(View.GONE, status().getVisibility());

    // SslErrorHandler has no public constructor, so reflection creates one for the shadow to
    // record cancel().
    SslErrorHandler handler = ReflectionHelpers.callConstructor(SslErrorHandler.class);
    client().onReceivedSslError(web(), handler, null);
    assertTrue(shadowOf(handler).wasCancelCalled());
    assertEquals(View.VISIBLE, retry().getVisibility());
  }

  @Test public void navigationLoadsThePortalDownloadsDocumentsAndBlocksTheRest() throws Exception {
    launch();
    // false means the WebView loads the URL itself: a same-origin URL under the portal path, query
    // included.
    assertFalse(client().shouldOverrideUrlLoading(web(), mainFrame(PAGE + "?tab=1")));
    // true here means the app takes over the document URL and fetches it itself. The fetch shows
    // up as a server request for that path.
    assertTrue(client().shouldOverrideUrlLoading(web(), mainFrame(ORIGIN + DOCUMENT)));
    idleUntil(() -> requests.stream().anyMatch(r -> r.getUrl().encodedPath().equals(DOCUMENT)));
    assertTrue(client().shouldOverrideUrlLoading(web(), mainFrame("https://other.example/app-gestion/")));
    assertEquals("Esta opción se abre desde el portal de empleados y administración.", ShadowToast.getTextOfLatestToast());
  }

  private IntentForResult picker() throws Exception {
    AtomicReference<IntentForResult> started = new AtomicReference<>();
    // getNextStartedActivityForResult consumes the intent, so updateAndGet keeps the first
    // non-null one across polls instead of losing it.
    idleUntil(() -> started.updateAndGet(s -> s != null ? s : shadowOf(activity).getNextStartedActivityForResult()) != null);
    return started.get();
  }

  private boolean noTempFile() {
    String[] names = activity.getCacheDir().list();
    // Only files with the worker-document- prefix count as leftovers; StartTest shows launch
    // removing them.
    for (String name : names) if (name.startsWith("worker-document-")) return false;
    return true;
  }

  @Test public void documentDownloadIsSavedWhereTheUserPicks() throws Exception {
    byte[] pdf = "%PDF-1.4 informe".getBytes();
    // The charset parameter is there to show that the picker receives only application/pdf.
    responses.put(DOCUMENT, response("application/pdf; charset=binary", pdf));
    launch();
    CookieManager.getInstance().setCookie(ORIGIN, "session=abc");
    // The colon in the title becomes an underscore in the suggested file name, and .pdf is
    // appended.
    bridge("download", DOCUMENT, "Informe: marzo");
    IntentForResult save = picker();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
    assertEquals("application/pdf", save.intent.getType());
    assertEquals("Informe_ marzo.pdf", save.intent.getStringExtra(Intent.EXTRA_TITLE));
    // The cookie set for ORIGIN travels with the app's own download request.
    assertEquals("session=abc", requests.get(requests.size() - 1).getHeaders().get("Cookie"));

    Uri destination = Uri.parse("content://picked/informe.pdf");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The registered stream stands in for the location the user picked, so the saved bytes can be
    // compared.
    shadowOf(activity.getContentResolver()).registerOutputStream(destination, out);
    shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(destination));
    idleUntil(() -> "Archivo guardado en la ubicación elegida.".equals(ShadowToast.getTextOfLatestToast()));
    assertArrayEquals(pdf, out.toByteArray());
    assertTrue(noTempFile());

    // A second download waits at the picker with its temporary file present. Cancelling the picker
    // deletes that file.
    bridge("download", DOCUMENT, "otro");
    save = picker();
    assertFalse(noTempFile());
    shadowOf(activity).receiveResult(save.intent, Activity.RESULT_CANCELED, null);
    assertTrue(noTempFile());
  }

  @Test public void refusedPathsAndTypesAreNotSaved() throws Exception {
    responses.put(DOCUMENT, response("text/html", "<html>".getBytes()));
    launch();
    // A path that is not an accepted document shape is refused at once with a toast.
    bridge("download", "/api/documents/other/download", "x");
    assertEquals("Descarga no autorizada.", ShadowToast.getTextOfLatestToast());
    // The path is allowed but the server answers with HTML. The download fails, no picker opens
    // and nothing stays in the cache.
    bridge("download", DOCUMENT, "x");
    idleUntil(() -> "No se pudo descargar. Revisa tu sesión y vuelve a intentarlo.".equals(ShadowToast.getTextOfLatestToast()));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    assertTrue(noTempFile());
  }

  /**
   * createIntent returns null, so the picker intent checked below is built by the activity itself.
   */
  private static WebChromeClient.FileChooserParams chooser(int mode) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return mode; }
      @Override public String[] getAcceptTypes() { return new String[0]; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  @Test public void fileChooserPassesAtMostFivePickedFilesBack() {
    launch();
    WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
    AtomicReference<Uri[]> answer = new AtomicReference<>();
    chrome.onShowFileChooser(web(), answer::set, chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
    IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
    assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    ClipData picked = ClipData.newRawUri("", Uri.parse("content://picked/0"));
    for (int i = 1; i < 7; i++) picked.addItem(new ClipData.Item(Uri.parse("content://picked/" + i)));
    Intent result = new Intent();
    result.setClipData(picked);
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, result);
    assertEquals(5, answer.get().length);
    assertEquals(Uri.parse("content://picked/4"), answer.get()[4]);

    // answer is preset to a non-null value, so reading null afterwards proves that cancelling
    // answered the callback with null.
    answer.set(new Uri[0]);
    chrome.onShowFileChooser(web(), answer::set, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertNull(answer.get());

    // Once the page is off the portal path, the chooser answers null immediately and opens no
    // picker.
    web().loadUrl(ORIGIN + "/otra/");
    answer.set(new Uri[0]);
    chrome.onShowFileChooser(web(), answer::set, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
    assertNull(answer.get());
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test public void whatsAppLinksOpenOnlyWhenAccepted() {
    launch();
    bridge("openExternal", "https://wa.me/5215512345678?text=hola");
    assertEquals(Uri.parse("https://wa.me/5215512345678?text=hola"), shadowOf(activity).getNextStartedActivity().getData());
    // A second query parameter makes the link refused, so no activity starts.
    bridge("openExternal", "https://wa.me/5215512345678?text=a&b=c");
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  /** Robolectric has no print service: this records the job that reaches the print framework. */
  @Implements(PrintManager.class)
  public static class RecordingPrintManager {
    /**
     * Static because the test can't reach the shadow instance. It is reset before use because its
     * value survives from earlier tests.
     */
    static String job;
    @Implementation protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      job = name;
      return null;
    }
  }

  @Test @Config(shadows = RecordingPrintManager.class) public void printSendsThePageToThePrintFramework() {
    launch();
    RecordingPrintManager.job = null;
    bridge("printDocument");
    assertEquals("Constancia NOVA", RecordingPrintManager.job);
  }

  @Test public void optionsReloadCloseAndBackNavigation() {
    launch();
    // When there is history, back goes back once. Without history, back opens the options dialog,
    // whose title carries the version.
    shadowOf(web()).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(web()).getGoBackInvocations());
    shadowOf(web()).setCanGoBack(false);
    activity.onBackPressed();
    ShadowAlertDialog options = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals("Mi NOVA · 1.2.0", options.getTitle().toString());

    // After an error and a navigation elsewhere, the first option loads PAGE again and hides the
    // retry button.
    client().onReceivedError(web(), mainFrame(PAGE), null);
    web().loadUrl(ORIGIN + "/otra/");
    options.clickOnItem(0);
    assertEquals(PAGE, shadowOf(web()).getLastLoadedUrl());
    assertEquals(View.GONE, retry().getVisibility());

    // The settings bridge call opens the same options dialog, and its third item finishes the
    // activity.
    bridge("settings");
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
    assertTrue(activity.isFinishing());
  }
}
