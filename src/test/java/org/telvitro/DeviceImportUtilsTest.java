/*
 * Checks that DeviceImportUtils.copyFileFromUri copies a content URI's bytes to a path, replacing
 * what the file held, and returns false rather than throwing when the URI can't be read.
 */
package org.telvitro;

import android.app.Activity;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceImportUtilsTest {
    @Test
    public void copiesContentUriOverExistingFileOrReturnsFalse() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each byte is i*31 cut down to a byte, which gives a varied pattern over 10000 bytes, so
        // a misplaced block would show.
        byte[] bytes = new byte[10000];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (i * 31);
        Uri uri = Uri.parse("content://org.telvitro.files/picked");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        File destination = new File(activity.getCacheDir(), "copy.bin");
        // The destination starts as 20000 zero bytes, twice the source, so equal contents
        // afterwards show the old file was replaced and not just written over at its start.
        Files.write(destination.toPath(), new byte[20000]);

        assertTrue(DeviceImportUtils.copyFileFromUri(activity, uri, destination.getPath()));
        assertArrayEquals(bytes, Files.readAllBytes(destination.toPath()));

        // A file URI to a file that does not exist can't be opened.
        Uri unreadable = Uri.fromFile(new File(activity.getCacheDir(), "missing"));
        assertFalse(DeviceImportUtils.copyFileFromUri(activity, unreadable, destination.getPath()));
    }
}
