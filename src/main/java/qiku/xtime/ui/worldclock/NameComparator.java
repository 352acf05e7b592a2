package qiku.xtime.ui.worldclock;

import java.util.Comparator;

/**
 * Orders cities by their index key (sortKey), then by name.
 */
public class NameComparator implements Comparator<CityInfo> {

    @Override
    public int compare(CityInfo a, CityInfo b) {
        // Keys are upper-cased names, so case only matters through name, which breaks ties.
        int byKey = a.sortKey.compareTo(b.sortKey);
        return byKey != 0 ? byKey : a.name.compareTo(b.name);
    }
}
