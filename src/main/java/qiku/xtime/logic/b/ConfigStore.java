/*
 * Singleton holding one shared ContentItem; the nested Holder creates it on the first getInstance
 * call, and item stays null until setItem.
 */
package qiku.xtime.logic.b;

public class ConfigStore {
	private ConfigStore(){};
	
    private static class Holder{
        private static final ConfigStore instance = new ConfigStore();
    }
	
    public static ConfigStore getInstance() {
        return Holder.instance;
    }
	
	private ContentItem item;

	public ContentItem getItem() {
		return item;
	}

	public void setItem(ContentItem item) {
		this.item = item;
	}
	
}
