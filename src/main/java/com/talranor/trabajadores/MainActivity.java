/*
 * Hosts one WebView that is pinned to the server's management page and bridges it to native
 * features: saving documents, picking files, printing, opening external links and self-updating.
 * At startup the server origin comes from preferences, passes through ServerAddress.initialOrigin,
 * and session cookies are wiped first if the origin changed. In-page navigation is blocked except
 * for the management page and document paths, which are routed to download(). That method fetches
 * the document into a cache temp file, opens a save-as picker, and onActivityResult copies the
 * file to the chosen place. Update checks read a release descriptor, and the downloaded APK must
 * match its size, SHA-256 and signing certificate before the system installer is opened.
 * Background work runs on a two-thread pool, and results come back through runOnUiThread, where
 * the destroyed flag and an origin comparison discard stale results.
 */
package com.talranor.trabajadores;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class MainActivity extends Activity {

  /**
   * Request codes that onActivityResult uses to tell a file-chooser result from a save-document
   * result.
   */
  private static final int PICK_FILES = 41;
  private static final int SAVE_DOCUMENT = 42;
  /**
   * Opaque ARGB colors: INK is used for button text and MUTED for the status line.
   */
  private static final int INK = 0xFF17252E, MUTED = 0xFF586975, GOLD = 0xFFEFB312;

  private LinearLayout root, content;
  private WebView web;
  private ProgressBar progress;
  private TextView status;
  private Button retry;
  /**
   * Shared by document downloads, save copies, update checks and APK downloads, so at most two of
   * these run at once; onDestroy calls shutdownNow so queued tasks never start after destruction.
   */
  private final ExecutorService network = Executors.newFixedThreadPool(2);
  /**
   * Base that every page and request URL is built from by appending a path; while it is empty,
   * update checks are skipped.
   */
  private String origin = "";
  /**
   * Pending WebView file-chooser callback. Every path answers it once, with URIs or with null, and
   * then drops it, so the page can open the chooser again.
   */
  private ValueCallback<Uri[]> fileCallback;
  /**
   * Downloaded temp file waiting for the save picker. It is deleted after the copy, on cancel, or
   * by clearDownload.
   */
  private File pendingFile;
  /**
   * True from the moment a download starts until its save finishes, fails or is cancelled. It
   * rejects a second download that would overwrite pendingFile.
   */
  private boolean downloading = false;
  /**
   * Set by failPage. onPageFinished still fires after a failed load, and this flag stops it from
   * hiding the error message and retry button.
   */
  private boolean pageFailed = false;
  /**
   * Set first in onDestroy. Callbacks posted from background threads check it before touching the
   * UI.
   */
  private boolean destroyed = false;
  /**
   * Guards both the release check and the APK download so only one update operation is in flight
   * at a time.
   */
  private boolean updating = false;
  /**
   * Set when the user is sent to the install-permission settings screen, so onResume can continue
   * the install once permission is granted.
   */
  private boolean pendingInstall = false;
  /**
   * elapsedRealtime of the last automatic check, or 0 if none has run yet; passed to
   * ServerAddress.automaticUpdateDue for throttling.
   */
  private long lastAutomaticUpdateCheck = 0;
  private static final String ID = "[a-f0-9-]{36}";

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    // Limpia archivos temporales de descargas interrumpidas.
    File[] stale = getCacheDir().listFiles();
    // listFiles returns null when the directory cannot be read, so the cleanup is skipped instead
    // of throwing.
    if (stale != null) {
      for (File f : stale) {
        // Matches only the prefix and suffix that download() gives File.createTempFile, so
        // leftovers from a killed process are removed while the update APK, which has a different
        // name, is left alone.
        if (f.isFile() && f.getName().startsWith("worker-document-") && f.getName().endsWith(".tmp")) {
          f.delete();
        }
      }
    }

    // getPreferences(MODE_PRIVATE) opens this activity's private preferences. The empty default
    // means a first run always counts as moved unless initialOrigin returns an empty string.
    String previous = getPreferences(MODE_PRIVATE).getString("server", "");
    origin = ServerAddress.initialOrigin(previous);
    // Si el servidor guardado cambió, se guarda el nuevo y se borra la sesión
    // antes de la primera carga.
    boolean moved = !origin.equals(previous);
    if (moved) getPreferences(MODE_PRIVATE).edit().putString("server", origin).apply();

    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.WHITE);
    root.setPadding(0, 0, 0, 0);
    setContentView(root);
    // La jerarquía de la WebView se reconstruye; por eso el listener va en el
    // contenedor estable y queda uno solo.
    root.setOnApplyWindowInsetsListener((view, inset) -> {
      // API 30 and above read system-bar insets through WindowInsets.Type, while older releases
      // use the per-side getters. Either way the bars become padding on root, so the page is never
      // drawn under them.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        Insets bars = inset.getInsets(WindowInsets.Type.systemBars());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      } else {
        view.setPadding(inset.getSystemWindowInsetLeft(), inset.getSystemWindowInsetTop(),
          inset.getSystemWindowInsetRight(), inset.getSystemWindowInsetBottom());
      }
      // The insets are returned unconsumed, so child views still receive them.
      return inset;
    });
    // removeAllCookies finishes asynchronously. Loading only in its callback ensures the first
    // request to the new origin carries no cookies from the previous server.
    if (moved) CookieManager.getInstance().removeAllCookies(ignored -> {
      showPortal();
      automaticUpdateCheck();
    });
    else {
      showPortal();
      automaticUpdateCheck();
    }
  }

  /**
   * Converts density-independent pixels to pixels, rounding to the nearest pixel; for example,
   * dp(3) at density 2.75 is round(8.25) = 8.
   */
  private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

  private TextView text(String value, int size, int color) {
    TextView t = new TextView(this);
    t.setText(value);
    t.setTextSize(size);
    t.setTextColor(color);
    t.setPadding(0, dp(8), 0, dp(8));
    return t;
  }

  private Button button(String label, View.OnClickListener listener) {
    Button b = new Button(this);
    b.setText(label);
    b.setTextColor(INK);
    b.setOnClickListener(listener);
    return b;
  }

  /**
   * The JavaScript bridge is removed and loading stopped before destroy. showPortal calls this
   * every time, so a retry always starts from a fresh WebView and empty root.
   */
  private void resetRoot() {
    if (web != null) {
      web.removeJavascriptInterface("NativeWorker");
      web.stopLoading();
      web.destroy();
      web = null;
    }
    root.removeAllViews();
  }

  /**
   * Redirects are not followed, so a 3xx response keeps a non-200 code and fails the status checks
   * in every caller. Update requests pass a null cookie and carry no session.
   */
  private HttpsURLConnection open(String url, String cookie) throws Exception {
    HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(15000);
    c.setReadTimeout(20000);
    c.setInstanceFollowRedirects(false);
    c.setRequestProperty("User-Agent", "NOVA-Gestion-Android/1.2.0");
    c.setRequestProperty("Cache-Control", "no-store");
    if (cookie != null) c.setRequestProperty("Cookie", cookie);
    return c;
  }

  /**
   * Rebuilds the whole screen: a thin progress bar, a hidden status line, a hidden retry button
   * that calls this method again, and the locked-down WebView in a container that fills the rest.
   */
  private void showPortal() {
    if (destroyed) return;
    resetRoot();
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    root.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(3)));

    status = text("", 13, MUTED);
    status.setVisibility(View.GONE);
    root.addView(status);

    retry = button("Volver a intentar", v -> showPortal());
    retry.setVisibility(View.GONE);
    root.addView(retry, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    web = new WebView(this);
    content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    // A height of 0 with weight 1 makes the content container take all vertical space left below
    // the progress bar, status line and button.
    root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
    content.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    WebView.setWebContentsDebuggingEnabled(false);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(false);
    s.setDatabaseEnabled(false);
    s.setSaveFormData(false);
    s.setCacheMode(WebSettings.LOAD_NO_CACHE);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(true);
    // Jamás se admite contenido HTTP mixto.
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setSupportMultipleWindows(false);
    s.setSafeBrowsingEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(true);
    CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptCookie(true);
    // No se aceptan cookies de terceros.
    cookies.setAcceptThirdPartyCookies(web, false);
    // The bridge is registered before any page loads. Each of its methods checks workerPage()
    // again when it runs, because it is exposed to whatever page is showing at that moment.
    web.addJavascriptInterface(new WorkerDownloads(), "NativeWorker");

    web.setWebViewClient(new WebViewClient() {
      // Returning false lets the WebView load the URL itself. navigate() returns false only for
      // the management page.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return navigate(request.getUrl().toString());
      }
      @Override public void onPageStarted(WebView view, String url, Bitmap icon) { progress.setVisibility(View.VISIBLE); }
      // Also runs after a failed load; the pageFailed check keeps the error message visible in
      // that case.
      @Override public void onPageFinished(WebView view, String url) {
        progress.setVisibility(View.GONE);
        if (!pageFailed) {
          status.setVisibility(View.GONE);
          retry.setVisibility(View.GONE);
        }
      }
      @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Nunca aceptar un certificado rechazado por la plataforma.
        handler.cancel();
        failPage("No se pudo validar el certificado de seguridad. Contacta a administración; " +
          "no se enviarán tus datos por una conexión insegura.");
      }
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures replace the page with an error; failed images or scripts are
        // ignored.
        if (request.isForMainFrame()) failPage("No se pudo conectar. Revisa Internet y comprueba que el servidor esté encendido.");
      }
      @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        if (request.isForMainFrame()) failPage("El servidor no pudo abrir la aplicación. Contacta a administración o vuelve a cargar.");
      }
    });

    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onProgressChanged(WebView view, int percent) { progress.setProgress(percent); }
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Solo la página de Gestión puede abrir el selector de archivos del sistema.
        if (!workerPage()) {
          callback.onReceiveValue(null);
          return true;
        }
        // El usuario elige los documentos con el selector de Android.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = callback;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "application/pdf", "image/jpeg", "image/png" });
        // Multiple selection is offered only when the page's input asked for it.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
        try {
          startActivityForResult(intent, PICK_FILES);
        } catch (Exception e) {
          // When no activity can handle the intent, the page still gets its null answer and the
          // user gets a toast.
          fileCallback.onReceiveValue(null);
          fileCallback = null;
          Toast.makeText(MainActivity.this, "No hay un selector de archivos disponible.", Toast.LENGTH_LONG).show();
        }
        return true;
      }
    });

    // La descarga se hace con la cookie de la sesión, no con DownloadManager.
    web.setDownloadListener((url, userAgent, contentDisposition, mimeType, length) -> download(url, "documento"));

    // Cleared before loading so this attempt's onPageFinished can hide a previous error.
    pageFailed = false;
    web.loadUrl(origin + "/app-gestion/");
  }

  /**
   * Leaves the WebView in place; the retry button rebuilds everything through showPortal. The null
   * checks cover a call that comes before the views exist.
   */
  private void failPage(String message) {
    pageFailed = true;
    if (status != null) { status.setText(message); status.setVisibility(View.VISIBLE); }
    if (progress != null) progress.setVisibility(View.GONE);
    if (retry != null) retry.setVisibility(View.VISIBLE);
  }

  /**
   * web.getUrl() can be null, which makes the URI constructor throw; that is caught and returns
   * false. The path must equal "/app-gestion/" exactly, so a query string is allowed but
   * "/app-gestion" without the slash is not.
   */
  private boolean workerPage() {
    if (web == null) return false;
    try {
      URI uri = new URI(web.getUrl());
      return sameOrigin(uri) && "/app-gestion/".equals(uri.getPath());
    } catch (Exception e) {
      return false;
    }
  }

  private boolean sameOrigin(URI uri) {
    return ServerAddress.sameOrigin(origin, uri);
  }

  /**
   * For example, origin + "/app-gestion/?a=1" returns false and loads; a URI that
   * ServerAddress.managementDocumentPath accepts becomes a download; anything else, including a
   * malformed address, shows a toast and is blocked.
   */
  private boolean navigate(String address) {
    try {
      URI uri = new URI(address);
      if (sameOrigin(uri) && "/app-gestion/".equals(uri.getPath())) return false;
      if (documentPath(uri) != null) {
        download(address, "documento");
        return true;
      }
    } catch (Exception ignored) { }
    Toast.makeText(this, "Esta opción se abre desde el portal de empleados y administración.", Toast.LENGTH_SHORT).show();
    return true;
  }

  private String documentPath(URI uri) {
    return ServerAddress.managementDocumentPath(origin, uri);
  }

  /**
   * Runs only from the management page and only when no other download is in progress; a second
   * request while one is running is dropped silently.
   */
  private void download(String address, String name) {
    if (downloading || !workerPage()) return;
    String path;
    try {
      // Relative addresses are resolved against the origin, so "/x" becomes origin + "/x".
      URI resolved = new URI(address.startsWith("/") ? origin + address : address);
      path = documentPath(resolved);
      if (path == null) throw new Exception();
    } catch (Exception e) {
      Toast.makeText(this, "Descarga no autorizada.", Toast.LENGTH_SHORT).show();
      return;
    }
    // The request URL is rebuilt from origin plus the path that ServerAddress returns, not from
    // the address as given.
    String url = origin + path;
    // The session cookie is read on the UI thread and captured by the background task.
    String cookie = CookieManager.getInstance().getCookie(origin);
    downloading = true;
    Toast.makeText(this, "Preparando archivo para guardar…", Toast.LENGTH_SHORT).show();
    // Every character that is not a letter, digit, dot, underscore, space or hyphen becomes an
    // underscore; for example, "a/b:c" becomes "a_b_c".
    String suggested = (name == null ? "documento" : name).replaceAll("[^\\p{L}\\p{N}._ -]", "_");
    network.execute(() -> {
      File captured = null;
      HttpsURLConnection connection = null;
      try {
        connection = open(url, cookie);
        if (connection.getResponseCode() != 200) throw new Exception();
        String mime = connection.getContentType();
        // Parameters are removed, so "application/pdf; charset=x" becomes "application/pdf". A
        // missing content type stays null and fails the whitelist below.
        if (mime != null) mime = mime.split(";")[0].trim();
        if (!"application/pdf".equals(mime) && !"image/png".equals(mime) &&
            !"image/jpeg".equals(mime) && !"application/zip".equals(mime)) {
          throw new Exception();
        }

        // El documento se guarda en un archivo temporal, con un límite de tamaño.
        captured = File.createTempFile("worker-document-", ".tmp", getCacheDir());
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(captured)) {
          byte[] chunk = new byte[16384];
          // total is an int, but the check runs after every chunk of at most 16384 bytes, so it
          // stops just above 100,000,000 and never comes near overflow.
          int read, total = 0;
          while ((read = in.read(chunk)) >= 0) {
            total += read;
            if (total > 100_000_000) throw new Exception();
            out.write(chunk, 0, read);
          }
        }
        final File stored = captured;
        final String contentType = mime;
        // If the activity was destroyed meanwhile, onDestroy's clearDownload ran before
        // pendingFile was set, so the temp file is deleted here instead.
        runOnUiThread(() -> {
          if (destroyed) {
            stored.delete();
            return;
          }
          pendingFile = stored;
          Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT);
          save.addCategory(Intent.CATEGORY_OPENABLE);
          save.setType(contentType);
          // The extension is chosen from the MIME type that passed the whitelist; image/jpeg is
          // the remaining case and gets ".jpg".
          String extension = contentType.equals("application/pdf") ? ".pdf"
            : contentType.equals("image/png") ? ".png"
            : contentType.equals("application/zip") ? ".zip" : ".jpg";
          // The name is cut to 100 characters, and the extension is added only if it is missing,
          // ignoring case; for example, "informe" with a PDF becomes "informe.pdf" and "A.PDF"
          // stays as it is.
          String title = suggested.length() > 100 ? suggested.substring(0, 100) : suggested;
          if (!title.toLowerCase(Locale.ROOT).endsWith(extension)) title += extension;
          save.putExtra(Intent.EXTRA_TITLE, title);
          try {
            startActivityForResult(save, SAVE_DOCUMENT);
          } catch (Exception e) {
            clearDownload();
            Toast.makeText(this, "No se pudo abrir la opción de guardar.", Toast.LENGTH_LONG).show();
          }
        });
      } catch (Exception e) {
        // captured is still null if the failure happened before the temp file was created.
        if (captured != null) captured.delete();
        runOnUiThread(() -> {
          // Reset even after destruction, because this runnable is the only thing that clears the
          // flag on this path.
          downloading = false;
          if (!destroyed) Toast.makeText(this, "No se pudo descargar. Revisa tu sesión y vuelve a intentarlo.", Toast.LENGTH_LONG).show();
        });
      } finally {
        // Runs on success and on failure, so the connection is always released.
        if (connection != null) connection.disconnect();
      }
    });
  }

  /**
   * Deletes any waiting temp file and allows the next download. It is used on cancel, on failure
   * to open the picker, and in onDestroy.
   */
  private void clearDownload() {
    if (pendingFile != null) pendingFile.delete();
    pendingFile = null;
    downloading = false;
  }

  @Override
  protected void onActivityResult(int request, int result, Intent intent) {
    super.onActivityResult(request, result, intent);
    // The fileCallback check ignores a result that arrives after the callback was already
    // answered.
    if (request == PICK_FILES && fileCallback != null) {
      Uri[] files = null;
      if (result == RESULT_OK && intent != null) {
        if (intent.getClipData() != null) {
          // Multi-selection is capped at five; for example, eight picked files give the first
          // five.
          int count = Math.min(5, intent.getClipData().getItemCount());
          files = new Uri[count];
          for (int i = 0; i < count; i++) files[i] = intent.getClipData().getItemAt(i).getUri();
        } else if (intent.getData() != null) {
          files = new Uri[] { intent.getData() };
        }
      }
      // null covers cancellation or an empty result, and the WebView treats it as no file chosen.
      fileCallback.onReceiveValue(files);
      fileCallback = null;
    }

    if (request == SAVE_DOCUMENT) {
      File stored = pendingFile;
      Uri destination = result == RESULT_OK && intent != null ? intent.getData() : null;
      // pendingFile can already be gone, for example after clearDownload, so there is nothing to
      // copy.
      if (stored == null) { clearDownload(); return; }
      // The user cancelled the picker: the temp file is deleted and downloads are allowed again.
      if (destination == null) { clearDownload(); status.setVisibility(View.GONE); return; }
      network.execute(() -> {
        boolean saved = false;
        // Mode "w" writes over the destination. openOutputStream may return null, and that is
        // handled as a failure.
        try (InputStream in = new FileInputStream(stored); OutputStream out = getContentResolver().openOutputStream(destination, "w")) {
          if (out == null) throw new Exception();
          byte[] chunk = new byte[16384];
          int len;
          while ((len = in.read(chunk)) >= 0) out.write(chunk, 0, len);
          saved = true;
        } catch (Exception e) {
          // saved queda en false y se informa el error.
        } finally {
          // The temp file is deleted whether the copy succeeded or not.
          stored.delete();
        }
        final boolean ok = saved;
        runOnUiThread(() -> {
          pendingFile = null;
          downloading = false;
          if (!destroyed) Toast.makeText(this, ok ? "Archivo guardado en la ubicación elegida." : "No se pudo guardar el archivo.", Toast.LENGTH_LONG).show();
        });
      });
    }
  }

  /**
   * JavaScript calls arrive on a WebView background thread, so each method moves to the UI thread,
   * where the WebView and views may be used and where workerPage() is checked at the moment of
   * running.
   */
  private final class WorkerDownloads {
    @JavascriptInterface
    public void download(String address, String name) {
      // download() itself checks workerPage() and the downloading flag.
      runOnUiThread(() -> MainActivity.this.download(address, name));
    }
    @JavascriptInterface
    public void settings() {
      runOnUiThread(() -> {
        if (workerPage()) showOptions();
      });
    }
    @JavascriptInterface
    public void openExternal(String address) {
      runOnUiThread(() -> {
        // Only addresses that ServerAddress.externalWhatsApp accepts are opened, and only from the
        // management page.
        if (!workerPage() || !ServerAddress.externalWhatsApp(address)) return;
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
        } catch (Exception e) {
          Toast.makeText(MainActivity.this, "No hay una aplicación disponible para WhatsApp.", Toast.LENGTH_LONG).show();
        }
      });
    }
    @JavascriptInterface
    public void printDocument() {
      runOnUiThread(() -> {
        if (!workerPage()) return;
        PrintManager printer = (PrintManager) getSystemService(PRINT_SERVICE);
        // Prints whatever the WebView currently shows through the system print framework with
        // default attributes.
        if (printer != null) printer.print(
          "Constancia NOVA", web.createPrintDocumentAdapter("Constancia NOVA"), new PrintAttributes.Builder().build());
      });
    }
  }

  @Override public void onBackPressed() {
    // Back goes through WebView history first. With no history left it opens the options dialog
    // instead of leaving; the activity closes directly only when there is no WebView.
    if (web != null && web.canGoBack()) web.goBack();
    else if (web != null) showOptions();
    else super.onBackPressed();
  }

  private void showOptions() {
    if (destroyed) return;
    new AlertDialog.Builder(this).setTitle("Mi NOVA · 1.2.0")
      .setItems(new String[] { "Volver a cargar", "Buscar actualizaciones", "Cerrar aplicación" }, (d, i) -> {
        // Reloads in the existing WebView, resetting the error state the same way showPortal does
        // without rebuilding the views.
        if (i == 0 && web != null) { pageFailed = false; status.setVisibility(View.GONE); retry.setVisibility(View.GONE); web.loadUrl(origin + "/app-gestion/"); }
        if (i == 1) checkUpdate();
        if (i == 2) finish();
      }).show();
  }

  /**
   * Accepts only a 200 response with a body of at most 4096 bytes and decodes it as UTF-8;
   * anything larger throws instead of being truncated.
   */
  private String readSmall(HttpsURLConnection c) throws Exception {
    if (c.getResponseCode() != 200) throw new Exception();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = c.getInputStream()) {
      byte[] b = new byte[1024]; int n, total = 0;
      while ((n = in.read(b)) >= 0) { total += n; if (total > 4096) throw new Exception(); out.write(b, 0, n); }
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  private long installedVersion() throws Exception {
    // getLongVersionCode needs API 28, and checkUpdate runs it on the pool thread.
    return getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
  }

  /**
   * Called from onCreate and every onResume. The timestamp is stored before the check runs, so a
   * failed check still counts toward the throttle.
   */
  private void automaticUpdateCheck() {
    long now = SystemClock.elapsedRealtime();
    if (destroyed || updating || origin.isEmpty() ||
        !ServerAddress.automaticUpdateDue(lastAutomaticUpdateCheck, now)) return;
    lastAutomaticUpdateCheck = now;
    checkUpdate(true);
  }

  private void checkUpdate() {
    checkUpdate(false);
  }

  /**
   * The origin is captured at the start, and the result is discarded if origin changes before it
   * arrives. Automatic checks stay silent unless a newer version is found.
   */
  private void checkUpdate(boolean automatic) {
    if (updating || origin.isEmpty()) return;
    updating = true;
    String attempted = origin;
    if (!automatic) Toast.makeText(this, "Buscando actualizaciones…", Toast.LENGTH_SHORT).show();
    network.execute(() -> {
      HttpsURLConnection c = null;
      try {
        c = open(attempted + "/api/mobile/release", null);
        JSONObject r = new JSONObject(readSmall(c));
        // A release marked unavailable goes through the same path as a failed request.
        if (!r.optBoolean("available", false)) throw new Exception();
        long code = r.getLong("versionCode"), bytes = r.getLong("bytes");
        String name = r.getString("versionName");
        String hash = r.getString("sha256");
        // Every field is bounded before use: exact package name and download path, a 64-char
        // lowercase hex hash, an x.y.z version name, versionCode between 2 and 1,000,000, and a
        // size between 10,000 and 10,000,000 bytes.
        if (!"com.talranor.trabajadores".equals(r.getString("packageName")) ||
            !"/api/mobile/apk".equals(r.getString("downloadPath")) ||
            !hash.matches("[a-f0-9]{64}") || !name.matches("[0-9]+\\.[0-9]+\\.[0-9]+") ||
            code < 2 || code > 1000000 || bytes < 10000 || bytes > 10000000) throw new Exception();
        // Offered only when strictly newer; for example, a release code of 5 with 4 installed is
        // offered, while 4 with 4 installed is not.
        boolean available = code > installedVersion();
        runOnUiThread(() -> {
          // Cleared before the dialog is shown so that downloadUpdate's own updating guard lets
          // the download start.
          updating = false;
          if (destroyed || !attempted.equals(origin)) return;
          if (!available) {
            if (automatic) return;
            new AlertDialog.Builder(this).setTitle("Aplicación actualizada")
              .setMessage("Ya tienes la versión disponible para este servidor.")
              .setPositiveButton("Aceptar", null).show();
            return;
          }
          new AlertDialog.Builder(this).setTitle("Versión " + name + " disponible")
            .setMessage("Se descargará la actualización segura. Android pedirá tu confirmación para instalarla. Tus datos y usuarios permanecen en el servidor.")
            .setNegativeButton("Después", null)
            .setPositiveButton("Descargar actualización", (d, i) -> downloadUpdate(attempted, code, bytes, hash)).show();
        });
      } catch (Exception e) {
        runOnUiThread(() -> {
          updating = false;
          if (!destroyed && !automatic)
            Toast.makeText(this, "No se pudo comprobar la actualización. Revisa la conexión o consulta a administración.", Toast.LENGTH_LONG).show();
        });
      } finally {
        if (c != null) c.disconnect();
      }
    });
  }

  /**
   * Accepts the APK only if it declares this package, has exactly the announced version code, is
   * strictly newer than the installed app, and both packages have exactly one signer with
   * byte-identical certificates; several signers on either side means rejection.
   */
  private boolean verifiedUpdate(File apk, long code) throws Exception {
    PackageManager pm = getPackageManager();
    PackageInfo candidate = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
    PackageInfo current = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
    if (candidate == null || !getPackageName().equals(candidate.packageName) ||
        candidate.getLongVersionCode() != code || candidate.getLongVersionCode() <= current.getLongVersionCode() ||
        candidate.signingInfo == null || current.signingInfo == null) return false;
    Signature[] fresh = candidate.signingInfo.getApkContentsSigners();
    Signature[] installed = current.signingInfo.getApkContentsSigners();
    return fresh.length == 1 && installed.length == 1 && Arrays.equals(fresh[0].toByteArray(), installed[0].toByteArray());
  }

  /**
   * The expected values are the release fields checkUpdate already validated; the origin must
   * still be the one they came from.
   */
  private void downloadUpdate(String attempted, long expectedCode, long expectedBytes, String expectedHash) {
    if (updating || !attempted.equals(origin)) return;
    updating = true;
    Toast.makeText(this, "Descargando actualización…", Toast.LENGTH_SHORT).show();
    network.execute(() -> {
      // One fixed cache file name, written over on each attempt; installUpdate looks for the same
      // name.
      File apk = new File(getCacheDir(), "deko-update.apk");
      HttpsURLConnection c = null;
      try {
        c = open(attempted + "/api/mobile/apk", null);
        // The content type must match exactly, so a value with parameters is rejected.
        if (c.getResponseCode() != 200 || !"application/vnd.android.package-archive".equals(c.getContentType())) throw new Exception();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0;
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
          byte[] b = new byte[16384]; int n;
          while ((n = in.read(b)) >= 0) {
            total += n;
            // Stops as soon as the stream exceeds the announced size or 10,000,000 bytes,
            // whichever is lower.
            if (total > expectedBytes || total > 10000000) throw new Exception();
            digest.update(b, 0, n); out.write(b, 0, n);
          }
        }
        StringBuilder sha = new StringBuilder();
        // Each byte becomes two lowercase hex digits; the & 0xff stops a negative byte from
        // sign-extending, so -1 becomes "ff". The result has the 64-char form of the hash checked
        // earlier.
        for (byte value : digest.digest()) sha.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        // The size must be exact; a short download passes the loop but fails here.
        if (total != expectedBytes || !expectedHash.equals(sha.toString()) || !verifiedUpdate(apk, expectedCode)) throw new Exception();
        runOnUiThread(() -> {
          updating = false;
          // Installs only if the activity is alive and the origin has not changed during the
          // download.
          if (!destroyed && attempted.equals(origin)) installUpdate();
        });
      } catch (Exception e) {
        // Falla cerrada: no conservar ni ofrecer una actualización no verificada.
        apk.delete();
        runOnUiThread(() -> {
          updating = false;
          if (!destroyed) Toast.makeText(this, "Actualización rechazada o incompleta. Se conserva la aplicación actual.", Toast.LENGTH_LONG).show();
        });
      } finally { if (c != null) c.disconnect(); }
    });
  }

  /**
   * Installs only if the verified APK is still in the cache. The installer receives it through a
   * content URI with temporary read permission, not a file path.
   */
  private void installUpdate() {
    if (!new File(getCacheDir(), "deko-update.apk").isFile()) return;
    // Without install permission, the user is sent to the settings screen for this package, and
    // pendingInstall lets onResume continue afterwards.
    if (!getPackageManager().canRequestPackageInstalls()) {
      new AlertDialog.Builder(this).setTitle("Permitir esta actualización")
        .setMessage("Android necesita que permitas instalar actualizaciones desde Mi NOVA. La instalación final siempre requiere tu confirmación.")
        .setNegativeButton("Cancelar", null)
        .setPositiveButton("Abrir ajustes", (d, i) -> {
          pendingInstall = true;
          startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
        }).show();
      return;
    }
    try {
      Uri content = Uri.parse("content://com.talranor.trabajadores.updates/update.apk");
      Intent install = new Intent(Intent.ACTION_VIEW);
      install.setDataAndType(content, "application/vnd.android.package-archive");
      install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(install);
    } catch (Exception e) {
      Toast.makeText(this, "No se pudo abrir el instalador de Android.", Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    automaticUpdateCheck();
    // Runs when the user returns from settings; the flag is cleared so the installer opens only
    // once per grant.
    if (pendingInstall && getPackageManager().canRequestPackageInstalls()) {
      pendingInstall = false;
      installUpdate();
    }
  }

  /**
   * destroyed is set first so callbacks already posted do nothing. Then the open chooser is
   * answered, any temp document is deleted, the WebView cache including disk files is cleared, and
   * queued pool tasks are dropped.
   */
  @Override protected void onDestroy() {
    destroyed = true;
    if (fileCallback != null) fileCallback.onReceiveValue(null);
    clearDownload();
    if (web != null) {
      web.removeJavascriptInterface("NativeWorker");
      web.clearCache(true);
      web.destroy();
      web = null;
    }
    network.shutdownNow();
    super.onDestroy();
  }
}
