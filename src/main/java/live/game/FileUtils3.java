/*
 * File helpers for recursive directory size and deletion, human-readable size and speed strings,
 * and channel-based file copying. The two recursive methods walk subdirectories depth first and
 * print and swallow exceptions, so a failure inside one subtree drops that subtree without
 * stopping its siblings. Both formatters divide by 1024 per unit step and round half-up to one
 * decimal.
 */
package live.game;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.channels.FileChannel;

/**
 * 文件操作类
 */
public class FileUtils3 {
	
	/**
	 * 获取文件夹大小
	 * @param dir 目录
	 * @return long 单位为字节
	 */
	public static long getDirSize(File dir) {
		// A null listing, from a plain file or an unreadable directory, throws inside the try and
		// is caught, so that directory counts as zero bytes.
		long size = 0;
		try {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					size = size + getDirSize(files[i]);
				} else {// 如果是文件则直接累加其大小
					size = size + files[i].length();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}
	
	/** 
     * 删除目录下的文件和子目录
     * @param file 目录或文件
     * @param flag 是否删除自身
     */  
	public static void deleteFiles(File file,boolean flag) {  
    	try {  
    		// Children are always deleted with flag true, so only the top-level entry can be kept.
    		if (file.isDirectory()) {//如果是目录，就遍历其子目录  
    			File[] files = file.listFiles(); 
    			for (int i = 0; i < files.length; i++) {                       
    				deleteFiles(files[i],true);  
    			}  
    		} 
    		if (flag) {
    			if (!file.isDirectory()) {          //如果是文件，直接删除  
    				file.delete();  
    			} else {           //如果是目录，只有为空时才删除  
    				// A directory is removed only if every child was deleted; if any child
    				// remains, the directory stays.
    				if (file.listFiles().length == 0) {  
    					file.delete();   
    				}  
    			}  
			}
          
    	} catch (Exception e) {  
    		e.printStackTrace();  
    	}  
    }  

	public static String formatFileSize(double size) {
		// Zero returns an empty string, whereas formatSpeed formats zero as "0.0 B/s".
		if (size == 0) {
			return "";
		}

		// Each step divides by 1024 and stops at the first unit whose quotient is below 1. For
		// example, 1536 bytes gives 1.5 at the K step, printed "1.5 K", and 500 gives "500.0 B".
		// Negative sizes always stop at bytes.
		double cur = size / 1024;
		if (cur < 1) {
			// Going through Double.toString keeps the double's printed decimal digits, so rounding
			// works on those digits rather than on the exact binary value.
			BigDecimal b = new BigDecimal(Double.toString(size));
			return b.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString()+" B";
		}
		size = cur;
		cur = cur / 1024;
		if (cur < 1) {
			BigDecimal b = new BigDecimal(Double.toString(size));
			return b.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString()+" K";
		}
		size = cur;
		cur = cur / 1024;
		if (cur < 1) {
			BigDecimal b = new BigDecimal(Double.toString(size));
			return b.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString()+" M";
		}
		size = cur;
		cur = cur / 1024;
		if (cur < 1) {
			BigDecimal b = new BigDecimal(Double.toString(size));
			return b.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString()+" G";
		}
		BigDecimal b = new BigDecimal(cur);
		return b.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString()+" T";
	}
	
	public static String formatSpeed(double size) {
		double cur = size / 1024;
		if (cur < 1) {
			BigDecimal b = new BigDecimal(Double.toString(size));
			return b.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString()+" B/s";
		}
		size = cur;
		cur = cur / 1024;
		if (cur < 1) {
			BigDecimal b = new BigDecimal(Double.toString(size));
			return b.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString()+" K/s";
		}
		size = cur;
		cur = cur / 1024;
		if (cur < 1) {
			BigDecimal b = new BigDecimal(Double.toString(size));
			return b.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString()+" M/s";
		}
		size = cur;
		cur = cur / 1024;
		if (cur < 1) {
			BigDecimal b = new BigDecimal(Double.toString(size));
			return b.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString()+" G/s";
		}
		BigDecimal b = new BigDecimal(cur);
		return b.setScale(1, BigDecimal.ROUND_HALF_UP).toPlainString()+" T/s";
	}
	
	public static void copyFile(File src, File dest) throws IOException{
		FileChannel srcChannel = null;
		FileChannel dstChannel = null;
		try {
			srcChannel = new FileInputStream(src).getChannel();
			// FileOutputStream creates or truncates dest, so an existing file is overwritten from
			// offset 0.
			dstChannel = new FileOutputStream(dest).getChannel();
			dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
		} finally {
			if (srcChannel != null) srcChannel.close();
			if (dstChannel != null) dstChannel.close();
		}
	}
}
