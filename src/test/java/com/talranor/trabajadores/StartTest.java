/*
 * Checks what a single launch does to state left over from earlier runs. It deletes only the cache
 * files prefixed worker-document- and replaces a stored server address with ORIGIN. It also clears
 * cookies for ORIGIN, loads PAGE with the NativeWorker bridge installed, and sends the release
 * check as its first request.
 */
package com.talranor.trabajadores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

  @Test public void launchCleansCacheMovesServerAndLoadsThePortal() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    File leftover = new File(context.getCacheDir(), "worker-document-1.tmp");
    File unrelated = new File(context.getCacheDir(), "notes.tmp");
    assertTrue(leftover.createNewFile() && unrelated.createNewFile());
    // Activity.getPreferences uses a file named after the activity's class, so writing to the
    // MainActivity file seeds what the activity reads.
    context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putString("server", "https://old.example").commit();
    CookieManager.getInstance().setCookie(ORIGIN, "session=old");

    launch();

    assertFalse(leftover.exists());
    assertTrue(unrelated.exists());
    assertEquals(ORIGIN, activity.getPreferences(Context.MODE_PRIVATE).getString("server", ""));
    assertNull(CookieManager.getInstance().getCookie(ORIGIN));
    assertEquals(PAGE, shadowOf(web()).getLastLoadedUrl());
    assertNotNull(shadowOf(web()).getJavascriptInterface("NativeWorker"));
    // The request arrives asynchronously, so the test waits for it before reading the first
    // recorded path.
    idleUntil(() -> !requests.isEmpty());
    assertEquals("/api/mobile/release", requests.get(0).getUrl().encodedPath());
  }
}
