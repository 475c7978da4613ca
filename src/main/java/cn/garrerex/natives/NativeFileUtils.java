/*
 * Exposes a native directory listing from the SDNative library, which is loaded when the class
 * initializes. listFilesIn calls it with no patterns.
 */
package cn.garrerex.natives;

public class NativeFileUtils {
    public static native String[] listFiles(String path, int type, int flag, String[] patterns);

    public static String[] listFilesIn(String path, int type, int flag) {
        return listFiles(path, type, flag, null);
    }

    static {
        System.loadLibrary("SDNative");
    }
}
