/*
 * Builds a spoken time and weather announcement as one MP3 file for a given voice type. generate
 * copies the latest stored weather into a WeatherInfo and sets voiceDir and mp3Path from the voice
 * type. buildFileList then picks clip names for the hour, minute, weather kind and low-to-high
 * temperature, and concatMp3 receives that list. concatMp3 passes each clip through stripId3Tag,
 * which writes an untagged copy beside the clip, and joins the copies byte by byte into the
 * output. Each generate call overwrites the weatherInfo, fileNames and path fields, and the
 * methods it calls read them.
 */
package qiku.xtime.logic.voice;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import qiku.xtime.logic.weather.WeatherInfo;
import qiku.xtime.logic.weather_appconf.WeatherManager;
import qiku.xtime.ui.main.TraceLog;

public class WeatherVoiceBuilder {

	private WeatherInfo weatherInfo;
	private ArrayList<String> fileNames;

	private static WeatherVoiceBuilder instance;

	private Context context;

	String baseDir = "";
	/**
	 * generate sets this to the full per-voice folder before concatMp3 reads any clip, so
	 * concatMp3 relies on generate having run first.
	 */
	String voiceDir = "/voice/";
	String mp3Name = "play.mp3";
	String mp3Path = "";
	String emptyPath = "";

	/**
	 * Clip names indexed by the number 0-10, the same names that digitFileName builds. The array
	 * is used where a tens digit or a nonzero unit digit of a larger value is added.
	 */
	String[] digitFiles = { "n_0.mp3", "n_1.mp3", "n_2.mp3", "n_3.mp3",
			"n_4.mp3", "n_5.mp3", "n_6.mp3", "n_7.mp3", "n_8.mp3", "n_9.mp3",
			"n_10.mp3" };

	/**
	 * The lock makes sure only one instance is created. The Context from the first call fixes
	 * baseDir for every later caller.
	 */
	public static WeatherVoiceBuilder getInstance(Context context) {
		synchronized (WeatherVoiceBuilder.class) {
			if (instance == null) {
				instance = new WeatherVoiceBuilder(context);
			}
		}
		return instance;
	}

	public WeatherVoiceBuilder(Context context) {
		this.context = context;
		baseDir = this.context.getFilesDir().getAbsolutePath();
	}

	/**
	 * An empty voiceType is only logged and the paths are still built from it. A null voiceType,
	 * for example, gives a folder named null under voice/.
	 */
	public void generate(String voiceType) throws Exception {
		// check voiceType
		if (TextUtils.isEmpty(voiceType)) {
			TraceLog.debug(" voiceType is null or empty! ");
		}
		weatherInfo = new WeatherInfo();
		// Fields of the stored weather are copied one by one into this package's WeatherInfo. If
		// nothing is stored, the freshly made object is kept, and buildFileList decides from its
		// description whether to add weather clips.
		qiku.xtime.logic.weather_appconf.WeatherInfo info = WeatherManager.getInstance(context).getLastWeatherData();
		if(info != null){
		weatherInfo.setCityId(info.getCityId());
		weatherInfo.setCityName(info.getCityName());
		weatherInfo.setTempHigh(info.getTempHigh());
		weatherInfo.setTempLow(info.getTempLow());
		weatherInfo.setWeatherDesc(info.getDayWeatherType());
		weatherInfo.setTime(info.getTime());
		}
		voiceDir = baseDir + "/voice/" + voiceType + "/";
		// The voice type is put in front of the file name without a separator, so voice type v
		// gives <files>/vplay.mp3 and each voice type gets its own output.
		mp3Path = baseDir + "/" + voiceType + mp3Name;

		fileNames = null;
		// buildFileList runs outside the try, so a non-numeric temperature throws out of generate.
		// Failures inside concatMp3 are only logged.
		fileNames = buildFileList();

		try {
			concatMp3(fileNames);
		} catch (Exception e) {
			e.printStackTrace();
			TraceLog.debug(" mergeAudioFiles error : " + e.getMessage());
		}
	}

	/**
	 * Joins the listed mp3 files, stripped of their tags, into one mp3 file.
	 * 
	 * @param fileNames
	 * @throws Exception
	 */
	private void concatMp3(ArrayList<String> fileNames) throws Exception {

		File filemp3 = new File(mp3Path);
		if (filemp3.exists())
			filemp3.delete();

		Vector voiceFiles = new Vector();

		for (int i = 0; i < fileNames.size(); i++) {
			String tempPath = voiceDir + fileNames.get(i);
			File tempFile = new File(tempPath);
			// A name that is "" (weatherFileName's result for an unknown kind) makes tempPath the
			// voice folder itself, and this check skips it.
			if (tempFile.isDirectory()) {
				TraceLog.debug("is directory : tempPath = " + tempPath);
				continue;
			} else {
				// Every clip is rewritten to a _temp copy, and the stream is opened on that copy,
				// not on the original.
				String tempPath1 = stripId3Tag(tempPath);
				FileInputStream fis = new FileInputStream(tempPath1);
				voiceFiles.add(fis);
				// On Android's Linux file system an open file stays readable after it is deleted.
				// The _temp copy can therefore be removed as soon as its stream is open, and its
				// bytes still reach the output.
				File del = new File(tempPath + "_temp");
				if (del.exists())
					del.delete();
			}
		}

		// The streams are read in list order. Closing the SequenceInputStream closes those it
		// still holds.
		Enumeration en = voiceFiles.elements();
		SequenceInputStream s = new SequenceInputStream(en);

		FileOutputStream fos = new FileOutputStream(mp3Path);
		int temp;
		byte[] buff = new byte[1024];
		while ((temp = s.read(buff)) != -1) {
			fos.write(buff, 0, temp);
		}

		s.close();
		fos.close();
	}

	/**
	 * Copies src without a leading ID3v2 tag into src_temp01, then copies that without a trailing
	 * 128-byte ID3v1 block into src_temp. It deletes src_temp01 and returns the absolute path of
	 * src_temp. Both passes copy, so src itself is only read.
	 */
	public static String stripId3Tag(String src) throws IOException {

		File srcFile = new File(src);
		File outFile = new File(src + "_temp01");
		File outFile2 = new File(src + "_temp");

		RandomAccessFile fis = new RandomAccessFile(srcFile, "rw");
		FileOutputStream fos = new FileOutputStream(outFile);

		// 开始处理 title,remove ID3 tag
		byte[] buffer = new byte[3];
		fis.read(buffer);
		// An ID3v2 tag starts with the bytes ID3, followed by two version bytes and one flag byte,
		// which puts the four size bytes at offsets 6-9.
		if (new String(buffer).equals("ID3")) {

			// ID3 version --2
			fis.seek(6);
			// tag size --4
			byte[] ht = new byte[4];
			fis.read(ht);
			// Each size byte carries only 7 bits, so its top bit is masked off before shifting.
			// Bytes 00 00 02 01, for example, give 2<<7 + 1 = 257.
			int tagSize = (int) (ht[0] & 0x7f) << 21;
			tagSize += (int) (ht[1] & 0x7f) << 14;
			tagSize += (int) (ht[2] & 0x7f) << 7;
			tagSize += (int) (ht[3] & 0x7f);

			// The stored size does not count the 10-byte header, so audio starts at 10 + tagSize,
			// which is 267 for the example above.
			fis.seek(10 + tagSize);
			int readNum = 0;
			byte[] readC = new byte[4096];
			while ((readNum = fis.read(readC)) != -1) {
				fos.write(readC, 0, readNum);
			}
			fos.close();
			fis.close();

		} else {
			// Without an ID3v2 tag, the whole file is copied from offset 0.
			fis.seek(0);
			int readNum = 0;
			byte[] readC = new byte[4096];
			while ((readNum = fis.read(readC)) != -1) {
				fos.write(readC, 0, readNum);
			}
			fos.close();
			fis.close();
		}

		// remove the TAG block at the end of the file
		RandomAccessFile raf = new RandomAccessFile(outFile, "rw");
		byte[] tagbuffer = new byte[3];
		// An ID3v1 block is the last 128 bytes and starts with TAG. The intermediate file must be
		// at least 128 bytes long, because seeking to a negative offset throws IOException.
		raf.seek(raf.length() - 128);
		raf.read(tagbuffer);
		if (new String(tagbuffer).equals("TAG")) {
			FileOutputStream fos1 = new FileOutputStream(outFile2);
			raf.seek(0);
			// Everything except the last 128 bytes is read into one array sized to that length and
			// written out in one call.
			byte[] b = new byte[(int) (raf.length() - 128)];
			raf.read(b);
			fos1.write(b);
			raf.close();
			fos1.close();
		}

		else {
			// Without TAG the intermediate file is copied whole, so src_temp is written in both
			// branches.
			FileOutputStream fos1 = new FileOutputStream(outFile2);
			raf.seek(0);
			byte[] b = new byte[4096];
			int realLen = 0;
			while ((realLen = raf.read(b)) != -1) {
				fos1.write(b, 0, realLen);
			}
			raf.close();
			fos1.close();
		}

		// Only src_temp is kept, and concatMp3 deletes it once its stream is open.
		if (outFile.exists())
			outFile.delete();

		return outFile2.getAbsolutePath();
	}

	/**
	 * Builds the mp3 fileNames list.
	 * 
	 * @return
	 */
	private ArrayList<String> buildFileList() {
		Calendar cal = Calendar.getInstance();
		ArrayList<String> fileNames = new ArrayList<String>();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);

		String extensionPcm = ".mp3";
		// hour build
		String hourFlag = "";
		// Hours 5-11 pick d_shangwuhao, 12-18 pick d_xiawuhao, and all others pick d_wanshanghao.
		// Unlike the PCM builder, 11 o'clock falls in the first group.
		if (hour >= 5 && hour <= 18) {
			if (hour < 12) {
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
		fileNames.add(builderString0);

		String desc = "d_360clockalarmforyou" + extensionPcm;
		fileNames.add(desc);
		// Now it's
		String nowIts = "d_xianzaishi" + extensionPcm;
		fileNames.add(nowIts);
		// unit is the last digit of the hour. Hour 2 uses its own clip t_liang, hour 0 uses n_0,
		// and hours 1 and 3-10 use one digit clip. Hours 11-19 are n_10 plus a nonzero unit, so 15
		// gives n_10, n_5. Hours 20-23 are n_2, n_10 plus a nonzero unit, so 20 gives just n_2,
		// n_10.
		int unit = hour % 10;
		if (hour == 2) {
			String builderString01 = "t_liang" + extensionPcm;
			fileNames.add(builderString01);
		} else if (hour <=0) {
			fileNames.add("n_0" + extensionPcm);
			
		} else if (hour < 11) {
			String builderString01 = digitFileName(hour);
			fileNames.add(builderString01);

		} else if (hour < 20) {
			fileNames.add("n_10" + extensionPcm);
			if (unit != 0) {
				fileNames.add(digitFiles[unit]);
			}
		} else {
			fileNames.add("n_2" + extensionPcm);
			fileNames.add("n_10" + extensionPcm);
			if (unit != 0) {
				fileNames.add(digitFiles[unit]);

			}
		}

		String builderString1 = "t_dian" + extensionPcm;
		fileNames.add(builderString1);

		// minute
		int minuteUnit = minute % 10;
		String builderString4= "";
		if (minute < 10) {
			if(minute != 0){
				builderString4 = "n_0" + extensionPcm;
				fileNames.add(builderString4);
				builderString4 = digitFileName(minute);
				fileNames.add(builderString4);
			}else{
				builderString4 = "n_0" + extensionPcm;
				fileNames.add(builderString4);
			}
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
			if (minuteUnit != 0) {
				fileNames.add(digitFiles[minuteUnit]);
			}
		}

		fileNames.add("t_fen" + extensionPcm);

		// weather
		if (weatherInfo != null && weatherInfo.getWeatherDesc() != null
				&& !"".equals(weatherInfo.getWeatherDesc())) {
			// An unknown weather kind yields "", which adds a name that concatMp3 skips as the
			// voice folder.
			String weatherDay = weatherFileName(weatherInfo.getWeatherDesc());
			String jintian = "d_jintiantianqi" + extensionPcm;
			fileNames.add(jintian);
			fileNames.add(weatherDay);
			String wendu = "degree_wendu" + extensionPcm;
			fileNames.add(wendu);

			String fileName;
			// Both temperatures must be integer strings. parseInt throws NumberFormatException for
			// any other text, null included.
			int lowtempInt = Integer.parseInt(weatherInfo.getTempLow());
			int hightempInt = Integer.parseInt(weatherInfo.getTempHigh());

			/**
			 * 处理最低温度
			 */
			if (lowtempInt < 0) {
				String lingxia = "degree_lingxia" + extensionPcm;
				fileNames.add(lingxia);
			}
			lowtempInt = Math.abs(lowtempInt);
			// Values 0-10 use one clip, and 11-19 use n_10 plus a nonzero unit. From 20 up the
			// list is tens, n_10 and a nonzero unit, so 30 gives n_3, n_10. digitFiles is indexed
			// by the tens digit, so values must stay below 110.
			if (lowtempInt < 11) {
				fileName = digitFileName(lowtempInt);
				fileNames.add(fileName);
			} else if (lowtempInt < 20) {
				fileNames.add("n_10" + extensionPcm);
				int temp1 = lowtempInt % 10;
				if (temp1 != 0)
					fileNames.add(digitFiles[temp1]);
			} else {
				int temp1 = lowtempInt / 10;
				int temp2 = lowtempInt % 10;
				fileNames.add(digitFiles[temp1]);
				fileNames.add("n_10" + extensionPcm);
				if (temp2 != 0)
					fileNames.add(digitFiles[temp2]);
			}

			String dao = "degree_dao" + extensionPcm;
			fileNames.add(dao);

			/**
			 * 处理最高温度
			 */
			if (hightempInt < 0) {
				String lingxia = "degree_lingxia" + extensionPcm;
				fileNames.add(lingxia);
			}
			hightempInt = Math.abs(hightempInt);
			if (hightempInt < 11) {
				fileName = digitFileName(hightempInt);
				fileNames.add(fileName);
			} else if (hightempInt < 20) {
				fileNames.add("n_10" + extensionPcm);
				int temp1 = hightempInt % 10;
				if (temp1 != 0)
					fileNames.add(digitFiles[temp1]);
			} else {
				int temp1 = hightempInt / 10;
				int temp2 = hightempInt % 10;
				fileNames.add(digitFiles[temp1]);
				fileNames.add("n_10" + extensionPcm);
				if (temp2 != 0)
					fileNames.add(digitFiles[temp2]);
			}

			String du = "degree_sheshidu" + extensionPcm;
			fileNames.add(du);

			// end
			String desc1 = "d_zhuninjintianyukuai" + extensionPcm;
			fileNames.add(desc1);
		
		}else{
			TraceLog.debug("weatherStr is null,do not have weather data !");
			// end
			String desc1 = "d_zhuninjintianyukuai" + extensionPcm;
			fileNames.add(desc1);
		}

		return fileNames;
	}

	/**
	 * Maps a weather description to its mp3 file name, or "" if none fits.
	 * 
	 * @param weatherDesc
	 * @return
	 */
	private String weatherFileName(String weatherDesc) {
		// Exact descriptions are matched first. Any other text containing 雨 goes to the rain
		// group, which falls back to w_xiaoyu. Text containing 雪 then falls back to w_xiaoxue, and
		// anything else gives "". Because 雨 is tested before 雪, 雨夹雪 is matched inside the rain
		// group.
		String weatherDay = "";
		if (weatherDesc.equals("阴")) {
			weatherDay = "w_yin.mp3";
		} else if (weatherDesc.equals("晴")) {
			weatherDay = "w_qing.mp3";
		} else if (weatherDesc.equals("多云")) {
			weatherDay = "w_duoyun.mp3";
		} else if (weatherDesc.equals("雾")) {
			weatherDay = "w_wu.mp3";
		} else if (weatherDesc.equals("霾")) {
			weatherDay = "w_mai.mp3";
		} else if (weatherDesc.equals("轻雾")) {
			weatherDay = "w_qingwu.mp3";
		} else if (weatherDesc.contains("雨")){
			if (weatherDesc.equals("阵雨")) {
				weatherDay = "w_zhenyu.mp3";
			} else if (weatherDesc.equals("小雨")) {
				weatherDay = "w_xiaoyu.mp3";
			} else if (weatherDesc.equals("雷阵雨")) {
				weatherDay = "w_leizhenyu.mp3";
			} else if (weatherDesc.equals("小雨-中雨")) {
				weatherDay = "w_xiaoyudaozhongyu.mp3";
			} else if (weatherDesc.equals("中雨")) {
				weatherDay = "w_zhongyu.mp3";
			} else if (weatherDesc.equals("中雨-大雨")) {
				weatherDay = "w_zhongyudaodayu.mp3";
			} else if (weatherDesc.equals("大雨")) {
				weatherDay = "w_dayu.mp3";
			} else if (weatherDesc.equals("大雨-暴雨")) {
				weatherDay = "w_dayudaobaoyu.mp3";
			} else if (weatherDesc.equals("暴雨")) {
				weatherDay = "w_baoyu.mp3";
			} else if (weatherDesc.equals("暴雨-大暴雨")) {
				weatherDay = "w_baoyudaodabaoyu.mp3";
			} else if (weatherDesc.equals("大暴雨")) {
				weatherDay = "w_dabaoyu.mp3";
			} else if (weatherDesc.equals("大暴雨-特大暴雨")) {
				weatherDay = "w_dabaoyudaotedabaoyu.mp3";
			} else if (weatherDesc.equals("特大暴雨")) {
				weatherDay = "w_tedabaoyu.mp3";
			} else if (weatherDesc.equals("雨夹雪")) {
				weatherDay = "w_yujiaxue.mp3";
			} else if (weatherDesc.equals("冻雨")) {
				weatherDay = "w_dongyu.mp3";
			} else if (weatherDesc.equals("雷阵雨并伴有冰雹")) {
				weatherDay = "w_leizhenyubingbanyoubingbao.mp3";
			} else {
				weatherDay = "w_xiaoyu.mp3";
				TraceLog.debug("there is no mp3 to fit the rain weather!");
			}

		}  else if(weatherDesc.contains("雪")){
			if (weatherDesc.equals("小雪")) {
				weatherDay = "w_xiaoxue.mp3";
			} else if (weatherDesc.equals("阵雪")) {
				weatherDay = "w_zhenxue.mp3";
			} else if (weatherDesc.equals("小雪-中雪")) {
				weatherDay = "w_xiaoxuedaozhongxue.mp3";
			} else if (weatherDesc.equals("中雪")) {
				weatherDay = "w_zhongxue.mp3";
			} else if (weatherDesc.equals("中雪-大雪")) {
				weatherDay = "w_zhongxuedaodaxue.mp3";
			} else if (weatherDesc.equals("大雪")) {
				weatherDay = "w_daxue.mp3";
			} else if (weatherDesc.equals("大雪-暴雪")) {
				weatherDay = "w_daxuedaobaoxue.mp3";
			} else if (weatherDesc.equals("暴雪")) {
				weatherDay = "w_baoxue.mp3";
			} else if (weatherDesc.equals("弱高吹雪")) {
				weatherDay = "w_ruogaochuixue.mp3";
			} else {
				weatherDay = "w_xiaoxue.mp3";
				TraceLog.debug("there is no mp3 to fit the snow weather!");
			}
		}else if(weatherDesc.equals("龙卷风")){
			weatherDay = "w_longjuanfeng.mp3";
		}else if(weatherDesc.equals("沙尘暴")){
			weatherDay = "w_shachenbao.mp3";
		}else if(weatherDesc.equals("飑")){
			weatherDay = "w_ju.mp3";
		}else if(weatherDesc.equals("强沙尘暴")){
			weatherDay = "w_qiangshachenbao.mp3";
		}else if(weatherDesc.equals("浮尘")){
			weatherDay = "w_fuchen.mp3";
		}else if(weatherDesc.equals("扬沙 ")){
			weatherDay = "w_yangsha.mp3";
		}else {
			TraceLog.debug("there is no mp3 to fit the weather!");
		}
		return weatherDay;
	}

	/**
	 * Returns the file name for a number from 0 to 10, else null.
	 * 
	 * @param digit
	 * @return
	 */
	private String digitFileName(int digit) {
		// Maps 0-10 to n_<digit>.mp3 and anything else to null. Every call in buildFileList passes
		// a value in 0-10.
		String extension = ".mp3";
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
