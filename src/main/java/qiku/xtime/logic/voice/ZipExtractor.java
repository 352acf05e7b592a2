/*
 * Unpacks only the .mp3 entries of a zip into a folder named after the zip path without its
 * extension, dropping any directories inside entry names. It returns true only when the whole
 * archive was read with no exception.
 */
package qiku.xtime.logic.voice;

import qiku.xtime.ui.main.TraceLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {

	private static final int BUFFER_SIZE = 2048;

	public static boolean unzip(String zipPath) {
		boolean isSuccess = false;
		// For example, /x/voice/putonghua_nvsheng.zip gives /x/voice/putonghua_nvsheng/. A path
		// with no dot throws here, outside the try block.
		String savepath = zipPath.substring(0, zipPath.lastIndexOf(".")) + "/";
		TraceLog.debug("unZip savepath = " + savepath);
		File file = null;
		FileOutputStream fos = null;

		// 保存解压文件目录
		File saveFile = new File(savepath);

		if (!saveFile.exists()) {
			if (!saveFile.mkdirs()) {
				TraceLog.debug("make dir " + savepath + "fail! ");
			}
		}

		try {

			ZipInputStream zipIs = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipPath)));
			BufferedOutputStream dest = null;

			ZipEntry firstEntry = zipIs.getNextEntry();
			if (firstEntry == null) {
				TraceLog.debug("zip firstEntry is null,unzip fail. need to download again! ");
				return false;
			}

			// only .mp3 entries are extracted, flattened into the save directory
			ZipEntry zipEntry = firstEntry;
			do {

				int count;
				byte[] buf = new byte[BUFFER_SIZE];
				String fileName = zipEntry.getName();
				if (!isMp3(fileName)) {
					// Inside a do-while, continue jumps to the loop condition, so the next entry
					// is still fetched.
					continue;
				}

				int lastIndexOfSegmentation = fileName.lastIndexOf("/");
				if (lastIndexOfSegmentation > -1) {
					// After flattening, two entries with the same base name write to one file, and
					// the later one wins.
					fileName = fileName.substring(lastIndexOfSegmentation + 1);
				}

				String saveFileFullPath = savepath + fileName;

				file = new File(saveFileFullPath);

				file.createNewFile();

				fos = new FileOutputStream(file);
				dest = new BufferedOutputStream(fos, BUFFER_SIZE);

				while ((count = zipIs.read(buf, 0, BUFFER_SIZE)) != -1) {
					dest.write(buf, 0, count);
				}
				dest.flush();
				dest.close();

			} while ((zipEntry = zipIs.getNextEntry()) != null);

			zipIs.close();
			isSuccess = true;
		} catch (Exception e) {
			TraceLog.debug("unZip  Exception error： " + e.getMessage());
		}

		TraceLog.debug("unZip  isSuccess =  " + isSuccess);
		return isSuccess;
	}

	public static boolean isMp3(String fileName) {

		// The check is case-sensitive, so a name ending in .MP3 is skipped.
		return fileName.endsWith(".mp3");

	}

}
