/*
 * Waits for the download-complete broadcast that carries one specific download id, then opens the
 * downloaded file as an Android package so an installer can handle it. onReceive matches the id,
 * unregisters itself and asks DownloadManager for the file's content URI. It then launches
 * ACTION_VIEW with the APK MIME type. installOld is the fallback: it resolves the URI to a file
 * path and launches a file URI instead. A missing handler is logged, not rethrown.
 */
package com.torsalia.urbani;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.torsalia.urbani.utils.FileUtils;
import com.torsalia.urbani.utils.Logger;

import java.io.File;

public class DownloadBroadcastReceiver extends BroadcastReceiver {
	private static final String MIME_APPLICATION_APK = "application/vnd.android.package-archive";
	private final long downloadId;
	
	public DownloadBroadcastReceiver(long downloadId) {
		this.downloadId = downloadId;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		// The -1 default means a broadcast without the extra only matches if downloadId is itself
		// -1.
		long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
		if (id == downloadId) {
			// Unregistering before any other work makes the receiver act once for its download;
			// later broadcasts are no longer delivered.
			context.unregisterReceiver(this);

			DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			Uri uri = dm.getUriForDownloadedFile(id);

			// If the download has no retrievable URI, nothing is launched.
			if (uri != null) {
				// From N on, the content URI is passed with a read grant; older releases go
				// straight to the file-path route.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					Intent installIntent = new Intent(Intent.ACTION_VIEW)
							.setDataAndType(uri, MIME_APPLICATION_APK)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					try {
						context.startActivity(installIntent);
					} catch (ActivityNotFoundException exception) {
						Logger.e(exception);
						installOld(context, uri);
					}
				} else {
					installOld(context, uri);
				}
			}
		}
	}

	private void installOld(Context context, Uri uri) {
		// An empty path or a file that no longer exists ends the method silently.
		String downloadedPackageUriString = FileUtils.getFilePath(context, uri);
		if (!TextUtils.isEmpty(downloadedPackageUriString)) {
			File toInstall = new File(downloadedPackageUriString);
			if (toInstall.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW)
						.setDataAndType(Uri.fromFile(toInstall), MIME_APPLICATION_APK)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(intent);
				} catch (ActivityNotFoundException exception) {
					Logger.e(exception);
				}
			}
		}
	}
}
