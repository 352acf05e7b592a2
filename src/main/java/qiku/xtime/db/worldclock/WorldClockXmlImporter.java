/*
 * Loads city rows into world_clock from an XML stream by running SQL taken from the XML itself.
 * The constructor creates a pull parser, advances it to the root element and reads the city count
 * from that element's first attribute. importCities continues from that position to the end of the
 * document. For each city element, it appends the element's first attribute to a fixed INSERT
 * prefix and executes the result on the database it was given. The constructor and importCities
 * share the parser position, so importCities depends on the constructor having stopped at the
 * root.
 */
package qiku.xtime.db.worldclock;

import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import qiku.xtime.ui.main.TraceLog;

public class WorldClockXmlImporter {

   private  String encoding = "UTF-8";

   private  String ROOT_TAG = "worldclock";
   private  String CITY_TAG = "onecity";
    /**
     * Names nine columns, so each city attribute must supply the rest of the statement, such as a
     * VALUES clause with nine values in this order.
     */
    private static String INSERT_SQL ="insert into "
            + "world_clock(city_id,mcc_id,city_name_zh,city_name_en,city_name_tai,timezone_id,gmt,pinyin,"
            + "py_first_letter)";


    private InputStream input;
    /**
     * Only logged; the import reads until END_DOCUMENT rather than counting entries.
     */
    private int cityCount;
    private XmlPullParser parser;
    public boolean imported;
    private CityEntryParser entryParser;
    SQLiteDatabase database = null;
    public WorldClockXmlImporter(InputStream input,SQLiteDatabase database)
            throws IOException, XmlPullParserException {
        this.input = input;

        parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(this.input, encoding);
        this.database=database;
        int event;
        // advance to the root tag and read the city count from it
        while ((event = parser.getEventType()) != XmlPullParser.END_DOCUMENT) {
            String nodeName = parser.getName();
            if (event == XmlPullParser.START_TAG && ROOT_TAG.equals(nodeName)) {
                // The count is taken from the root's first attribute by position, whatever its
                // name. A non-numeric value throws NumberFormatException, and when there is no
                // root element cityCount stays 0.
                cityCount = Integer.parseInt(parser.getAttributeValue(0));
                TraceLog.debug("have " + cityCount + " city");
                break;
            }
            event = parser.next();
        }
        entryParser = new CityEntryParser();
    }

    public void importCities() throws Exception
    {
        TraceLog.debug("readXML()");
        int event;
        // Starts where the constructor stopped, on the root tag, which handleCityTag ignores
        // because only the city tag name matches.
        while ((event = parser.getEventType()) != XmlPullParser.END_DOCUMENT) {
            String nodeName = parser.getName();
            switch (event) {
                case XmlPullParser.START_TAG:
                    entryParser.handleCityTag(parser, nodeName);
                    break;
            }
            event = parser.next();
        }
    }

    public class CityEntryParser {
        String cityValues =null;
        void onStartTag(XmlPullParser parser, String nodeName) {

        }

        // the first attribute holds the VALUES part of the insert statement
        void handleCityTag(XmlPullParser parser, String nodeName)throws XmlPullParserException, IOException {
            if (CITY_TAG.equals(nodeName)) {
                // Reads the outer parser field, which is the same object importCities passes in,
                // and takes attribute 0 by position.
                cityValues = WorldClockXmlImporter.this.parser.getAttributeValue(0);
                cityValues=INSERT_SQL+"  "+cityValues;
                // No transaction is begun here, so each city is its own statement. A failing entry
                // throws out of importCities and leaves the earlier rows in place.
                database.execSQL(cityValues);
            }

        }

        void onEndTag(XmlPullParser parser, String nodeName) {

        }
    }

}
