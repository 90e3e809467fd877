/*
 * Checks Talvador's static file helpers against the Robolectric context: the PGM writer and Dele,
 * trimCache, and writeImage, which writes only while external storage reports mounted.
 */
package com.talvador.Api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.talvador.usb.ScannerHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TalvadorFilesTest {
    @Test
    public void writesAndDeletesItsFiles() throws Exception {
        new Talvador(ScannerHost.context()).FinalizeDevice();
        File files = ScannerHost.context().getFilesDir();
        Talvador.useforit(new byte[] {1, 2, 3, 4, 5, 6}, 3, 2, "eye");
        File pgm = new File(files, "eye.pgm");
        // For a 3x2 image the file is the text header "P5 3 2 255 " followed by the six raw bytes
        // in row order.
        assertArrayEquals(new byte[] {'P', '5', ' ', '3', ' ', '2', ' ', '2', '5', '5', ' ', 1, 2, 3, 4, 5, 6}, Files.readAllBytes(pgm.toPath()));
        Talvador.Dele(files.getPath());
        // Dele given the files directory leaves it in place; only the plain file path below is
        // removed.
        assertTrue(files.isDirectory());
        Talvador.Dele(pgm.getPath());
        assertFalse(pgm.exists());

        File cache = ScannerHost.context().getCacheDir();
        assertTrue(new File(cache, "a/b").mkdirs() && new File(cache, "a/b/c.jp2").createNewFile());
        Talvador.trimCache(ScannerHost.context());
        // trimCache removes the cache directory itself, not only its contents, including the
        // nested a/b folder.
        assertFalse(cache.exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // While unmounted, the call writes nothing under Bio.
        Talvador.writeImage(new byte[] {9}, "eye", ".png");
        File written = new File(Environment.getExternalStorageDirectory(), "Bio/eye.png");
        assertFalse(written.exists());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Talvador.writeImage(new byte[] {9}, "eye", ".png");
        assertArrayEquals(new byte[] {9}, Files.readAllBytes(written.toPath()));
    }
}
