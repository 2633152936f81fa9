/*
 * Plain JUnit tests of ServerAddress's URL and timing rules, with no Android runtime involved.
 * They cover which absolute addresses map to allowed personal and management download paths on the
 * production origin, which wa.me links may open externally, and when the automatic update check is
 * due. The path helpers return null to mean refused. On success they return the path, together
 * with the query for management downloads.
 */
package com.talranor.trabajadores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;

import org.junit.Test;

public class ServerAddressTest {
  private static final String ORIGIN = ServerAddress.PRODUCTION_ORIGIN;
  /**
   * 36 lowercase hex characters; the uppercase form of the same id is refused.
   */
  private static final String ID = "0123456789abcdef0123456789abcdef0123";
  private static final String REPORT = "/api/workspace/progress/report";

  private static String document(String address) {
    return ServerAddress.documentPath(ORIGIN, URI.create(address));
  }

  private static String management(String address) {
    return ServerAddress.managementDocumentPath(ORIGIN, URI.create(address));
  }

  @Test public void personalDocumentsTakeFixedPathsOnTheSameOrigin() {
    // An explicit default port 443 is accepted and dropped from the result. Port 8443, plain http,
    // any query and uppercase hex all return null.
    assertEquals("/api/documents/" + ID + "/download", document(ORIGIN + ":443/api/documents/" + ID + "/download"));
    assertEquals("/api/medical/files/" + ID + "/view", document(ORIGIN + "/api/medical/files/" + ID + "/view"));
    assertNull(document(ORIGIN + "/api/documents/" + ID + "/download?x=1"));
    assertNull(document(ORIGIN + "/api/documents/" + ID.toUpperCase() + "/download"));
    assertNull(document(ORIGIN + ":8443/api/documents/" + ID + "/download"));
    assertNull(document("http://workers.example/api/documents/" + ID + "/download"));
  }

  @Test public void managementDownloadsMatchTheirQueryExactly() {
    String inquiry = "/api/company/admin/inquiries/" + ID + "/download";
    // Management paths must match exactly. A query added to the inquiry path returns null, and so
    // does a fragment, another host, an out-of-range month, a repeated or extra parameter, or a
    // parameter with no value.
    assertEquals(inquiry, management(ORIGIN + inquiry));
    assertNull(management(ORIGIN + inquiry + "?a=1"));
    String report = REPORT + "?work=" + ID + "&month=2026-12&photos=1";
    assertEquals(report, management(ORIGIN + report));
    assertNull(management(ORIGIN + report + "#top"));
    assertNull(management("https://other.example" + report));
    assertNull(management(ORIGIN + REPORT + "?work=" + ID + "&month=2026-13&photos=1"));
    assertNull(management(ORIGIN + report + "&photos=0"));
    assertNull(management(ORIGIN + report + "&extra=1"));
    assertNull(management(ORIGIN + REPORT + "?work=" + ID + "&month=2026-12&photos"));
    // snapshot is 64 hex characters ("ab" repeated 32 times). Changing kind from historia to otro
    // makes the same export refused.
    String export = "/api/manage/medical/export/download?kind=historia&part=12&snapshot=" + "ab".repeat(32);
    assertEquals(export, management(ORIGIN + export));
    assertNull(management(ORIGIN + "/api/manage/medical/export/download?kind=otro&part=12&snapshot=" + "ab".repeat(32)));
  }

  @Test public void whatsAppTakesOnlyAPhoneNumberAndOneText() {
    // A bare number or exactly one text parameter passes. An extra parameter, a 12000-character
    // text, a number starting with 0, an explicit port, http, a fragment or another scheme fails.
    assertTrue(ServerAddress.externalWhatsApp("https://wa.me/5215512345678"));
    assertTrue(ServerAddress.externalWhatsApp("https://wa.me/5215512345678?text=Hola%20equipo"));
    assertFalse(ServerAddress.externalWhatsApp("https://wa.me/5215512345678?text=a&b=c"));
    assertFalse(ServerAddress.externalWhatsApp("https://wa.me/5215512345678?text=" + "a".repeat(12000)));
    assertFalse(ServerAddress.externalWhatsApp("https://wa.me/0215512345678"));
    assertFalse(ServerAddress.externalWhatsApp("https://wa.me:443/5215512345678"));
    assertFalse(ServerAddress.externalWhatsApp("http://wa.me/5215512345678"));
    assertFalse(ServerAddress.externalWhatsApp("https://wa.me/5215512345678#x"));
    assertFalse(ServerAddress.externalWhatsApp("mailto:a@wa.me"));
  }

  @Test public void automaticUpdateIsDueFirstAndThenEveryFifteenMinutes() {
    // With a first argument of 1000, the check becomes due exactly 900000 ms later and not one
    // millisecond earlier. A first argument of 0 is due even 5 ms later.
    assertTrue(ServerAddress.automaticUpdateDue(0, 5));
    assertFalse(ServerAddress.automaticUpdateDue(1000, 1000 + 15 * 60 * 1000L - 1));
    assertTrue(ServerAddress.automaticUpdateDue(1000, 1000 + 15 * 60 * 1000L));
  }
}
