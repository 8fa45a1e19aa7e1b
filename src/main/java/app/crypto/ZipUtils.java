/*
 * Extracts a zip stream into a directory and packs a directory's contents into a zip file, through
 * one shared helper instance. unzip reads entries in order, resolves each name under the output
 * root, rejects any name that would land outside it, and copies the current entry's bytes. zip
 * lists the source directory's children and passes each to addToZip, which recurses into
 * subdirectories and names entries by their path relative to the source directory.
 */
package app.crypto;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {
	public static final ZipHelper companion = new ZipHelper(null);

	public static final class ZipHelper {
		private ZipHelper() {
		}

		public ZipHelper(DefaultConstructorMarker marker) {
			this();
		}

		/**
		 * An existing directory is left as is. Otherwise mkdirs creates it with any missing
		 * parents and throws a RuntimeException on failure.
		 */
		private final void ensureDirectory(File file) {
			if (file.exists()) {
				return;
			}
			if (!file.mkdirs()) {
				throw new RuntimeException(Intrinsics.stringPlus("Can not create dir ", file));
			}
		}

		/**
		 * Canonicalises both the root and the joined target, and accepts the target only if it
		 * equals the root or starts with root plus separator. Example: with root /out, entry ../x
		 * resolves to /x, lacks the "/out/" prefix, and throws IOException. The added separator
		 * also stops /outside from passing as a path under /out.
		 */
		private final File resolveEntry(String outPathString, String entryName) throws IOException {
			File target = new File(outPathString + File.separator + entryName);
			String basePath = new File(outPathString + File.separator).getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
				throw new IOException(Intrinsics.stringPlus("Entry is outside of the target dir: ", entryName));
			}
			return target;
		}

		public final void unzip(InputStream zipInputStream, String outPathString) throws IOException {
			Intrinsics.checkNotNullParameter(zipInputStream, "zipInputStream");
			Intrinsics.checkNotNullParameter(outPathString, "outPathString");
			ZipInputStream zis = new ZipInputStream(zipInputStream);
			try {
			ZipEntry zipEntry;
			while ((zipEntry = zis.getNextEntry()) != null) {
				String entryName = zipEntry.getName();
				Intrinsics.checkNotNullExpressionValue(entryName, "zipEntry.name");

				if (zipEntry.isDirectory()) {
					// Directory entry names end with a slash, which is dropped before resolving,
					// so "a/b/" becomes "a/b".
					String dirName = entryName.substring(0, entryName.length() - 1);
					Intrinsics.checkNotNullExpressionValue(dirName, "(this as java.lang.Strin\u2026ing(startIndex, endIndex)");
					resolveEntry(outPathString, dirName).mkdirs();
				} else {
					File newFile = resolveEntry(outPathString, entryName);
					File parentFile = newFile.getParentFile();
					Intrinsics.checkNotNull(parentFile);
					if (!parentFile.exists()) {
						File parent = newFile.getParentFile();
						Intrinsics.checkNotNull(parent);
						ensureDirectory(parent);
					}

					// createNewFile leaves an existing file alone, and the FileOutputStream then
					// truncates it, so a repeated entry name keeps the last copy.
					newFile.createNewFile();
					FileOutputStream fos = new FileOutputStream(newFile);
					try {

					byte[] buffer = new byte[1024];
					int len;
					// zis.read returns -1 at the end of the current entry rather than the whole
					// archive, so this loop copies exactly one entry.
					while ((len = zis.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
						fos.flush();
					}

					} finally {
						fos.close();
					}
				}
			}
			} finally {
				zis.close();
			}
		}

		public final void zip(String srcFileString, String zipFileString) throws IOException {
			Intrinsics.checkNotNullParameter(srcFileString, "srcFileString");
			Intrinsics.checkNotNullParameter(zipFileString, "zipFileString");
			ZipOutputStream outZip = new ZipOutputStream(new FileOutputStream(zipFileString));
			try {
			// 创建文件
			File file = new File(srcFileString);
			// 压缩
			String[] fileList = file.list();
			if (fileList != null) {
				// An empty source directory still gets one entry, its own name with a trailing
				// separator, so the archive is not empty.
				if (fileList.length == 0) {
					ZipEntry entry = new ZipEntry(Intrinsics.stringPlus(file.getName(), File.separator));
					outZip.putNextEntry(entry);
					outZip.closeEntry();
				}

				for (String name : fileList) {
					// Entry names are relative to srcFileString, so the source folder's own name
					// does not prefix them when it has children.
					String baseDir = Intrinsics.stringPlus(srcFileString, File.separator);
					Intrinsics.checkNotNullExpressionValue(name, "aFileList");
					ZipUtils.companion.addToZip(baseDir, name, outZip);
				}
			}
			// finish writes the archive's central directory before the stream is closed.
			outZip.finish();
			} finally {
				outZip.close();
			}
		}

		private final void addToZip(String baseDir, String fileName, ZipOutputStream outZip) throws IOException {
			if (outZip == null) {
				return;
			}
			File file = new File(Intrinsics.stringPlus(baseDir, fileName));
			if (file.isFile()) {
				ZipEntry entry = new ZipEntry(fileName);
				FileInputStream inFile = new FileInputStream(file);
				try {
				outZip.putNextEntry(entry);
				int len;
				byte[] buffer = new byte[4096];
				while ((len = inFile.read(buffer)) != -1) {
					outZip.write(buffer, 0, len);
				}
				outZip.closeEntry();
				} finally {
					inFile.close();
				}
			} else {
				String[] children = file.list();
				if (children != null) {
					// 空目录
					if (children.length == 0) {
						// An empty subdirectory is stored as its relative name plus a separator so
						// it is kept in the archive.
						ZipEntry entry = new ZipEntry(Intrinsics.stringPlus(fileName, File.separator));
						outZip.putNextEntry(entry);
						outZip.closeEntry();
					}

					for (String child : children) {
						// Extends the relative name one level per recursion, giving entries like
						// "sub/child".
						ZipUtils.companion.addToZip(baseDir, fileName + File.separator + child, outZip);
					}
				}
			}
		}
	}
}
