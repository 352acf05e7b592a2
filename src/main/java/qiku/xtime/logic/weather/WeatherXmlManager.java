/*
 * Saves WeatherInfo records to an XML file and reads them back, then looks up one record by date.
 * saveToXml builds a weathers document with one weather element per record, each with six child
 * tags. parseXml reads that format with the nested SAX handler, which keeps the last finished list
 * in a static field. getWeatherByDate and getTodayWeather both read WeatherData.xml from the app's
 * files directory through parseXml. They return the first record whose time starts with the wanted
 * date.
 */
package qiku.xtime.logic.weather;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

import qiku.xtime.ui.main.TraceLog;

/**
 * WeatherXmlManager 类用于存取自定义xml的管理类。
 */
public class WeatherXmlManager {

    /**
     * 将天气信息列表保存至xml文件中。
     * @param weatherList
     * @param fileName
     */
    public static void saveToXml(ArrayList<WeatherInfo> weatherList, String fileName) {
        fileName.substring(fileName.lastIndexOf("/") + 1, fileName.lastIndexOf("."));
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        // A null or empty list returns at once, so any existing file at fileName is left
        // untouched.
        if (weatherList == null || weatherList.size() == 0) {
            return;
        }

        if (weatherList.size() > 0) {
            try {
                // 设置文件保存格式
                serializer.setOutput(writer);
                serializer.startDocument("UTF-8", true);
                serializer.startTag("", "weathers");

                // 填充天气信息
                for (int i = 0; i < weatherList.size(); i++) {
                    WeatherInfo weatherInfo = weatherList.get(i);
                    serializer.startTag("", "weather");
                    serializer.startTag("", "city_id");
                    // Appending an empty string turns a null field into the text "null", so
                    // reading the file back gives the string "null" rather than a null reference.
                    serializer.text(weatherInfo.getCityId() + "");
                    serializer.endTag("", "city_id");
                    serializer.startTag("", "city_name");
                    serializer.text(weatherInfo.getCityName() + "");
                    serializer.endTag("", "city_name");
                    serializer.startTag("", "temp_high");
                    serializer.text(weatherInfo.getTempHigh() + "");
                    serializer.endTag("", "temp_high");
                    serializer.startTag("", "temp_low");
                    serializer.text(weatherInfo.getTempLow() + "");
                    serializer.endTag("", "temp_low");
                    serializer.startTag("", "weather_desc_cn");
                    serializer.text(weatherInfo.getWeatherDesc() + "");
                    serializer.endTag("", "weather_desc_cn");
                    serializer.startTag("", "time");
                    serializer.text(weatherInfo.getTime() + "");
                    serializer.endTag("", "time");
                    serializer.endTag("", "weather");
                }

                serializer.endTag("", "weathers");
                serializer.endDocument();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            BufferedWriter bufferedWriter = null;
            BufferedReader bufferedReader = null;
            File file;
            try {
                // Any old file is deleted, and the in-memory XML is then copied into a new file in
                // chunks of up to 1024 characters.
                file = new File(fileName);
                if (file.exists()) {
                    file.delete();
                }

                bufferedReader = new BufferedReader(new StringReader(writer.toString()));
                bufferedWriter = new BufferedWriter(new FileWriter(file));
                char[] buffer = new char[1024];
                int length = -1;
                while ((length = bufferedReader.read(buffer)) != -1) {
                    bufferedWriter.write(buffer, 0, length);
                }
                bufferedWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Both streams are closed here even when the copy fails. A failure while closing
                // the reader skips closing the writer.
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                    if (bufferedWriter != null) {
                        bufferedWriter.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 解析xml文件，获取天气信息列表。
     * @param fileName
     * @return weatherList 返回天气信息列表
     */
    public static ArrayList<WeatherInfo> parseXml(String fileName) {
        // Builds a SAX reader, connects a fresh handler and parses the file. All parse and I/O
        // errors are printed rather than thrown.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        WeatherXmlHandler handler = new WeatherXmlHandler();
        ArrayList<WeatherInfo> weatherList = new ArrayList<WeatherInfo>();
        try {
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            // 禁止解析外部实体
            try {
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e) {
                e.printStackTrace();
            }
            xmlReader.setContentHandler(handler);
            xmlReader.parse(new InputSource(new FileInputStream(new File(
                    fileName))));
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The result comes from the handler's static cache, not its own items. If parsing fails
        // before endDocument, the caller gets the list from the last parse that finished, or null
        // if none has.
        weatherList = handler.getCachedItems();
        return weatherList;
    }

    /**
     * xml文件的解析类。
     */
    static class WeatherXmlHandler extends DefaultHandler {
        /** 自定义天气信息实体对象 */

        private WeatherInfo currentItem;
        /**
         * Collects records during a single parse and is replaced at each startDocument.
         */
        public ArrayList<WeatherInfo> items;
        /**
         * Shared by all handler instances. It holds the list from the most recent parse that
         * reached endDocument.
         */
        private static ArrayList<WeatherInfo> cachedItems;
        private String currentTag;
        /**
         * Gathers the text of the current element across several characters calls.
         */
        private StringBuilder textBuffer = new StringBuilder();

        public ArrayList<WeatherInfo> getCachedItems() {
            return cachedItems;
        }

        public void setCachedItems(ArrayList<WeatherInfo> cachedItems) {
            WeatherXmlHandler.cachedItems = cachedItems;
        }

        public String getCurrentTag() {
            return currentTag;
        }

        public void setCurrentTag(String currentTag) {
            this.currentTag = currentTag;
        }

        @Override
        public void startDocument() throws SAXException {
            // A new list per document, so records from an earlier parse never mix into this one.
            items = new ArrayList<WeatherInfo>();
        }

        @Override
        public void endDocument() throws SAXException {
            // Publishes the finished list to the shared cache that parseXml reads.
            setCachedItems(items);
            getCachedItems();
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            currentTag = localName;
            // Clearing the buffer means each element's text starts empty. currentTag ends up as
            // qName, which the tag comparisons below rely on.
            textBuffer.setLength(0);
            if (qName.equals("weather")) {
                // Field values land on this object, so field tags are expected inside a weather
                // element.
                currentItem = new WeatherInfo();
            }
            currentTag = qName;
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            // A record joins the list only when its weather element closes.
            if (qName.equals("weather")) {
                items.add(currentItem);
            }
            // Clearing the tag makes the parser ignore whitespace between a closing tag and the
            // next opening tag.
            currentTag = null;
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            // 解析标签中的文本
            if (currentTag != null) {
                // Text can arrive in several calls, so each call rewrites the field with all text
                // gathered so far. For example, "Sun" and then "ny" set the description first to
                // "Sun" and then to "Sunny".
                textBuffer.append(ch, start, length);
                String val = textBuffer.toString();
                if (currentTag.equals("city_id")) {
                    currentItem.setCityId(val);
                } else if (currentTag.equals("city_name")) {
                    currentItem.setCityName(val);
                } else if (currentTag.equals("temp_high")) {
                    currentItem.setTempHigh(val);
                } else if (currentTag.equals("temp_low")) {
                    currentItem.setTempLow(val);
                } else if (currentTag.equals("weather_desc_cn")) {
                    currentItem.setWeatherDesc(val);
                } else if (currentTag.equals("time")) {
                    currentItem.setTime(val);
                }
            }
        }
    }
    
    /**
     * 从存储的离线天气信息文件获取指定日期的天气
     * @param context
     * @param date 要查询的日期，格式为yyyy-mm-dd
     * @return info 指定日期的天气信息
     */
    public WeatherInfo getWeatherByDate(Context context, String date) {
        // Reads WeatherData.xml from the app's files directory. Returns null when the file is
        // missing, when parsing yields no list, or when no record matches date.
        ArrayList<WeatherInfo> info = new ArrayList<WeatherInfo>();
        String newFileName = context.getFilesDir().getAbsolutePath() + "/" + "WeatherData" + ".xml";
        File xmlFile = new File(newFileName);
        WeatherInfo w = null;
        String updateTime;
        if (xmlFile != null && xmlFile.exists()) {
            info = WeatherXmlManager.parseXml(newFileName);
        } else {
            TraceLog.debug("WeatherData.xml is not exist!");
            return null;
        }
        
        if (info == null) {
            return w;
        }
        
        for (int i = 0; i < info.size(); i++) {
            updateTime = info.get(i).getTime();
            // Only the first 10 characters are compared, the yyyy-MM-dd part. A time shorter than
            // 10 characters is compared whole and can match only an identical date string.
            if (updateTime != null && updateTime.length() >= 10) {
                // 只取前10位为“2016-02-01”格式
                updateTime = info.get(i).getTime().substring(0, 10);
            }

            // 如果传入的时间字符串和解析出的时间字符串相同，则视为同一天的天气信息
            if (updateTime != null && updateTime.equals(date)) {
                // The first matching record wins; later records for the same day are ignored.
                w = info.get(i);
                break;
            }
        }
        return w;
    }
    
    /**
     * 从存储的离线天气信息文件获取当前日期的天气
     * @param context
     * @return info 当前日期的天气信息
     */
    public WeatherInfo getTodayWeather(Context context) {
        ArrayList<WeatherInfo> info = new ArrayList<WeatherInfo>();
        // Starting with an empty object means that when no record matches today, the caller gets a
        // WeatherInfo with all fields null instead of null. A missing file or a null list still
        // returns null.
        WeatherInfo w = new WeatherInfo();
        String updateTime;
        String today;
        
        // Today's date comes from the device clock in the same yyyy-MM-dd form, so it compares
        // directly with the truncated record times.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
        today = sDateFormat.format(Calendar.getInstance().getTime());
        
        String newFileName = context.getFilesDir().getAbsolutePath() + "/" + "WeatherData" + ".xml";
        File xmlFile = new File(newFileName);
        if (xmlFile != null && xmlFile.exists()) {
            info = WeatherXmlManager.parseXml(newFileName);
        } else {
            TraceLog.debug("WeatherData.xml is not exist!");
            return null;
        }
        
        if (info == null) {
            return null;
        }
        
        for (int i = 0; i < info.size(); i++) {
            updateTime = info.get(i).getTime();
            if (updateTime != null && updateTime.length() >= 10) {
                updateTime = info.get(i).getTime().substring(0, 10);
            }

            if (updateTime != null && updateTime.equals(today)) {
                w = info.get(i);
                break;
            }
        }
        return w;
    }
}
