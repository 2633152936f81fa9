/*
 * Serves the verified update that MainActivity.downloadUpdate leaves in the cache, read-only, as
 * content://com.talranor.trabajadores.updates/update.apk for the system installer. The manifest
 * declares it unexported, so only the installer that MainActivity grants the URI can read it.
 */
package com.talranor.trabajadores;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {

  private static final String APK_TYPE = "application/vnd.android.package-archive";

  @Override public boolean onCreate() { return true; }

  private boolean updatePath(Uri uri) {
    return "/update.apk".equals(uri.getPath());
  }

  @Override public String getType(Uri uri) {
    return updatePath(uri) ? APK_TYPE : null;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Any other path, and every mode but read, is refused.
    if (!updatePath(uri) || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "deko-update.apk"),
      ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
