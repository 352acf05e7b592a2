/*
 * Holds only compile-time String constants, with no methods or state: the voice pack zip and voice
 * name, Chinese weather condition labels, and .mp3 clip file names grouped by file-name prefix (w_
 * weather, t_ time, d_ fixed phrases, degree_ temperature, n_ numbers). Every clip name here ends
 * in .mp3, the one suffix ZipExtractor.isMp3 accepts, so these are the kind of entries
 * ZipExtractor.unzip writes out of a pack. PcmResources repeats the same layout with .pcm names.
 */
package qiku.xtime.logic.voice;

public class Mp3Resources {

    /**
     * These fields are static final String literals, so the compiler copies each value into every
     * class that reads it, and changing one means rebuilding those classes too. This zip name
     * differs from the asset zip that VoicePackInstaller copies and unpacks.
     */
    public static final String VOICE_PACK_ZIP = "tianmeiputonghua.zip";
	/**
	 * Equals the base name of the asset zip VoicePackInstaller unpacks, which is also the name of
	 * the folder ZipExtractor.unzip extracts that zip into.
	 */
	public static final String VOICE_NAME_NVSHENG = "putonghua_nvsheng";

    /**
     * TEXT_ values are the Chinese weather labels themselves, not file names, and nothing in this
     * class ties a label to its WEATHER_ clip.
     */
    public static final String TEXT_OVERCAST = "阴";
    public static final String TEXT_SUNNY = "晴";
    public static final String TEXT_CLOUDY = "多云";
    public static final String TEXT_HAZE = "霾";
    public static final String TEXT_FOG = "雾";
    public static final String TEXT_LIGHT_FOG = "轻雾";
    public static final String TEXT_RAIN = "雨";
    public static final String TEXT_HEAVY_STORM = "大暴雨";
    /**
     * Range labels are two single labels joined by "-" with no spaces; this one is
     * TEXT_MODERATE_RAIN, then "-", then TEXT_HEAVY_RAIN, and an exact string comparison only
     * matches that form.
     */
    public static final String TEXT_MODERATE_TO_HEAVY_RAIN = "中雨-大雨";
    public static final String TEXT_EXTRA_HEAVY_STORM = "特大暴雨";
    public static final String TEXT_HEAVY_TO_STORM = "大雨-暴雨";
    public static final String TEXT_STORM_TO_HEAVY_STORM = "暴雨-大暴雨";
    public static final String TEXT_SHOWER = "阵雨";
    public static final String TEXT_HEAVY_STORM_TO_EXTRA = "大暴雨-特大暴雨";
    public static final String TEXT_THUNDERSHOWER = "雷阵雨";
    public static final String TEXT_SLEET = "雨夹雪";
    public static final String TEXT_LIGHT_RAIN = "小雨";
    public static final String TEXT_MODERATE_RAIN = "中雨";
    public static final String TEXT_FREEZING_RAIN = "冻雨";
    public static final String TEXT_HEAVY_RAIN = "大雨";
    public static final String TEXT_STORM = "暴雨";
    public static final String TEXT_LIGHT_TO_MODERATE_RAIN = "小雨-中雨";
    public static final String TEXT_THUNDERSHOWER_WITH_HAIL = "雷阵雨并伴有冰雹";
    public static final String TEXT_SNOW = "雪";
    public static final String TEXT_WEAK_BLOWING_SNOW = "弱高吹雪";
    public static final String TEXT_SNOW_SHOWER = "阵雪";
    public static final String TEXT_LIGHT_SNOW = "小雪";
    public static final String TEXT_MODERATE_SNOW = "中雪";
    public static final String TEXT_LIGHT_TO_MODERATE_SNOW = "小雪-中雪";
    public static final String TEXT_HEAVY_SNOW = "大雪";
    public static final String TEXT_MODERATE_TO_HEAVY_SNOW = "中雪-大雪";
    public static final String TEXT_BLIZZARD = "暴雪";
    public static final String TEXT_HEAVY_SNOW_TO_BLIZZARD = "大雪-暴雪";
    public static final String TEXT_TORNADO = "龙卷风";
    public static final String TEXT_SANDSTORM = "沙尘暴";
    public static final String TEXT_STRONG_SANDSTORM = "强沙尘暴";
    public static final String TEXT_SQUALL = "飑";
    public static final String TEXT_FLOATING_DUST = "浮尘";
    public static final String TEXT_BLOWING_SAND = "扬沙 ";

	/**
	 * w_ clips are bare file names with no folder, so reading one needs the folder the pack was
	 * extracted to, such as <filesDir>/voice/putonghua_nvsheng/ from VoicePackInstaller.
	 */
	public static final String WEATHER_QING = "w_qing.mp3";
	public static final String WEATHER_DUOYUN = "w_duoyun.mp3";
	public static final String WEATHER_WU = "w_wu.mp3";
	public static final String WEATHER_FUCHEN = "w_fuchen.mp3";
    public static final String WEATHER_ZHENYU = "w_zhenyu.mp3";
	public static final String WEATHER_YANGSHA = "w_yangsha.mp3";
    public static final String WEATHER_QIANGSHACHENBAO = "w_qiangshachenbao.mp3";
	public static final String WEATHER_MAI = "w_mai.mp3";
	public static final String WEATHER_YIN = "w_yin.mp3";
	public static final String WEATHER_QINGWU = "w_qingwu.mp3";
	public static final String WEATHER_LONGJUANFENG = "w_longjuanfeng.mp3";
	public static final String WEATHER_SHACHENBAO = "w_shachenbao.mp3";
	public static final String WEATHER_XIAOYU = "w_xiaoyu.mp3";
	public static final String WEATHER_DONGYU = "w_dongyu.mp3";
	public static final String WEATHER_DAYU = "w_dayu.mp3";
	public static final String WEATHER_BAOYU = "w_baoyu.mp3";
	public static final String WEATHER_DABAOYU = "w_dabaoyu.mp3";
	public static final String WEATHER_TEDABAOYU = "w_tedabaoyu.mp3";
	public static final String WEATHER_YUJIAXUE = "w_yujiaxue.mp3";
	public static final String WEATHER_XIAOXUE = "w_xiaoxue.mp3";
	public static final String WEATHER_DAXUE = "w_daxue.mp3";
	public static final String WEATHER_BAOXUE = "w_baoxue.mp3";
	public static final String WEATHER_ZHENXUE = "w_zhenxue.mp3";
	public static final String WEATHER_JU = "w_ju.mp3";
	public static final String WEATHER_LEIZHENYU = "w_leizhenyu.mp3";
    public static final String WEATHER_LEIZHENYU_BINGBAO = "w_leizhenyubingbanyoubingbao.mp3";
	
	/**
	 * Each range condition has its own file rather than being built from two single clips.
	 */
	public static final String WEATHER_XIAOYU_TO_ZHONGYU = "w_xiaoyudaozhongyu.mp3";
	public static final String WEATHER_DAYU_TO_BAOYU = "w_dayudaobaoyu.mp3";
	public static final String WEATHER_BAOYU_TO_DABAOYU = "w_baoyudaodabaoyu.mp3";
	public static final String WEATHER_DABAOYU_TO_TEDABAOYU = "w_dabaoyudaotedabaoyu.mp3";
	public static final String WEATHER_RUOGAO_CHUIXUE = "w_ruogaochuixue.mp3";
	public static final String WEATHER_XIAOXUE_TO_ZHONGXUE = "w_xiaoxuedaozhongxue.mp3";
	public static final String WEATHER_ZHONGXUE_TO_DAXUE = "w_zhongxuedaodaxue.mp3";
	public static final String WEATHER_DAXUE_TO_BAOXUE = "w_daxuedaobaoxue.mp3";
	public static final String WEATHER_ZHONGYU = "w_zhongyu.mp3";
	public static final String WEATHER_ZHONGYU_TO_DAYU = "w_zhongyudaodayu.mp3";
	public static final String WEATHER_ZHONGXUE = "w_zhongxue.mp3";
	
    /**
     * TIME_LIANG has no counterpart in PcmResources.
     */
    public static final String TIME_LIANG = "t_liang.mp3";
    public static final String TIME_DIAN = "t_dian.mp3";
    public static final String TIME_FEN = "t_fen.mp3";

	/**
	 * The d_ prefix covers the greetings and the other fixed phrases, including TIME_NOW, so a
	 * search for t_ clips will not find TIME_NOW.
	 */
	public static final String GREETING_MORNING = "d_shangwuhao.mp3";
	public static final String GREETING_EVENING = "d_wanshanghao.mp3";
	public static final String GREETING_AFTERNOON = "d_xiawuhao.mp3";
	public static final String GREETING_EARLY_MORNING = "d_zaoshanghao.mp3";
	public static final String TIME_NOW = "d_xianzaishi.mp3";
	public static final String WISH_HAVE_GOOD_DAY = "d_zhuninjintianyukuai.mp3";
	public static final String ALARM_CLOCK = "d_360clockalarmforyou.mp3";
	public static final String TODAY_WEATHER = "d_jintiantianqi.mp3";
	
	/**
	 * DEGREE_BELOW_ZERO is its own clip, separate from the number clips.
	 */
	public static final String DEGREE_BELOW_ZERO = "degree_lingxia.mp3";
	public static final String DEGREE_CELSIUS = "degree_sheshidu.mp3";
	public static final String DEGREE_TO = "degree_dao.mp3";
	public static final String DEGREE_DU = "degree_du.mp3";
	public static final String DEGREE_TEMPERATURE = "degree_wendu.mp3";

	/**
	 * DIGIT_k names n_k.mp3 for k from 0 to 10, eleven clips in all; no number above 10 has its
	 * own file.
	 */
	public static final String DIGIT_0 = "n_0.mp3";
	public static final String DIGIT_1 = "n_1.mp3";
	public static final String DIGIT_2 = "n_2.mp3";
	public static final String DIGIT_3 = "n_3.mp3";
	public static final String DIGIT_4 = "n_4.mp3";
	public static final String DIGIT_5 = "n_5.mp3";
	public static final String DIGIT_6 = "n_6.mp3";
	public static final String DIGIT_7 = "n_7.mp3";
	public static final String DIGIT_8 = "n_8.mp3";
	public static final String DIGIT_9 = "n_9.mp3";
	public static final String DIGIT_10 = "n_10.mp3";

}
