/*
 * Static helpers for the cleaner. They format human-readable sizes, join paths, read network state
 * and the package signature bytes, parse a certificate key, and walk a file tree recursively to
 * size or delete it. No method keeps state between calls.
 */
package cn.garrerex.sdclean;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;

public class CleanUtils {
    /**
     * Divides by 1024 until the value is at most 1024 or the unit reaches GB. For example,
     * 1,572,864 bytes becomes 1536 and then 1.5, giving "1.50MB". Exactly 1024 bytes stays
     * "1024.00B" because the loop needs a value above 1024. Zero and negative input give "0" with
     * no unit.
     */
    public static String formatSize(long bytes) {
        int index = 0;
        String[] units = new String[]{"B", "KB", "MB", "GB"};
        DecimalFormat d = new DecimalFormat("#.00");
        if (bytes <= 0) {
            return "0";
        }
        if (bytes < 1024) {
            return d.format((double) bytes) + units[0];
        }
        double r = (double) bytes;
        int i = 1;
        while (i < units.length && r > 1024.0d) {
            r /= 1024.0d;
            index++;
            i++;
        }
        return d.format(r) + units[index];
    }

    /**
     * Ensures a single slash at the join, so ("/sdcard", "/data") and ("/sdcard/", "data") both
     * give "/sdcard/data". Only one leading slash is dropped from path, and both arguments must be
     * non-null.
     */
    public static String joinPath(String base, String path) {
        String fileName = base;
        if (!fileName.endsWith("/")) {
            fileName = fileName + "/";
        }
        if (path.startsWith("/")) {
            return fileName + path.substring(1, path.length());
        }
        return fileName + path;
    }

    public static PublicKey parsePublicKey(byte[] bytes) throws CertificateException {
        // The bytes must hold one encoded X.509 certificate. Bad input surfaces as
        // CertificateException.
        return ((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes))).getPublicKey();
    }

    public static boolean isWifiConnected(Context context) {
        // No active network gives false.
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Mobile data or any other connection type also gives false.
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static byte[] getSignature(Context context) {
        try {
            // Reads the first signing certificate of the package named here. Any failure,
            // including that package not being installed, returns null.
            return context.getPackageManager().getPackageInfo("cn.garrerex.sdclean", PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Unlike isWifiConnected, any connection type counts here.
        if (activeNetInfo != null && activeNetInfo.isAvailable()) {
            return true;
        }
        return false;
    }

    /**
     * Bytes of a file, or of every file under a folder. A folder that can't be listed counts 0.
     */
    public static long fileSize(File file) {
        long size = 0;
        File[] children = file.listFiles();
        // listFiles returns null both for a plain file and for a folder that can't be listed, and
        // the isFile check tells the two apart.
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        for (File child : children) {
            size += fileSize(child);
        }
        return size;
    }

    /**
     * Deletes a file or a whole folder and returns the bytes freed.
     */
    public static long deleteFile(File file) {
        long freed = 0;
        File[] children = file.listFiles();
        // Children are removed first because File.delete fails on a folder that isn't empty.
        if (children != null) {
            for (File child : children) {
                freed += deleteFile(child);
            }
        }
        // The length is read before deleting and counted only if delete succeeds, while folders
        // add 0 for themselves. For example, a folder holding files of 10 and 20 bytes, where only
        // the first can be deleted, returns 10.
        long length = file.isFile() ? file.length() : 0;
        if (file.delete()) {
            freed += length;
        }
        return freed;
    }
}
