/*
 * Builds small zip and tar.gz archives in a temporary folder and checks what Zip.unzip and
 * Zip.unGZip extract from them. Each file's text is its own entry name, so reading a file back
 * shows which entry landed at which path. Other tests use entries that climb out of the target
 * folder with '..' and an archive that does not exist.
 */
package org.telvitro;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

public class ZipTest {
    /**
     * TemporaryFolder gives each test a fresh root and deletes it afterwards, so tests can reuse
     * the same file names.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Names ending in "/" are folders; every other name gets its own name as text. */
    private File zip(String... names) throws IOException {
        // newFile fails if the name already exists, so each test can make only one zip.
        File file = tmp.newFile("in.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/"))
                    out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    private File tarGz(String... names) throws IOException {
        File file = tmp.newFile("in.tar.gz");
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
            for (String name : names) {
                byte[] text = name.getBytes(StandardCharsets.UTF_8);
                // Every name is written as a file entry with its text, including names that climb
                // out with '..'.
                TarArchiveEntry entry = new TarArchiveEntry(name, true);
                // A tar header needs the size before the data is written.
                entry.setSize(text.length);
                out.putArchiveEntry(entry);
                out.write(text);
                out.closeArchiveEntry();
            }
        }
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void unzipExtractsFoldersAndFiles() throws Exception {
        File out = tmp.newFolder("out");
        // no/folder/entry.txt has no folder entries for its parents, so unzip has to create those
        // folders itself.
        Zip.unzip(zip("docs/", "docs/a.txt", "top.txt", "no/folder/entry.txt").getPath(), out.getPath());

        assertEquals("docs/a.txt", read(new File(out, "docs/a.txt")));
        assertEquals("no/folder/entry.txt", read(new File(out, "no/folder/entry.txt")));
        assertEquals("top.txt", read(new File(out, "top.txt")));
    }

    @Test
    public void unzipRefusesEntryOutsideTheFolder() throws Exception {
        File out = tmp.newFolder("out");
        String archive = zip("../x").getPath();

        // unzip throws on an entry that leaves the output folder, and x is not written beside it.
        assertThrows(IOException.class, () -> Zip.unzip(archive, out.getPath()));
        assertFalse(new File(tmp.getRoot(), "x").exists());
    }

    @Test
    public void unGZipExtractsNestedFilesMakingFolders() throws Exception {
        File out = tmp.newFolder("out");
        // These tar archives hold no folder entries at all, so a/b has to be created while
        // extracting.
        Zip.unGZip(tarGz("a/b/c.txt", "top.txt").getPath(), out.getPath());

        assertEquals("a/b/c.txt", read(new File(out, "a/b/c.txt")));
        assertEquals("top.txt", read(new File(out, "top.txt")));
    }

    @Test
    public void unGZipStopsAtEntryOutsideTheFolderAndSkipsMissingArchive() throws Exception {
        File out = tmp.newFolder("out");
        // unGZip does not throw on the '..' entry but stops there, so first.txt is written,
        // evil.txt is not, and last.txt is never reached.
        Zip.unGZip(tarGz("first.txt", "../evil.txt", "last.txt").getPath(), out.getPath());

        assertEquals("first.txt", read(new File(out, "first.txt")));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertFalse(new File(out, "last.txt").exists());

        File none = new File(tmp.getRoot(), "none");
        // A missing archive gives no exception and leaves the output folder uncreated.
        Zip.unGZip(new File(tmp.getRoot(), "missing.tar.gz").getPath(), none.getPath());
        assertFalse(none.exists());
    }
}
