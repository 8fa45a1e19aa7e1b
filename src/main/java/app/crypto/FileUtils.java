/*
 * Collects file-system helpers for downloads, screenshots, caches and layouts. These cover
 * recursive deletion, copying streams into files, publishing files to public Downloads or
 * Pictures/Screenshots, SHA-1 hex hashing of streams, unique naming of directories and files, and
 * name or extension parsing from files and content URIs. The only shared state is the singleton
 * instance, and the methods work on the paths and contexts passed in. Both save methods pick
 * MediaStore on API 29 and later and a FileProvider URI below that, then use the same copy loop
 * into the resolver's output stream. sha1Of formats its digest through toHex, which relies on
 * HexFormatter.
 */
package app.crypto;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.joystick.LayoutStore;

import com.zenrimex.controls.ResourceFile;

import kotlin.io.CloseableKt;

import kotlin.jvm.internal.Intrinsics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kotlin.text.StringsKt;

import kotlin.collections.ArraysKt;

public final class FileUtils {
	public static final FileUtils instance = new FileUtils();

	private FileUtils() {
	}

	/**
	 * Deletes a directory tree depth-first. Files go through deleteFile and subdirectories
	 * recurse. The first failure stops the walk and leaves the directory itself in place. A
	 * missing path or a non-directory gives false.
	 */
	private final boolean deleteRecursive(String path) {
		String separator = File.separator;
		Intrinsics.checkNotNullExpressionValue(separator, "separator");
		if (!StringsKt.endsWith(path, separator, false)) {
			path = Intrinsics.stringPlus(path, separator);
		}
		File file = new File(path);
		if (file.exists() && file.isDirectory()) {
			boolean success = true;
			File[] files = file.listFiles();
			if (files != null) {
				for (File file2 : files) {
					boolean isFile = file2.isFile();
					String name = file2.getAbsolutePath();
					Intrinsics.checkNotNullExpressionValue(name, "file.absolutePath");
					if (isFile) {
						success = deleteFile(name);
					} else {
						success = deleteRecursive(name);
					}
					if (!success) {
						break;
					}
				}
			}
			if (success) {
				return file.delete();
			}
			return false;
		}
		return false;
	}

	/**
	 * Reports true whenever a regular file was found, whatever delete returns. A directory or a
	 * missing path gives false.
	 */
	private final boolean deleteFile(String path) {
		File file = new File(path);
		if (file.isFile() && file.exists()) {
			file.delete();
			return true;
		}
		return false;
	}

	/**
	 * Sends regular files straight to delete and directories to deleteRecursive. A missing path
	 * gives false.
	 */
	private final boolean deletePath(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return false;
		}
		if (file.isFile()) {
			return file.delete();
		} else {
			return deleteRecursive(path);
		}
	}

	/**
	 * Deletes in post-order, children first, so each directory is already empty when its own
	 * delete runs. Delete results are ignored.
	 */
	private final void deleteTree(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File child : files) {
					Intrinsics.checkNotNullExpressionValue(child, "child");
					instance.deleteTree(child);
				}
			}
		}
		file.delete();
	}

	/**
	 * Empties the external cache directory but keeps the directory itself. Nothing is deleted when
	 * getExternalCacheDir returns null because external storage is unavailable.
	 */
	private static final void clearCache(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		File externalCacheDir = context.getExternalCacheDir();
		if (externalCacheDir != null) {
			File[] files = externalCacheDir.listFiles();
			if (files != null) {
				for (File file : files) {
					String absolutePath = file.getAbsolutePath();
					Intrinsics.checkNotNullExpressionValue(absolutePath, "file.absolutePath");
					instance.deletePath(absolutePath);
				}
			}
		}
		Log.e("dsad", "deleteTempFolder end");
	}

	/**
	 * Copies in 1 KB chunks and overwrites an existing target. A missing source is a silent no-op.
	 */
	public final void copyFile(String oldPath, String newPath) throws IOException {
		Intrinsics.checkNotNullParameter(oldPath, "oldPath");
		Intrinsics.checkNotNullParameter(newPath, "newPath");
		File oldFile = new File(oldPath);
		if (oldFile.exists()) {
			FileInputStream inStream = new FileInputStream(oldPath);
			FileOutputStream fs = new FileOutputStream(newPath);
			byte[] buffer = new byte[1024];
			int byteRead;
			while ((byteRead = inStream.read(buffer)) != -1) {
				fs.write(buffer, 0, byteRead);
			}
			inStream.close();
			fs.close();
		}
	}

	/**
	 * save down load file to device public directory
	 */
	public final Uri saveToDownloads(
		Context context,
		File downloadedFile
	) {
		try {
			Intrinsics.checkNotNullParameter(context, "context");
			Intrinsics.checkNotNullParameter(downloadedFile, "downloadedFile");
			Uri downloadedFileUri;
			ContentResolver resolver = context.getContentResolver();
			// From API 29 the file is registered in MediaStore Downloads, and the returned content
			// URI receives the bytes. Below that, a FileProvider URI under the app's
			// ".fileProvider" authority points at the same name in the public Downloads directory.
			if (Build.VERSION.SDK_INT >= 29) {
				ContentValues contentValues = new ContentValues();
				contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, downloadedFile.getName());
				String absolutePath = downloadedFile.getAbsolutePath();
				Intrinsics.checkNotNullExpressionValue(absolutePath, "downloadedFile.absolutePath");
				contentValues.put(
					MediaStore.Images.Media.MIME_TYPE,
					MimeTypes.Companion.getMimeType(absolutePath)
				);
				contentValues.put(MediaStore.MediaColumns.SIZE, Long.valueOf(downloadedFile.length()));
				downloadedFileUri = resolver.insert(
					MediaStore.Downloads.EXTERNAL_CONTENT_URI,
					contentValues
				);
			} else {
				File directory =
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				downloadedFileUri = FileProvider.getUriForFile(
					context,
					context.getPackageName() + ".fileProvider",
					new File(directory, downloadedFile.getName())
				);
			}
			if (downloadedFileUri != null) {
				OutputStream outputStream = resolver.openOutputStream(downloadedFileUri);
				try {
					byte[] data = new byte[1024];
					BufferedInputStream input = new BufferedInputStream(
						new FileInputStream(downloadedFile.getAbsoluteFile())
					);
					int count;
					// The input is drained even when the resolver returned no stream; chunks are
					// written only when a stream exists.
					while ((count = input.read(data, 0, 1024)) != -1) {
						if (outputStream != null) {
							outputStream.write(data, 0, count);
						}
					}
					if (outputStream != null) {
						outputStream.flush();
					}
					input.close();
				} catch (Throwable e) {
					try {
						throw e;
					} finally {
						CloseableKt.closeFinally(outputStream, e);
					}
				}
				CloseableKt.closeFinally(outputStream, null);
			}
			return downloadedFileUri;
		} catch (Throwable thrown) {
			// sneakyThrow lets checked exceptions such as IOException escape, although this method
			// declares none.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * save screenshot to  public
	 */
	public final Uri saveScreenshot(
		Context context,
		File pic
	) throws IOException {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(pic, "pic");
		ContentResolver resolver = context.getContentResolver();

		// Produces "Pictures/Screenshots", which becomes the MediaStore RELATIVE_PATH on API 29
		// and later.
		String mediaRelativePath =
			Environment.DIRECTORY_PICTURES + File.separator + "Screenshots";
		Uri screenshotUri;
		if (Build.VERSION.SDK_INT >= 29) {
			ContentValues contentValues = new ContentValues();
			contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, pic.getName());
			String absolutePath = pic.getAbsolutePath();
			Intrinsics.checkNotNullExpressionValue(absolutePath, "pic.absolutePath");
			contentValues.put(MediaStore.Images.Media.MIME_TYPE, MimeTypes.Companion.getMimeType(absolutePath));
			contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, mediaRelativePath);
			screenshotUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
		} else {
			File directory =
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			String authority = context.getPackageName() + ".fileProvider";
			File myDir = new File(directory, "Screenshots" + File.separator);
			// mkdir creates only the Screenshots level; it does not create missing parent
			// directories.
			if (!myDir.exists())
				myDir.mkdir();

			screenshotUri = FileProvider.getUriForFile(
				context,
				authority,
				new File(directory, "Screenshots" + File.separator + pic.getName())
			);
		}
		if (screenshotUri != null) {
			OutputStream outputStream = resolver.openOutputStream(screenshotUri);
			try {
				byte[] data = new byte[1024];
				BufferedInputStream input = new BufferedInputStream(
					new FileInputStream(pic.getAbsoluteFile())
				);
				int count;
				while ((count = input.read(data, 0, 1024)) != -1) {
					if (outputStream != null) {
						outputStream.write(data, 0, count);
					}
				}
				if (outputStream != null) {
					outputStream.flush();
				}
				input.close();
			} catch (Throwable e) {
				try {
					throw e;
				} finally {
					CloseableKt.closeFinally(outputStream, e);
				}
			}
			CloseableKt.closeFinally(outputStream, null);
		}
		return screenshotUri;
	}

	/**
	 * Overwrites the target file. The input stream is read to its end but not closed here, so the
	 * caller still owns it.
	 */
	public final void writeStreamToFile(InputStream from, String to) throws IOException {
		Intrinsics.checkNotNullParameter(from, "from");
		Intrinsics.checkNotNullParameter(to, "to");
		FileOutputStream fos = new FileOutputStream(to);
		byte[] buffer = new byte[1024];
		int len;
		while ((len = from.read(buffer)) != -1) {
			fos.write(buffer, 0, len);
		}
		fos.close();
	}

	/**
	 * Hashes the stream to its end in 8 KB reads and returns 40 lowercase hex characters. When
	 * addExtraW is true, "w" is appended, giving 41 characters. The stream is not closed.
	 */
	public final String sha1Of(
		InputStream file,
		boolean addExtraW
	) throws IOException, NoSuchAlgorithmException {
		Intrinsics.checkNotNullParameter(file, "file");
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		Intrinsics.checkNotNullExpressionValue(digest, "getInstance(\"SHA-1\")");
		byte[] buffer = new byte[8192];
		int bytesRead = 0;

		// bytesRead starts at 0 so the loop is entered. A zero-length read adds nothing, and -1
		// ends the loop.
		while (bytesRead != -1) {
			bytesRead = file.read(buffer);
			if (bytesRead > 0)
				digest.update(buffer, 0, bytesRead);
		}

		String result;
		if (addExtraW) {
			byte[] hash = digest.digest();
			Intrinsics.checkNotNullExpressionValue(hash, "digest.digest()");
			result = Intrinsics.stringPlus(toHex(hash), "w");
		} else {
			byte[] hash = digest.digest();
			Intrinsics.checkNotNullExpressionValue(hash, "digest.digest()");
			result = toHex(hash);
		}
		return result;
	}

	public final void clearCacheAsync(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		// Runs on a new, unpooled thread so deletion stays off the caller's thread. There is no
		// completion signal.
		new Thread(() -> clearCache(context)).start();
	}

	public final void ensureDirectory(String path) {
		Intrinsics.checkNotNullParameter(path, "path");
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
	}

	public final String generateUniqueName() {
		// Math.random()*1000 truncated gives 0 to 999; for example, 0.4567 becomes 456, giving a
		// name like "<millis>_456".
		String randomName = String.valueOf((int) (Math.random() * 1000));
		return System.currentTimeMillis() + "_" + randomName;
	}

	/**
	 * Returns null when there is no external cache directory.
	 */
	public final File createTempDirectory(Context context) {
		Intrinsics.checkNotNullParameter(context, "context");
		File cacheDir = context.getExternalCacheDir();
		if (cacheDir == null) {
			return null;
		}
		String newDirName;
		// Draws a fresh timestamp and random suffix until the path does not exist yet. The path
		// ends with a separator before it is created.
		do {
			String randomName = String.valueOf((int) (Math.random() * 1000));
			newDirName =
				cacheDir.getAbsolutePath() + "/" + System.currentTimeMillis() + "_" + randomName + File.separator;
		} while (new File(newDirName).exists());

		instance.ensureDirectory(newDirName);
		return new File(newDirName);
	}

	/**
	 * Returns the first free name among preferName.suffix, preferName(1).suffix,
	 * preferName(2).suffix, and so on. Example: with a.txt and a(1).txt present, it tries a.txt,
	 * then a(1).txt, and returns a(2).txt. The folder is listed again on each pass. A folder that
	 * is missing or cannot be listed gives the preferred name.
	 */
	public final String uniqueFileName(String destFolder, String preferName, String suffix) {
		Intrinsics.checkNotNullParameter(destFolder, "destFolder");
		Intrinsics.checkNotNullParameter(preferName, "preferName");
		Intrinsics.checkNotNullParameter(suffix, "suffix");
		String eventualName = preferName + "." + suffix;
		int count = 1;
		boolean duplicated;

		do {
			duplicated = false;
			String[] existingNames = new File(destFolder).list();
			if (existingNames != null) {
				for (String existing : existingNames) {
					if (Intrinsics.areEqual(existing, eventualName)) {
						duplicated = true;
						break;
					}
				}
			}
			if (duplicated) {
				eventualName = preferName + "(" + count + ")." + suffix;
				count++;
			}
		} while (duplicated);
		return eventualName;
	}

	/**
	 * For content URIs it reads DISPLAY_NAME from the first row. Otherwise, or when that is null,
	 * it falls back to the text after the last '/' of the URI path. It returns null when neither
	 * applies, for example a path with no slash.
	 */
	public final String queryDisplayName(Context context, Uri uri) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(uri, "uri");
		String displayName = null;
		if (Intrinsics.areEqual(uri.getScheme(), "content")) {
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			try {
				displayName = cursor != null && cursor.moveToFirst()
					? cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
					: null;
			} catch (Throwable e) {
				try {
					throw e;
				} finally {
					CloseableKt.closeFinally(cursor, e);
				}
			}
			CloseableKt.closeFinally(cursor, null);
		}

		if (displayName == null) {
			String path = uri.getPath();
			if (path != null) {
				int cut = StringsKt.lastIndexOf(path, '/', StringsKt.getLastIndex(path), false);
				if (cut != -1) {
					displayName = path.substring(cut + 1);
					Intrinsics.checkNotNullExpressionValue(displayName, "(this as java.lang.String).substring(startIndex)");
				}
			}
		}

		return displayName;
	}

	/**
	 * Returns the text after the last dot, or "" when there is no dot. For example, "a.tar.gz"
	 * gives "gz", "archive." gives "", and "README" gives "".
	 */
	public final String fileExtension(String fileName) {
		Intrinsics.checkNotNullParameter(fileName, "fileName");
		int lastIndexOfDot = StringsKt.lastIndexOf(fileName, ".", StringsKt.getLastIndex(fileName), false);
		if (lastIndexOfDot != -1) {
			String extension = fileName.substring(lastIndexOfDot + 1);
			Intrinsics.checkNotNullExpressionValue(extension, "(this as java.lang.String).substring(startIndex)");
			return extension;
		} else {
			return "";
		}
	}

	/**
	 * Cuts the name at its last dot: "photo.jpg" gives "photo", and ".nomedia" gives "". A name
	 * with no dot is returned whole.
	 */
	public final String getBaseName(File file) {
		Intrinsics.checkNotNullParameter(file, "file");
		String name = file.getName();
		Intrinsics.checkNotNullExpressionValue(name, "name");
		int lastIndexOfDot = StringsKt.lastIndexOf(name, ".", StringsKt.getLastIndex(name), false);
		if (lastIndexOfDot != -1) {
			Intrinsics.checkNotNullExpressionValue(name, "name");
			name = name.substring(0, lastIndexOfDot);
			Intrinsics.checkNotNullExpressionValue(name, "(this as java.lang.Strin\u2026ing(startIndex, endIndex)");
		}
		Intrinsics.checkNotNullExpressionValue(name, "name");
		return name;
	}

	public final String getFileExtension(File file) {
		Intrinsics.checkNotNullParameter(file, "file");
		String name = file.getName();
		Intrinsics.checkNotNullExpressionValue(name, "name");
		return fileExtension(name);
	}

	/**
	 * Returns only the extension of the URI's display name, so "clip.mp4" gives "mp4". When no
	 * name can be found, it returns "".
	 */
	public final String getFileName(Context context, Uri uri) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(uri, "uri");
		String displayName = queryDisplayName(context, uri);
		if (displayName == null) {
			return "";
		}
		Log.e("ds", "getFileName, " + displayName);
		return instance.fileExtension(displayName);
	}

	/**
	 * Checks whether the permission is listed as requested in this app's own package info, not
	 * whether it is granted. Any lookup failure is printed and gives false.
	 */
	public final boolean hasPermission(Context context, String permission) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(permission, "permission");
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
				context.getPackageName(),
				PackageManager.GET_PERMISSIONS
			);
			Intrinsics.checkNotNullExpressionValue(pi, "context.packageManager.g\u2026PERMISSIONS\n            )");
			String[] requestedPermissions = pi.requestedPermissions;
			if (requestedPermissions != null) {
				for (String requested : requestedPermissions) {
					if (Intrinsics.areEqual(requested, permission)) {
						return true;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Deletes each file LayoutStore finds for the layout's sha1, then removes, recursively, the
	 * directory named by the layout path with that sha1 appended.
	 */
	public final void deleteLayoutFiles(Context context, ResourceFile layout) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(layout, "layout");
		for (File file : LayoutStore.INSTANCE.findLayoutFiles(context, layout.getSha1())) {
			file.delete();
		}
		String outDir = Intrinsics.stringPlus(LayoutStore.INSTANCE.getLayoutPath(context), layout.getSha1());
		deleteTree(new File(outDir));
	}

	/**
	 * convert byte array to hex string
	 */
	public final String toHex(byte[] bytes) throws IOException {
		Intrinsics.checkNotNullParameter(bytes, "<this>");
		// Joins the per-byte strings with no separator, prefix or postfix and no limit (-1), so
		// each byte adds exactly two characters. For example, bytes 0x0f and 0xa0 give "0fa0".
		return ArraysKt.joinToString(bytes, "", "", "", -1, "...", HexFormatter.instance);
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable propagates unchanged. The
		// RuntimeException return type only lets callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}
}
