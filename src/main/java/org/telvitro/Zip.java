/*
 * Extracts .tar.gz and .zip archives into a directory, checking each entry with ensureInsideDir
 * before anything is written so that no entry lands outside the target. unGZip reports every
 * failure on standard output and returns normally, while unzip rethrows its failure to the caller.
 */
package org.telvitro;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class Zip {
	private static void ensureInsideDir(String outputDir, String entryName) throws IOException {
		// Comparison uses canonical paths so ".." parts and links are resolved: with outputDir
		// /data/out, entry a/b.txt gives /data/out/a/b.txt and passes, while ../x.txt gives
		// /data/x.txt, lacks the /data/out/ prefix and throws.
		String base = new File(outputDir, ".").getCanonicalPath();
		String target = new File(outputDir, entryName).getCanonicalPath();
		// The separator is appended so that a sibling such as /data/outside does not pass the
		// prefix test for /data/out.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(prefix)) {
			throw new IOException("Entry is outside of the target dir: " + entryName);
		}
	}

	public static void unGZip(String gzipPath, String outputDir) {
		File inputFile = new File(gzipPath);
		TarArchiveInputStream tarInputStream;
		try {
			tarInputStream = new TarArchiveInputStream(
				new GZIPInputStream(
					new BufferedInputStream(SentryFileInputStream.Factory.create(new FileInputStream(inputFile), inputFile))
				)
			);
		} catch (IOException e) {
			System.out.println("Zip::unGZip - "+e.toString());
			return;
		}

		TarArchiveEntry entry;

		try {
			// A rejected entry throws out of the loop, so extraction stops there and files already
			// written stay on disk.
			while ((entry = tarInputStream.getNextTarEntry()) != null) {
				ensureInsideDir(outputDir, entry.getName());
				File outputFile = new File(outputDir, entry.getName());

				System.out.println("working: "+outputFile.getCanonicalPath());

				if (!outputFile.getParentFile().exists()) {
					outputFile.getParentFile().mkdirs();
				}

				if (entry.isDirectory()) {
					outputFile.mkdirs();
				} else {
					outputFile.createNewFile();

					byte[] byteContent = new byte[1024];
					int len;
					try (BufferedOutputStream outputStream = new BufferedOutputStream(SentryFileOutputStream.Factory.create(new FileOutputStream(outputFile), outputFile))) {
						// The tar stream reads only to the end of the current entry, so this loop
						// copies just that entry's bytes.
						while ((len = tarInputStream.read(byteContent)) != -1) {
							outputStream.write(byteContent, 0, len);
						}
					}
				}
			}
		} catch (IOException e) {
			System.out.println("Zip::unGZip - error while extracting: "+e.toString());
		} finally {
			try {
				tarInputStream.close();
			} catch (IOException e) {
				System.out.println("Zip::unGZip - error while closing: "+e.toString());
			}
		}
		
	}

	public static void unzip(String zipPath, String outputDir) throws IOException,Exception {
		Exception _error = null;
		try (FileInputStream fileInputStream = SentryFileInputStream.Factory.create(new FileInputStream(zipPath), zipPath);
			ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream))) {
			ZipEntry zipEntry;
			byte[] byteContent = new byte[1024];

			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				String entryName = zipEntry.getName();
				ensureInsideDir(outputDir, entryName);
				if (zipEntry.isDirectory()) {
					// handle directory creation
					File directory = new File(outputDir, entryName);
					directory.mkdirs();
				} else {
					// handle file extraction
					new File(outputDir, entryName).getParentFile().mkdirs();
					try (FileOutputStream fileOutputStream = SentryFileOutputStream.Factory.create(new FileOutputStream(outputDir + "/" + entryName), outputDir + "/" + entryName)) {
						int len;
						while ((len = zipInputStream.read(byteContent)) != -1) {
							fileOutputStream.write(byteContent, 0, len);
						}
					}
					zipInputStream.closeEntry();
				}
			}
		} catch (Exception e) {
			// Any failure, including a rejected entry, is printed and rethrown after the streams
			// have closed, so the caller sees the original exception.
			_error = e;
		}

		if (_error != null) {
			_error.printStackTrace();
			throw _error;
		}
	}
}
