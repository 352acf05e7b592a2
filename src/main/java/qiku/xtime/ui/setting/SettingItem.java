/*
 * Plain row data whose flags the settings adapter reads to pick the row's layout and widgets.
 */
package qiku.xtime.ui.setting;

public class SettingItem {
    public boolean isDivider = false;
    public boolean hasSwitch = false;
    public boolean hasArrow = false;
    public boolean showDivider = true;
    public String title;
    public String subtitle = "";
}
