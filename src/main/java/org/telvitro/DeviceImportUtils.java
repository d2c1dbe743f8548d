/*
 * Copies the content behind a content Uri into a file at the given path, streaming 4 KB chunks
 * through a Sentry-instrumented file stream, and returns true on success or false after printing
 * any IOException.
 */
package org.telvitro;

import android.app.Activity;
import android.net.Uri;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DeviceImportUtils {
    public static boolean copyFileFromUri(Activity activity, Uri sourceUri, String destinationPath) {
        File destinationFile = new File(destinationPath);

        try (InputStream inputStream = activity.getContentResolver().openInputStream(sourceUri);
             OutputStream outputStream = SentryFileOutputStream.Factory.create(new FileOutputStream(destinationFile), destinationFile)) {

            byte[] buffer = new byte[4 * 1024]; // 4KB buffer
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }

            outputStream.flush();
            // The copy is registered for deletion when the VM exits normally, so it lasts only for
            // the current run.
            destinationFile.deleteOnExit();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
