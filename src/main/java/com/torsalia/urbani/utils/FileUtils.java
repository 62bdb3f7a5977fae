package com.torsalia.urbani.utils;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.WorkerThread;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.torsalia.urbani.Application;
import com.torsalia.urbani.R;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class FileUtils {

	/**
	 * Returns true once an intent has been started. Returns false for a null uri or a missing
	 * file.
	 */
	public static boolean openFile(Context context, Uri uriPath) {
		boolean result = false;
		if (uriPath != null) {
			File externalFile = new File(uriPath.getPath());
			if (externalFile.exists()) {
				Intent newIntent = new Intent(Intent.ACTION_VIEW);
				// The read grant lets the receiving app open the content uri.
				newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				String fileExt = FilenameUtils.getExtension(externalFile.getName());
				// The authority must match a FileProvider declared in the manifest, and the file
				// must lie under a path it exposes. Otherwise getUriForFile throws
				// IllegalArgumentException.
				Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", externalFile);

				if (!TextUtils.isEmpty(fileExt)) {
					MimeTypeMap myMime = MimeTypeMap.getSingleton();
					// mimeType is null for an extension that MimeTypeMap does not know.
					String mimeType = myMime.getMimeTypeFromExtension(fileExt.toLowerCase());
					newIntent.setDataAndType(contentUri, mimeType);
					PackageManager packageManager = context.getPackageManager();

					// If no app can view this type, the file is offered through ACTION_SEND
					// instead.
					if (newIntent.resolveActivity(packageManager) != null) {
						context.startActivity(newIntent);
					} else {
						Intent intentSend = new Intent(Intent.ACTION_SEND);
						intentSend.setType(mimeType);
						intentSend.putExtra(Intent.EXTRA_STREAM, contentUri);
						intentSend.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						try {
							context.startActivity(intentSend);
						} catch (ActivityNotFoundException e) {
							Logger.w(e);
							return false;
						}
					}
				} else {
					// Without an extension the type is unknown, so a wildcard type and a chooser
					// are used.
					newIntent.setDataAndType(contentUri, "*/*");
					context.startActivity(Intent.createChooser(newIntent, context.getString(R.string.open_file_with)));
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * Closes the stream, if there is one; a failure to close is only logged.
	 */
	public static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Logger.w(e);
			}
		}
	}

	public static boolean openFile(Context context, File file) {
		Logger.d(String.format("File = %s, exist = %s", file != null ? file.getName() : null,
				file != null ? file.exists() : null));
		return file != null && openFile(context, Uri.fromFile(file));
	}

	/**
	 * An empty path returns false. A plain path parses to a uri with no scheme, whose getPath() is
	 * the path itself.
	 */
	public static boolean openFile(Context context, String filePath) {
		if (!TextUtils.isEmpty(filePath)) {
			return openFile(context, Uri.parse(filePath));
		} else {
			return false;
		}
	}

	@WorkerThread
	public static long getFileSize(Context context, Uri uri) {
		long fileSize = -1;
		ContentResolver resolver = context.getContentResolver();
		if (uri != null && resolver != null) {
			// The query, since it only applies to a single document, will only return
			// one row. There's no need to filter, sort, or select fields, since we want
			// all fields for one document.
			Cursor cursor = resolver.query(uri, null, null, null, null);

			if (cursor != null) {
				// moveToFirst() returns false if the cursor has 0 rows.  Very handy for
				// "if there's anything to look at, look at it" conditionals.
				int sizeIndex =  cursor.getColumnIndex(OpenableColumns.SIZE);

				if (cursor.moveToFirst()) {
					fileSize = cursor.getLong(sizeIndex);
				}

				cursor.close();
			} else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
				// If the Uri is a file:// Uri - fallback to file length method.
				String filePath = uri.getPath();
				File file = new File(filePath);
				if (file.exists()) {
					fileSize = file.length();
				}
			}
		}

		return fileSize;
	}

	@WorkerThread
	public static String getFileName(Context context, Uri uri) {
		String fileName = null;
		ContentResolver resolver = context.getContentResolver();
		if (resolver != null) {
			// The query, since it only applies to a single document, will only return
			// one row. There's no need to filter, sort, or select fields, since we want
			// all fields for one document.
			Cursor cursor = resolver.query(uri, null, null, null, null);

			if (cursor != null) {
				// moveToFirst() returns false if the cursor has 0 rows.  Very handy for
				// "if there's anything to look at, look at it" conditionals.
				int nameIndex =  cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

				if (cursor.moveToFirst()) {
					fileName = cursor.getString(nameIndex);
				}
				cursor.close();
			}
		}

		return fileName;
	}

	@WorkerThread
	public static String getFilePath(Context context, Uri contentUri) {
		String filePath = null;
		String[] proj = {MediaStore.Images.Media.DATA};
		Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index >= 0 && cursor.moveToFirst()) {
				filePath = cursor.getString(column_index);
			}
			cursor.close();
		}
		return filePath;
	}

	/**
	 * Deletes only files in the app files directory whose names start with "img_" or "cam_". Any
	 * other name is left in place even if it exists.
	 */
	public static void deleteFileFromDir(String fileName) {
		if (!TextUtils.isEmpty(fileName)) {
			File attachmentFile = new File(Application.getContext().getFilesDir(), fileName);
			Logger.d("deleteFileFromDir fileName = %s, path = %s, isExist = %s", fileName, attachmentFile.getAbsolutePath(), attachmentFile.exists());
			if (attachmentFile.exists() && (fileName.startsWith("img_") || fileName.startsWith("cam_"))) {
				boolean isDeleted = attachmentFile.delete();
				Logger.e("file [%s] isDeleted = %s", fileName, isDeleted);
			}
		}
	}

	/**
	 * The PDF name comes from a string resource, so renaming that resource changes which file is
	 * deleted.
	 */
	public static void deleteVisitSummaryPdf() {
		Context context = Application.getContext();
		File pdfFile = new File(context.getFilesDir(), context.getString(R.string.visit_summury_pdf_name));
		Logger.d("deleteFileFromDir fileName = %s, path = %s, isExist = %s", pdfFile.getName(), pdfFile.getAbsolutePath(), pdfFile.exists());
		if (pdfFile.exists()) {
			boolean isDeleted = pdfFile.delete();
			Logger.e("file [%s] isDeleted = %s", pdfFile.getName(), isDeleted);
		}
	}
}
