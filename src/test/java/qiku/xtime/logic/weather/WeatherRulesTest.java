package qiku.xtime.logic.weather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.dalrira.android.xtime.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import qiku.xtime.logic.weather_appconf.PinyinConverter;
import qiku.xtime.logic.weather_appconf.WeatherCodeMapper;
import qiku.xtime.logic.weather_appconf.WeatherInfoParser;
import qiku.xtime.logic.weather_appconf.WeatherManager;

@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {

    /**
     * formatCity fills the given array rather than returning one: slot 0 is the display name and
     * slot 1 the pinyin.
     */
    private static String[] city(String province, String city, String district) {
        String[] out = new String[3];
        WeatherInfoParser.formatCity(province, city, district, out);
        return out;
    }

    @Test
    public void weatherCodeGivesTextAndIcon() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(app.getString(R.string.Widget_Cloudy), WeatherCodeMapper.getWeatherDescription("1"));
        // Fog's code 32 shares the localized fog text; codes the table lacks give "".
        assertEquals(app.getString(R.string.Widget_Foggy), WeatherCodeMapper.getWeatherDescription("32"));
        assertEquals("", WeatherCodeMapper.getWeatherDescription("777"));

        // Code 0 has a night variant, while code 8 gives the same icon by day and night. Code 100
        // falls back to w2, and negative codes give the no-data image.
        assertEquals("clockweather_w5", WeatherManager.getWeatherIconName(8, false));
        assertEquals("clockweather_w1_night", WeatherManager.getWeatherIconName(0, true));
        assertEquals("clockweather_w5", WeatherManager.getWeatherIconName(8, true));
        assertEquals("clockweather_w2", WeatherManager.getWeatherIconName(100, false));
        assertEquals("weather_nodate_img", WeatherManager.getWeatherIconName(-3, false));
        // The resource id resolves the same icon name as getWeatherIconName.
        assertEquals(R.drawable.clockweather_w5, (int) WeatherManager.getWeatherIconResId(app, 8, false));
    }

    @Test
    public void cityNamesAreShortened() {
        // A city name loses its trailing 市 unless a district is given, and then the district wins.
        // Long names are cut with "..", and an empty province gives "未知".
        assertEquals("深圳", city("广东省", "深圳市", "")[0]);
        assertEquals("南山区", city("广东省", "深圳市", "南山区")[0]);
        assertEquals("朝阳区", city("北京市", "北京市", "朝阳区")[0]);
        assertEquals("上海", city("上海市", "上海市", "")[0]);
        assertEquals("香港市", city("香港特别行政区", "九龙", "油尖旺区")[0]);
        assertEquals("延边朝鲜族自治州", city("吉林省", "延边朝鲜族自治州", "")[0]);
        assertEquals("新疆维吾尔自..", city("新疆", "乌鲁木齐市", "新疆维吾尔自治区直辖")[0]);
        assertEquals("未知", city("", "深圳市", "")[0]);
    }

    @Test
    public void cityPinyinIsCapitalizedSyllables() {
        assertArrayEquals(new String[]{"shen", "zhen"}, PinyinConverter.getInstance().toPinyinStrings("深圳"));
        // A null input gives one empty string, not an empty array.
        assertArrayEquals(new String[]{""}, PinyinConverter.getInstance().toPinyinStrings(null));
        // Each syllable is capitalized and the syllables are joined, with the trailing 市 dropped
        // first.
        assertEquals("ShenZhen", city("广东省", "深圳市", "")[1]);
        assertEquals("ChengDu", city("四川省", "成都市", "")[1]);
        assertEquals("WuLuMuQi", city("新疆维吾尔自治区", "乌鲁木齐市", "")[1]);
    }

    @Test
    public void storedWeatherWithoutTimeIsSkippedWhenLookingUpADay() {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<WeatherInfo> stored = new ArrayList<WeatherInfo>();
        // The first stored entry has no time; the lookup by date must pass over it rather than
        // fail on it.
        stored.add(new WeatherInfo());
        WeatherInfo today = new WeatherInfo();
        today.setWeatherDesc("多云");
        today.setTime("2024-03-05 07:00");
        stored.add(today);
        // This is written to the file in the app's files directory that getWeatherByDate reads.
        WeatherXmlManager.saveToXml(stored, app.getFilesDir() + "/WeatherData.xml");

        assertEquals("多云", new WeatherXmlManager().getWeatherByDate(app, "2024-03-05").getWeatherDesc());
    }
}
