/*
 * Stores ad files under the app cache directory as ad_root/<adTag>/<fileName> and hands them back
 * as file URI strings. writeFile totals the ad_root tree before each write and refuses a write
 * that would push it past the cap. getFileUri rebuilds the same path to find an earlier write, so
 * both methods must keep one layout.
 */
package app.cache;

import android.net.Uri;

import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.ContextHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class AdFileCache {

    /**
     * 209,715,200 bytes, checked against a single payload and against ad_root plus the new file.
     */
    private static final long MAX_CACHE_SIZE = 200 * 1024 * 1024L;// 200M


    /**
     * 在缓存目录的基础上，设置 200M 为其最大缓存容量
     *
     * @param fileName    文件名
     * @param fileContent 文件内容
     */
    public static String writeFile(byte[] fileContent, String adTag, String fileName) throws IOException {

        if (fileContent.length > MAX_CACHE_SIZE) {
            throw new IOException("Exceeded max storage space");
        }

        File cacheDir = ContextHolder.context.getCacheDir();

        File root = new File(cacheDir, "/ad_root");

        long allRootSize = 0;
        if (root.exists()) {
            //对根目录进行统计
            allRootSize = dirSize(root, 0);
        }

        //计算本次下载后的总空间
        long addAllSize = allRootSize + fileContent.length;
        // Example: 150 MiB already stored plus a 60 MiB file gives 210 MiB, so 10 MiB is logged as
        // the shortfall and an empty string is returned instead of an exception.
        if (addAllSize > MAX_CACHE_SIZE) {
            TapADLogger.e("cacheRootDir lack of space:" + (addAllSize - MAX_CACHE_SIZE));
            return "";
        }

        File adDir = new File(root, adTag);

        if (!adDir.exists()) {
            boolean isAdDirSuccess = adDir.mkdirs();
            if (!isAdDirSuccess) {
                return "";
            }
        }

        File file = new File(adDir, fileName);

        if (!adDir.exists()) {
            file.mkdirs();
        }

        // Truncates any file of the same name; the finally block closes it even when the write
        // throws.
        FileOutputStream out = new FileOutputStream(file);

        try {
            out.write(fileContent);
        } finally {
            out.flush();
            out.close();
        }

        return Uri.fromFile(file).toString();
    }


    /**
     * 计算缓存目录的空间
     */
    private static long dirSize(File file, int depth) {

        // The root is depth 0, so files more than three directory levels below it add nothing.
        if (depth > 3) {
            return 0;
        }

        File[] files = file.listFiles();
        long size = 0;

        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    size += f.length();
                } else if (f.isDirectory()) {
                    size += dirSize(f, depth + 1);
                }
            }
        }

        return size;
    }


    public static String getFileUri(String adTag, String fileName) {


        // With ContextHolder.context null this returns an empty string before any path is built.
        if (ContextHolder.context == null) return "";

        File cacheDir = ContextHolder.context.getCacheDir();

        File root = new File(cacheDir, "/ad_root");

        File rootAdTag = new File(root, adTag);

        File adFile = new File(rootAdTag, fileName);

        if (adFile.exists()) {
            return Uri.fromFile(adFile).toString();
        } else {
            return "";
        }
    }

}
