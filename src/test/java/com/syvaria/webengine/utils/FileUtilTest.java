/*
 * Checks that FileUtil.copy, with overlay off, leaves an existing destination file as it was and
 * returns false.
 */
package com.syvaria.webengine.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // Without overlay, a file already at the destination is kept.
    @Test
    public void aCopyWithoutOverlayKeepsTheFileAtTheDestination() throws Exception {
        File src = folder.newFile("new.txt");
        File dst = folder.newFile("old.txt");
        Files.write(src.toPath(), new byte[] {2});
        Files.write(dst.toPath(), new byte[] {1});

        // The third argument is the overlay flag.
        assertFalse(FileUtil.copy(src.getPath(), dst.getPath(), false));

        // The destination still holds its old byte 1, not the source's 2.
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(dst.toPath()));
    }
}
