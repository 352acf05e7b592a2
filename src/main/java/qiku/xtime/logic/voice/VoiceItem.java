/*
 * Plain mutable holder for one voice pack entry: id, title, md5, size, URL, save and local paths,
 * an extra string, and downloaded and selected flags. None of the setters check their input. Its
 * natural order is ascending sortOrder, so Collections.sort on a list of them puts lower sortOrder
 * first.
 */
package qiku.xtime.logic.voice;

/**
 * 语音包的实体类
 */
public class VoiceItem implements Comparable {

    private int id;
    private String title;
    private String md5;
    private String savePath;
    private int size;
    private String extra;
    private String url;
    private String localPath;
    private boolean downloaded;
    private int sortOrder;
    private boolean selected;

    @Override
    public int compareTo(Object another) {
        return compareBySortOrder((VoiceItem) another);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns the plain difference of the two orders: 3 against 7 gives -4, so this item sorts
     * first, and equal orders give 0. A difference beyond the int range wraps, so
     * Integer.MIN_VALUE against 1 gives a positive result.
     */
    public int compareBySortOrder(VoiceItem another) {
        int sortOrder0 = getSortOrder();
        int sortOrder1 = another.getSortOrder();
        return sortOrder0 - sortOrder1;
    }
}
