/*
 * Mirrors Mp3Resources with clip names ending in .pcm instead of .mp3, and adds a BLANK clip, a
 * TTS engine identifier and five voice names. The TEXT_ labels and the pack and voice names carry
 * the same values as in Mp3Resources, while TIME_LIANG is defined only there. Like that class it
 * holds only String constants, so there is no state and no call order. Because ZipExtractor.isMp3
 * rejects any name ending in .pcm, ZipExtractor.unzip does not extract any of these files from a
 * pack.
 */
package qiku.xtime.logic.voice;

public class PcmResources {

    /**
     * BLANK is the one clip name with no group prefix, and it has no .mp3 counterpart in
     * Mp3Resources.
     */
    public static final String BLANK = "blank.pcm";

    /**
     * Same values as the Mp3Resources fields of the same names; as compile-time constants they are
     * copied into each reading class at build time, so a change here means rebuilding those
     * classes.
     */
    public static final String VOICE_PACK_ZIP = "tianmeiputonghua.zip";
    public static final String VOICE_NAME_NVSHENG = "putonghua_nvsheng";

    /**
     * TEXT_ values are Chinese weather labels and match Mp3Resources one for one; range labels
     * such as TEXT_LIGHT_TO_MODERATE_RAIN are two single labels joined by "-" with no spaces.
     */
    public static final String TEXT_OVERCAST = "阴";
    public static final String TEXT_SUNNY = "晴";
    public static final String TEXT_CLOUDY = "多云";
    public static final String TEXT_HAZE = "霾";
    public static final String TEXT_FOG = "雾";
    public static final String TEXT_LIGHT_FOG = "轻雾";
    public static final String TEXT_RAIN = "雨";
    public static final String TEXT_HEAVY_STORM = "大暴雨";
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
     * Weather clip names match the Mp3Resources set name for name and differ only in the suffix,
     * so w_qing.mp3 there is w_qing.pcm here.
     */
    public static final String WEATHER_QING = "w_qing.pcm";
    public static final String WEATHER_DUOYUN = "w_duoyun.pcm";
    public static final String WEATHER_WU = "w_wu.pcm";
    public static final String WEATHER_FUCHEN = "w_fuchen.pcm";
    public static final String WEATHER_ZHENYU = "w_zhenyu.pcm";
    public static final String WEATHER_YANGSHA = "w_yangsha.pcm";
    public static final String WEATHER_QIANGSHACHENBAO = "w_qiangshachenbao.pcm";
    public static final String WEATHER_MAI = "w_mai.pcm";
    public static final String WEATHER_YIN = "w_yin.pcm";
    public static final String WEATHER_QINGWU = "w_qingwu.pcm";
    public static final String WEATHER_LONGJUANFENG = "w_longjuanfeng.pcm";
    public static final String WEATHER_SHACHENBAO = "w_shachenbao.pcm";
    public static final String WEATHER_XIAOYU = "w_xiaoyu.pcm";
    public static final String WEATHER_DONGYU = "w_dongyu.pcm";
    public static final String WEATHER_DAYU = "w_dayu.pcm";
    public static final String WEATHER_BAOYU = "w_baoyu.pcm";
    public static final String WEATHER_DABAOYU = "w_dabaoyu.pcm";
    public static final String WEATHER_TEDABAOYU = "w_tedabaoyu.pcm";
    public static final String WEATHER_YUJIAXUE = "w_yujiaxue.pcm";
    public static final String WEATHER_XIAOXUE = "w_xiaoxue.pcm";
    public static final String WEATHER_DAXUE = "w_daxue.pcm";
    public static final String WEATHER_BAOXUE = "w_baoxue.pcm";
    public static final String WEATHER_ZHENXUE = "w_zhenxue.pcm";
    public static final String WEATHER_JU = "w_ju.pcm";
    public static final String WEATHER_LEIZHENYU = "w_leizhenyu.pcm";
    public static final String WEATHER_LEIZHENYU_BINGBAO = "w_leizhenyubingbanyoubingbao.pcm";

    /**
     * As in Mp3Resources, each range condition has its own clip file.
     */
    public static final String WEATHER_XIAOYU_TO_ZHONGYU = "w_xiaoyudaozhongyu.pcm";
    public static final String WEATHER_DAYU_TO_BAOYU = "w_dayudaobaoyu.pcm";
    public static final String WEATHER_BAOYU_TO_DABAOYU = "w_baoyudaodabaoyu.pcm";
    public static final String WEATHER_DABAOYU_TO_TEDABAOYU = "w_dabaoyudaotedabaoyu.pcm";
    public static final String WEATHER_RUOGAO_CHUIXUE = "w_ruogaochuixue.pcm";
    public static final String WEATHER_XIAOXUE_TO_ZHONGXUE = "w_xiaoxuedaozhongxue.pcm";
    public static final String WEATHER_ZHONGXUE_TO_DAXUE = "w_zhongxuedaodaxue.pcm";
    public static final String WEATHER_DAXUE_TO_BAOXUE = "w_daxuedaobaoxue.pcm";
    public static final String WEATHER_ZHONGYU = "w_zhongyu.pcm";
    public static final String WEATHER_ZHONGYU_TO_DAYU = "w_zhongyudaodayu.pcm";
    public static final String WEATHER_ZHONGXUE = "w_zhongxue.pcm";

    /**
     * This t_ group holds only TIME_DIAN and TIME_FEN.
     */
    public static final String TIME_DIAN = "t_dian.pcm";
    public static final String TIME_FEN = "t_fen.pcm";

    /**
     * TIME_NOW sits in this d_ phrase group, not with the t_ time clips, so a search by the t_
     * prefix misses it.
     */
    public static final String GREETING_MORNING = "d_shangwuhao.pcm";
    public static final String GREETING_EVENING = "d_wanshanghao.pcm";
    public static final String GREETING_AFTERNOON = "d_xiawuhao.pcm";
    public static final String GREETING_EARLY_MORNING = "d_zaoshanghao.pcm";
    public static final String TIME_NOW = "d_xianzaishi.pcm";
    public static final String WISH_HAVE_GOOD_DAY = "d_zhuninjintianyukuai.pcm";
    public static final String ALARM_CLOCK = "d_360clockalarmforyou.pcm";
    public static final String TODAY_WEATHER = "d_jintiantianqi.pcm";

    /**
     * Same degree_ names as Mp3Resources, with the .pcm suffix.
     */
    public static final String DEGREE_BELOW_ZERO = "degree_lingxia.pcm";
    public static final String DEGREE_CELSIUS = "degree_sheshidu.pcm";
    public static final String DEGREE_TO = "degree_dao.pcm";
    public static final String DEGREE_DU = "degree_du.pcm";
    public static final String DEGREE_TEMPERATURE = "degree_wendu.pcm";

    /**
     * DIGIT_k names n_k.pcm for k from 0 to 10, eleven clips; no number above 10 has its own file.
     */
    public static final String DIGIT_0 = "n_0.pcm";
    public static final String DIGIT_1 = "n_1.pcm";
    public static final String DIGIT_2 = "n_2.pcm";
    public static final String DIGIT_3 = "n_3.pcm";
    public static final String DIGIT_4 = "n_4.pcm";
    public static final String DIGIT_5 = "n_5.pcm";
    public static final String DIGIT_6 = "n_6.pcm";
    public static final String DIGIT_7 = "n_7.pcm";
    public static final String DIGIT_8 = "n_8.pcm";
    public static final String DIGIT_9 = "n_9.pcm";
    public static final String DIGIT_10 = "n_10.pcm";

    //TTS 引擎名称
    public static final String TTS_ENGINE = "xunfei";

    /**
     * Holds the same value as VOICE_NAME_NVSHENG above, so the two constants are interchangeable
     * in any comparison.
     */
    public static final String VOICE_NVSHENG = "putonghua_nvsheng";

    public static final String VOICE_NANSHENG = "putonghua_nansheng";

    public static final String VOICE_XIAOLUOLI = "putonghua_xiaoluoli";

    public static final String VOICE_TONGSHENG = "putonghua_tongsheng";

    /**
     * This value begins with the VOICE_NVSHENG value followed by an underscore, so a startsWith
     * test against VOICE_NVSHENG also matches it; only equals tells the two apart.
     */
    public static final String VOICE_NVSHENG_LIANGLI = "putonghua_nvsheng_liangli";

}
