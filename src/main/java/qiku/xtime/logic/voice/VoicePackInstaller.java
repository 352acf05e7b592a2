/*
 * Installs the bundled voice pack. The constructor makes <filesDir>/voice/, then copyZipFromAssets
 * copies putonghua_nvsheng.zip from the app assets there and unpacks it into
 * <filesDir>/voice/putonghua_nvsheng/ through ZipExtractor.unzip.
 */
package qiku.xtime.logic.voice;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VoicePackInstaller {

	private Context context;
	private String voiceDir;
	private String zipName = "putonghua_nvsheng.zip";
	private static String ASSET_ZIP_NAME = "putonghua_nvsheng.zip";

	public VoicePackInstaller(Context context) {
		this.context = context;
		// voiceDir ends in a slash, so the zip name can be appended directly.
		voiceDir = context.getFilesDir().getAbsolutePath() + "/voice/";
		
		File voiceDirFile = new File(voiceDir);
		if (!voiceDirFile.exists()) {
			voiceDirFile.mkdir();
		}
		
	}

	public void copyZipFromAssets() throws IOException {
		InputStream is = context.getAssets().open(ASSET_ZIP_NAME);
		String zipFile = voiceDir + zipName;
		File file = new File(zipFile);
		// Any earlier copy is removed first, so the write starts from an empty file.
		if (file.exists()) {
			file.delete();
		}
		OutputStream fos = new FileOutputStream(zipFile);
		int size = 0;
		byte[] buffer = new byte[1024];
		while ((size = is.read(buffer)) > 0) {
			fos.write(buffer, 0, size);
		}
		fos.flush();
		fos.close();
		is.close();
		
		ZipExtractor.unzip(zipFile);
	}
	
}
