/*
 * Builds a spoken time announcement as a mono, 16-bit, 8000 Hz WAV file in the app's files
 * directory. generate first asks buildFileList for the clip names that match the current hour and
 * minute. concatPcm then joins those raw PCM clips from the voice folder into play.pcm.
 * writeWavHeader copies play.pcm behind a 44-byte WAV header into play.wav. The constructor fixes
 * all paths from the Context, so every call overwrites the same two files.
 */
package qiku.xtime.logic.voice;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.SequenceInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import qiku.xtime.logic.weather.WeatherInfo;
import qiku.xtime.logic.weather.WeatherXmlManager;

public class TimeVoiceBuilder {

	private WeatherInfo weatherInfo;
	private ArrayList<String> fileNames;
	
	private static TimeVoiceBuilder instance = null;

	private Context context;

	String baseDir = "";
	String voiceDir = "";
	/**
	 * Sub-folder under voice/ that holds the clips. The constructor builds voiceDir from it once,
	 * so changing it later does not change any path.
	 */
	String voiceType = "putonghua_nvsheng";
	String pcmName = "play.pcm";
	String wavName = "play.wav";
	String pcmPath = "";
	String wavPath = "";

	/**
	 * The lock makes sure only one instance is created. The Context passed on the first call is
	 * the one kept, and later arguments are ignored.
	 */
	public static TimeVoiceBuilder getInstance(Context context) {
		synchronized (TimeVoiceBuilder.class) {
			if (instance == null) {
				instance = new TimeVoiceBuilder(context);
			}
		}
		return instance;
	}

	public TimeVoiceBuilder(Context context) {

		// Today's date in yyyy-MM-dd form is the key used to look up the stored weather for the
		// day.
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE).format(Calendar.getInstance().getTime());
		WeatherXmlManager mgr = new WeatherXmlManager();
		weatherInfo = new WeatherInfo();
		weatherInfo = mgr.getWeatherByDate(context, today);

		this.context = context;
		baseDir = this.context.getFilesDir().getAbsolutePath();

		voiceDir = baseDir + "/voice/" + voiceType + "/";
		pcmPath = baseDir + "/" + pcmName;
		wavPath = baseDir + "/" + wavName;
	}

	/**
	 * Builds the time voice as a wav file.
	 * 
	 * @throws Exception
	 */
	public void generate() throws Exception {

		// Both outputs are deleted first, so an earlier announcement is never returned. If
		// concatPcm throws, the error is only printed, and writeWavHeader then works on whatever
		// play.pcm holds, or throws when play.pcm is absent.
		File filepcm = new File(pcmPath);
		if (filepcm.exists())
			filepcm.delete();
		File filewav = new File(wavPath);
		if (filewav.exists())
			filewav.delete();

		fileNames = null;
		fileNames = buildFileList();

		try {
			concatPcm(fileNames);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// This must run after concatPcm, because it reads play.pcm back to size it and to copy it.
		writeWavHeader();

	}

	/**
	 * Joins the listed pcm files into one pcm file.
	 * 
	 * @param fileNames
	 * @throws Exception
	 */
	private void concatPcm(ArrayList<String> fileNames) throws Exception {

		File filepcm = new File(pcmPath);
		if (filepcm.exists())
			filepcm.delete();

		// Each clip stream is opened up front in list order. A missing clip throws
		// FileNotFoundException before the output file is created. SequenceInputStream reads the
		// streams one after another, and closing it also closes the streams it still holds.
		Vector v = new Vector();

		for (int i = 0; i < fileNames.size(); i++) {
			String tempPath = voiceDir + fileNames.get(i);
			FileInputStream fis = new FileInputStream(tempPath);

			v.add(fis);
		}

		Enumeration en = v.elements();
		SequenceInputStream s = new SequenceInputStream(en);

		FileOutputStream fos = new FileOutputStream(pcmPath);
		int temp;
		byte[] buff = new byte[1024];
		while ((temp = s.read(buff)) != -1) {
			fos.write(buff, 0, temp);
		}

		s.close();
		fos.close();

	}

	/**
	 * Builds the pcm fileNames list.
	 * 
	 * @return
	 */
	private ArrayList<String> buildFileList() {
		Calendar cal = Calendar.getInstance();
		ArrayList<String> fileNames = new ArrayList<String>();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);

		String extensionPcm = ".pcm";
		// hour build
		String hourFlag = "";
		// Hours 5-10 pick d_shangwuhao, 11-18 pick d_xiawuhao (both inner branches give the same
		// name), and all other hours pick d_wanshanghao.
		if (hour >= 5 && hour <= 18) {
			if (hour < 11) {
				hourFlag = "d_shangwuhao";
			} else if (hour < 15) {
				hourFlag = "d_xiawuhao";
			} else {
				hourFlag = "d_xiawuhao";
			}
		} else {
			hourFlag = "d_wanshanghao";
		}

		String builderString0 = hourFlag + extensionPcm;
		String blank = "blank" + extensionPcm;
		fileNames.add(builderString0);
		fileNames.add(blank);

		String desc = "d_360clockalarmforyou" + extensionPcm;
		fileNames.add(desc);
		fileNames.add(blank);
		// Now it's
		String nowIts = "d_xianzaishi" + extensionPcm;
		fileNames.add(nowIts);
		fileNames.add(blank);

		// Hours 0-10 use one digit clip, with 10 mapping to n_10. Hours 11-19 are n_10 plus the
		// unit, so 14 gives n_10, n_4. Hours 20-23 are n_2, n_10 plus the unit, so 21 gives n_2,
		// n_10, n_1 and 20 gives n_2, n_10, n_0.
		if (hour < 11) {
			String builderString01 = digitFileName(hour);
			fileNames.add(builderString01);

		} else if (hour < 20) {
			fileNames.add("n_10" + extensionPcm);
			String builderString01 = digitFileName(hour - 10);
			fileNames.add(builderString01);
		} else {
			fileNames.add("n_2" + extensionPcm);
			fileNames.add("n_10" + extensionPcm);
			String builderString01 = digitFileName(hour - 20);
			fileNames.add(builderString01);
		}
		String builderString1 = "t_dian" + extensionPcm;
		fileNames.add(builderString1);

		// minute
		String builderString4 = "";
		// Minutes below 10 get a leading n_0, so 7 gives n_0, n_7. Minute 10 is n_10 alone, and
		// 11-19 is n_10 plus the unit. From 20 up the list is tens, n_10, unit, so 35 gives n_3,
		// n_10, n_5 and 30 gives n_3, n_10, n_0.
		if (minute < 10) {
			builderString4 = "n_0" + extensionPcm;
			fileNames.add(builderString4);
			builderString4 = digitFileName(minute);
			fileNames.add(builderString4);

		} else if (minute == 10) {
			builderString4 = "n_10" + extensionPcm;
			fileNames.add(builderString4);
		} else if (minute < 20) {
			builderString4 = "n_10" + extensionPcm;
			fileNames.add(builderString4);
			builderString4 = digitFileName(minute - 10);
			fileNames.add(builderString4);
		} else {
			String builderString31 = digitFileName(minute / 10);
			fileNames.add(builderString31);
			fileNames.add("n_10" + extensionPcm);
			String builderString32 = digitFileName(minute % 10);
			fileNames.add(builderString32);
		}

		String builderString5 = "t_fen" + extensionPcm;
		fileNames.add(builderString5);
		
		//weather
		fileNames.add(blank);
		String jintian = "d_jintiantianqi"+extensionPcm;
		fileNames.add(jintian);
		String weatherDay = "w_yin"+extensionPcm;
		fileNames.add(weatherDay);
		String wendu = "degree_wendu"+extensionPcm;
		fileNames.add(wendu);
		String temp = "n_5" + extensionPcm;
		fileNames.add(temp);
		String dao = "degree_dao" + extensionPcm;
		fileNames.add(dao);
		String lowtemp = "n_10" + extensionPcm;
		fileNames.add(lowtemp);
		
		String du = "degree_sheshidu" + extensionPcm;
		fileNames.add(du);
		
		//end
		fileNames.add(blank);
		String desc1 = "d_zhuninjintianyukuai" + extensionPcm;
		fileNames.add(desc1);
		return fileNames;
	}

	/**
	 * Writes the pcm data with a wav header to the wav file.
	 * 
	 * @throws Exception
	 */
	private void writeWavHeader() throws Exception {
		FileInputStream input = new FileInputStream(pcmPath);
		FileOutputStream fos = new FileOutputStream(wavPath);

		// 通过一次循环，得到字节总数
		int totalPcmSize = 0;
		// The first pass only counts the PCM bytes, because the header comes before the data and
		// must carry its length.
		byte[] buffIn = new byte[4096];
		int count = input.read(buffIn);
		while (count != -1) {
			totalPcmSize += count;
			count = input.read(buffIn);
		}
		input.close();

		WavHeader header = new WavHeader();
		// The RIFF size is the data length plus the 36 header bytes that follow the RIFF size
		// field, so 16000 bytes of PCM give 16036.
		header.riffSize = totalPcmSize + 36;
		header.fmtSize = 16;
		header.bitsPerSample = 16;
		header.channelCount = 1;
		header.audioFormat = 1;
		header.sampleRate = 8000;
		// blockAlign is 1 channel × 16 bits / 8 = 2 bytes per frame, and byteRate is 2 × 8000 =
		// 16000 bytes per second. The raw clips are played as this format, whatever they hold.
		header.blockAlign = (short) (header.channelCount * header.bitsPerSample / 8);
		header.byteRate = header.blockAlign * header.sampleRate;
		header.dataSize = totalPcmSize;
		byte[] h = header.toByteArray();
		assert h.length == 44;
		fos.write(h, 0, h.length);

		// The second pass reopens play.pcm and appends its bytes after the header, reusing the
		// 4096-byte buffer.
		FileInputStream input2 = new FileInputStream(pcmPath);
		int count2 = input2.read(buffIn);

		while (count2 != -1) {
			fos.write(buffIn, 0, count2);
			count2 = input2.read(buffIn);
		}
		input2.close();

		fos.close();
	}

	/**
	 * Returns the file name for a number from 0 to 10, else null.
	 * 
	 * @param digit
	 * @return
	 */
	private String digitFileName(int digit) {
		// Maps 0-10 to n_<digit>.pcm and any other value to null. buildFileList adds the result to
		// the list without checking it.
		String extension = ".pcm";
		String fileName;
		switch (digit) {
		case 0:
			fileName = "n_0" + extension;
			break;
		case 1:
			fileName = "n_1" + extension;
			break;
		case 2:
			fileName = "n_2" + extension;
			break;
		case 3:
			fileName = "n_3" + extension;
			break;
		case 4:
			fileName = "n_4" + extension;
			break;
		case 5:
			fileName = "n_5" + extension;
			break;
		case 6:
			fileName = "n_6" + extension;
			break;
		case 7:
			fileName = "n_7" + extension;
			break;
		case 8:
			fileName = "n_8" + extension;
			break;
		case 9:
			fileName = "n_9" + extension;
			break;
		case 10:
			fileName = "n_10" + extension;
			break;
		default:
			fileName = null;
			break;
		}

		return fileName;
	}
}
