package live.game;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.channels.FileChannel;

public class FileUtils2 {

    /**
     * 获取文件夹大小
     */
    public static long getFolderSize(File file) {
        // Adds file lengths recursively and does not count directory entries themselves. Any
        // exception is printed and swallowed, and the total reached so far is returned. A path
        // that cannot be listed gives 0.
        long size = 0;
        try {
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                // 如果下面还有文件
                if (fileList[i].isDirectory()) {
                    size = size + getFolderSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 删除文件夹内容并且删除该文件夹
     */
    public static void deleteRecursively(File file, boolean deleteFolder) {
        // Children are always deleted, even when deleteFolder is false. In that case only the top
        // directory itself is kept.
        try {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteRecursively(files[i], true);
                }
            }
            if (deleteFolder) {
                if (!file.isDirectory()) {
                    file.delete();
                } else {
                    // A directory is removed only once it is empty, so one child that cannot be
                    // deleted keeps all its parents.
                    if (file.listFiles().length == 0) {
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据文件大小返回文件大小描述
     */
    public static String formatSize(double size) {
        // Divides by 1024 at each step. When the value drops below 1, it shows the previous unit
        // rounded half up to one decimal. Example: 1536 gives "1.5 K".
        if (size == 0) {
            return "0 B";
        }
        size /= 1024;
        if (size < 1) {
            // Going through Double.toString makes BigDecimal use the short decimal form of the
            // double rather than its full binary expansion.
            BigDecimal bs = new BigDecimal(Double.toString(size * 1024));
            return bs.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + " B";
        }

        size /= 1024;
        if (size < 1) {
            BigDecimal bs = new BigDecimal(Double.toString(size * 1024));
            return bs.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + " K";
        }

        size /= 1024;
        if (size < 1) {
            BigDecimal bs = new BigDecimal(Double.toString(size * 1024));
            return bs.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + " M";
        }
        size /= 1024;
        if (size < 1) {
            BigDecimal bs = new BigDecimal(Double.toString(size * 1024));
            return bs.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + " G";
        }
        BigDecimal bs = new BigDecimal(size);
        return bs.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + " T";
    }

    /**
     * 根据速度返回速度描述
     */
    public static String formatSpeed(double size) {
        // Uses the same scale as formatSize, but with no zero shortcut, so 0 gives "0.0 B/s".
        size /= 1024;
        if (size < 1) {
            BigDecimal bs = new BigDecimal(Double.toString(size * 1024));
            return bs.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + " B/s";
        }

        size /= 1024;
        if (size < 1) {
            BigDecimal bs = new BigDecimal(Double.toString(size * 1024));
            return bs.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + " K/s";
        }

        size /= 1024;
        if (size < 1) {
            BigDecimal bs = new BigDecimal(Double.toString(size * 1024));
            return bs.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + " M/s";
        }
        size /= 1024;
        if (size < 1) {
            BigDecimal bs = new BigDecimal(Double.toString(size * 1024));
            return bs.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + " G/s";
        }
        BigDecimal bs = new BigDecimal(size);
        return bs.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString() + " T/s";
    }


    /**
     * The destination is truncated on open. Bytes are requested from position 0 up to the source
     * size in one call. Both channels are closed in finally.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(sourceFile).getChannel();
            outChannel = new FileOutputStream(destFile).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }
}
