package qiku.xtime.ui.worldclock;

import java.util.Comparator;

/**
 * Orders cities by their current GMT offset, west to east; cities of one offset by name.
 */
public class ZoneComparator implements Comparator<CityInfo> {
    private final NameComparator nameComparator = new NameComparator();

    @Override
    public int compare(CityInfo a, CityInfo b) {
        // Compared numerically, so "9.0" comes before "10.0" and "-3.5" before "5.5". A
        // non-numeric offset throws.
        int byZone = Float.compare(Float.parseFloat(a.gmtOffset), Float.parseFloat(b.gmtOffset));
        return byZone != 0 ? byZone : nameComparator.compare(a, b);
    }
}
