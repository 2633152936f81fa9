/*
 * Exercises the update flow against the test server. Release JSON served at /api/mobile/release is
 * read at launch and again from the options dialog, and a valid newer release is offered.
 * Accepting the offer downloads the archive from /api/mobile/apk into the cache as
 * deko-update.apk, where it is checked against the announced SHA-256 and the signer. Once install
 * permission exists, the file is handed to the installer through UpdateProvider. The shadow
 * package manager supplies the signing data and archive info that the verification reads.
 */
package com.talranor.trabajadores;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

import mockwebserver3.MockResponse;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends AppTest {
  private static final String PACKAGE = "com.talranor.trabajadores";
  private static final String FAILED = "No se pudo comprobar la actualización. Revisa la conexión o consulta a administración.";
  private static final Uri UPDATE = Uri.parse("content://com.talranor.trabajadores.updates/update.apk");
  /**
   * 12345 bytes; the release JSON announces this length and its hash.
   */
  private final byte[] apk = new byte[12345];

  /**
   * Release JSON with a fixed package name and download path. Tests vary the version code, version
   * name, size and hash.
   */
  private static MockResponse release(long code, String name, long bytes, String sha256) {
    return response("application/json", String.format(Locale.ROOT, "{\"available\":true,\"versionCode\":%d,"
      + "\"versionName\":\"%s\",\"bytes\":%d,\"sha256\":\"%s\",\"packageName\":\"%s\","
      + "\"downloadPath\":\"/api/mobile/apk\"}", code, name, bytes, sha256, PACKAGE).getBytes());
  }

  private static String sha256(byte[] data) throws Exception {
    StringBuilder hex = new StringBuilder();
    // Lowercase hex, two digits per byte, matching the form of the announced sha256 field.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 0xff));
    return hex.toString();
  }

  private static String latestTitle() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
  }

  /** "Buscar actualizaciones" from the options dialog, again until the check that runs already has ended. */
  private void checkForUpdates() throws Exception {
    // A click while a check is still running, such as the launch check, adds no toast, so the
    // click is repeated until the toast count rises.
    int shown = ShadowToast.shownToastCount();
    idleUntil(() -> {
      bridge("settings");
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
      return ShadowToast.shownToastCount() > shown;
    });
    assertEquals("Buscando actualizaciones…", ShadowToast.getTextOfLatestToast());
  }

  @Test public void manualCheckOffersNewerSaysCurrentAndRejectsABrokenRelease() throws Exception {
    String hash = sha256(apk);
    // A broken field (the name is no x.y.z) fails the automatic check at launch, silently.
    responses.put("/api/mobile/release", release(4, "1.3", apk.length, hash));
    launch();
    checkForUpdates();
    idleUntil(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
    // Two toasts, one for searching and one for the failure: the failing launch check showed none.
    assertEquals(2, ShadowToast.shownToastCount());

    // Version code 3 with name 1.2.0 gets the up-to-date dialog, while code 4 below gets the
    // offer.
    responses.put("/api/mobile/release", release(3, "1.2.0", apk.length, hash));
    checkForUpdates();
    idleUntil(() -> "Aplicación actualizada".equals(latestTitle()));

    responses.put("/api/mobile/release", release(4, "1.3.0", apk.length, hash));
    checkForUpdates();
    idleUntil(() -> "Versión 1.3.0 disponible".equals(latestTitle()));
  }

  /** The installed app and the announced archive, version 4, carry the same single signer. */
  private ShadowPackageManager signedAlike() {
    ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    SigningInfo signer = new SigningInfo();
    // The installed package and the archive get the same SigningInfo, so the signer comparison
    // matches.
    shadowOf(signer).setSignatures(new Signature[] { new Signature(new byte[] { 1, 2, 3 }) });
    packages.getInternalMutablePackageInfo(PACKAGE).signingInfo = signer;
    PackageInfo archive = new PackageInfo();
    archive.packageName = PACKAGE;
    archive.setLongVersionCode(4);
    archive.signingInfo = signer;
    // The archive info is registered under the cache path that the download writes to.
    packages.setPackageArchiveInfo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "deko-update.apk").getAbsolutePath(), archive);
    return packages;
  }

  /** The automatic check at launch offers the newer release; its button downloads it. */
  private void downloadOffered(String announcedHash) throws Exception {
    responses.put("/api/mobile/release", release(4, "1.3.0", apk.length, announcedHash));
    responses.put("/api/mobile/apk", response("application/vnd.android.package-archive", apk));
    launch();
    idleUntil(() -> "Versión 1.3.0 disponible".equals(latestTitle()));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  @Test public void verifiedDownloadOpensInstallerAfterThePermissionScreen() throws Exception {
    ShadowPackageManager packages = signedAlike();
    // Install permission starts off, so the permission dialog and the settings screen come before
    // the installer.
    packages.setCanRequestPackageInstalls(false);
    downloadOffered(sha256(apk));
    idleUntil(() -> "Permitir esta actualización".equals(latestTitle()));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

    packages.setCanRequestPackageInstalls(true);
    // Resuming with the permission now granted starts the installer intent for the provider URI.
    controller.pause().resume();
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(UPDATE, install.getData());
    assertEquals("application/vnd.android.package-archive", install.getType());
    try (InputStream in = activity.getContentResolver().openInputStream(UPDATE)) {
      assertArrayEquals(apk, in.readAllBytes());
    }
    // UpdateProvider refuses any mode other than read, and refuses paths other than update.apk.
    assertThrows(Exception.class, () -> activity.getContentResolver().openOutputStream(UPDATE));
    assertThrows(Exception.class, () -> activity.getContentResolver().openInputStream(Uri.parse("content://com.talranor.trabajadores.updates/other.apk")));
  }

  @Test public void hashMismatchRejectsTheUpdateAndLeavesNoFile() throws Exception {
    signedAlike();
    // The announced hash belongs to other bytes, so the update is rejected and its file deleted.
    downloadOffered(sha256(new byte[] { 0 }));
    idleUntil(() -> "Actualización rechazada o incompleta. Se conserva la aplicación actual.".equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(new File(activity.getCacheDir(), "deko-update.apk").exists());
  }
}
