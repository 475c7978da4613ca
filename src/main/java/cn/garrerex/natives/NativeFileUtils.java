package cn.garrerex.natives;

public class NativeFileUtils {
    public static native String[] listFiles(String str, int i, int i2, String[] strArr);

    public static String[] listFilesIn(String path, int type, int flag) {
        return listFiles(path, type, flag, null);
    }

    static {
        System.loadLibrary("SDNative");
    }
}
