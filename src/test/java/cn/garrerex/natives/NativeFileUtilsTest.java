/*
 * Builds a small temp tree and checks NativeFileUtils' listing by type, depth and regex patterns
 * against it, sorting the results whose order the listing does not fix.
 */
package cn.garrerex.natives;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs in Robolectric's class loader, as the app does: the JVM loads a native library into one
 * class loader only.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeFileUtilsTest {
    /**
     * Sorts in place and returns the same array, so each assertion compares in a fixed order.
     */
    private static String[] sorted(String[] paths) {
        Arrays.sort(paths);
        return paths;
    }

    @Test
    public void listsByTypeDepthAndPattern() throws IOException {
        File root = Files.createTempDirectory("sd").toFile();
        new File(root, "a/b").mkdirs();
        new File(root, "top.apk").createNewFile();
        new File(root, "a/b/deep.apk").createNewFile();
        new File(root, "a/notes.txt").createNewFile();
        String sd = root.getPath();

        // Type 0 at depth 0 gives every regular file at any depth and leaves out folders.
        assertArrayEquals(new String[]{sd + "/a/b/deep.apk", sd + "/a/notes.txt", sd + "/top.apk"},
                sorted(NativeFileUtils.listFiles(sd, 0, 0, null)));
        // Type 2 gives folders only, here both a and a/b.
        assertArrayEquals(new String[]{sd + "/a", sd + "/a/b"}, sorted(NativeFileUtils.listFiles(sd, 2, 0, null)));
        // listFilesIn with depth 1 stops at the top level, so a/b is left out.
        assertArrayEquals(new String[]{sd + "/a"}, NativeFileUtils.listFilesIn(sd, 2, 1));
        // Depth 1 keeps only files directly under the root.
        assertArrayEquals(new String[]{sd + "/top.apk"}, NativeFileUtils.listFiles(sd, 0, 1, null));
        assertArrayEquals(new String[]{sd + "/a/b/deep.apk", sd + "/top.apk"},
                sorted(NativeFileUtils.listFiles(sd, 0, 0, new String[]{"\\.apk$"})));
        // With several patterns, a path matching any one is listed. "^top" hits top.apk, so
        // patterns are tested against the file name rather than the full path.
        assertArrayEquals(new String[]{sd + "/a/notes.txt", sd + "/top.apk"},
                sorted(NativeFileUtils.listFiles(sd, 0, 0, new String[]{"^top", "txt$"})));
        // A missing root yields an empty array, not null or an exception.
        assertEquals(0, NativeFileUtils.listFiles(sd + "/missing", 0, 0, null).length);
    }
}
