/*
 * Collects shared values: Intent action strings, extra, Bundle and preference keys, resource
 * directory and file names, file suffixes, system property names, and plain int, long, float and
 * boolean codes. Nothing here holds state or runs code; callers read the fields through the class
 * name. Every field is static final and set from a constant, so javac copies its value into each
 * class that reads it, and a changed value reaches only classes recompiled afterward. Many int
 * groups reuse the same small numbers, so a bare value does not show which group it came from.
 */
package qiku.xtime.ui.showring;

/**
 * Every member is a static field reached through the class name, so nothing here depends on
 * creating an instance.
 */
public class AppConstants {
	/**
	 * The RESULT_CODE_ names carry their own values, so a name tells the number but not the
	 * outcome it reports. The ten values are distinct, so all of them can be case labels in one
	 * switch. Yet 80, 96, 112 and 128 also appear among the SIZE_ values further down, so a bare
	 * int can match either group.
	 */
	public static final int RESULT_CODE_145 = 145;
	public static final int RESULT_CODE_80 = 80;
	public static final int RESULT_CODE_81 = 81;
	public static final int RESULT_CODE_82 = 82;
	public static final int RESULT_CODE_96 = 96;
	public static final int RESULT_CODE_112 = 112;
	public static final int RESULT_CODE_128 = 128;
	public static final int RESULT_CODE_129 = 129;
	public static final int RESULT_CODE_131 = 131;
	public static final int RESULT_CODE_160 = 160;

	/**
	 * Extra keys are matched by exact, case-sensitive String equality, so the sending side and the
	 * reading side should both use the field rather than retyping its text.
	 */
	public static final String THEME_DETAIL_FROM_KEY = "is_from_themedetail";

	public static final String WALLPAPER_FRAGMENT_ID_KEY = "wallpaper_fragment_id";

	/**
	 * MODE_ values run 0, 1, 2 and then 4 through 10, with no constant for 3. Anything that treats
	 * them as consecutive indexes, such as an array of eleven slots, has one slot with no name.
	 */
	public static final int MODE_0 = 0;
	public static final int MODE_1 = 1;
	public static final int MODE_2 = 2;
	public static final int MODE_4 = 4;
	public static final int MODE_5 = 5;
	public static final int MODE_6 = 6;
	public static final int MODE_7 = 7;
	public static final int MODE_8 = 8;
	public static final int MODE_9 = 9;
	public static final int MODE_10 = 10;

	/**
	 * music and record
	 */
	public static final String MUSIC_OR_RECORD_KEY = "music_or_record";

	/**
	 * STATE_0 and STATE_1 form a two-valued pair. STATE_NONE below uses -1, which lies outside
	 * that pair, so an unset state cannot be mistaken for either.
	 */
	public static final int STATE_0 = 0;
	public static final int STATE_1 = 1;

	public static final int STATE_NONE = -1;

	/**
	 * This is an int, while the DELAY_MS_ values further down are longs; an int widens to long
	 * without a cast wherever a long delay is expected.
	 */
	public static final int DEFAULT_DELAY_500 = 500;

	/**
	 * components resource path
	 */
	public static final String LOCKSCREEN_DIR = "lockscreen";
	/**
	 * Each directory value is a single name with no path separator, so it has to be joined onto a
	 * parent directory before it names a real location.
	 */
	public static final String LOCKSCREEN_DYNAMIC_DIR = "lockscreen_dynamic";
	public static final String LOCKSCREEN_TIANTIAN_DIR = "lockscreen_tiantianlocker";
	/**
	 * A bare file name with its .xml extension; like the directory names, it carries no parent
	 * path.
	 */
	public static final String LOCKSCREEN_DESCRIPTION_FILE = "lockscreen_description.xml";
	public static final String CONTACTS_DIR = "contacts";
	public static final String MMS_DIR = "mms";
	public static final String ICON_DIR = "icon";

	/**
	 * SWITCH_OFF and SWITCH_ON share 0 and 1 with the STATE_, STYLE_, KIND_, SORT_, SOURCE_,
	 * OPTION_ and FLAG_ groups. All of them are plain ints, so the compiler cannot stop a value
	 * from one group being passed where another group is expected.
	 */
	public static final int SWITCH_OFF = 0;
	public static final int SWITCH_ON = 1;

	public static final int STYLE_0 = 0;
	public static final int STYLE_1 = 1;

	public static final int KIND_0 = 0;
	public static final int KIND_1 = 1;

	public static final int SORT_0 = 0;
	public static final int SORT_1 = 1;

	public static final int SOURCE_0 = 0;
	public static final int SOURCE_1 = 1;
	public static final int SOURCE_2 = 2;
	/**
	 * SOURCE_NONE takes -1, outside the 0 to 2 range of the named sources; it is the same sentinel
	 * as STATE_NONE and INVALID_VALUE.
	 */
	public static final int SOURCE_NONE = -1;

	/**
	 * Intent key
	 */
	public static final String THEME_PATH_KEY = "theme_path_key";

	public static final String LOCAL_COLOR_KEY = "local_color_key";

	public static final String EFFECT_KEY = "effect_key";

	public static final String FONT_KEY = "font_key";

	public static final String FONT_TYPE_KEY = "font_type";

	public static final String LOCKSCREEN_KEY = "lockscreen_key";

	public static final int LAYOUT_0 = 0;

	public static final String RING_KEY = "ring_key";

	/**
	 * ITEM_ values run without gaps from 0 to 13, fourteen in all, so each can index an array of
	 * length 14.
	 */
	public static final int ITEM_0 = 0;
	public static final int ITEM_1 = 1;
	public static final int ITEM_2 = 2;
	public static final int ITEM_3 = 3;
	public static final int ITEM_4 = 4;
	public static final int ITEM_5 = 5;
	public static final int ITEM_6 = 6;
	public static final int ITEM_7 = 7;
	public static final int ITEM_8 = 8;
	public static final int ITEM_9 = 9;
	public static final int ITEM_10 = 10;
	public static final int ITEM_11 = 11;
	public static final int ITEM_12 = 12;
	public static final int ITEM_13 = 13;

	public static final String EFFECT_TYPE_KEY = "effect_type";

	/**
	 * EFFECT_NONE is 0 and the named effects start at 1, so comparing against EFFECT_NONE
	 * separates "no effect" from every named one.
	 */
	public static final int EFFECT_FIRST = 1;
	public static final int EFFECT_SECOND = 2;
	public static final int EFFECT_NONE = 0;

	/**
	 * EFFECT_THIRD holds 2, the same as EFFECT_SECOND, and EFFECT_FOURTH holds 1, the same as
	 * EFFECT_FIRST. An == test cannot tell either pair apart, and a switch may list only one
	 * constant from each pair as a case label, or it will not compile.
	 */
	public static final int EFFECT_THIRD = 2;

	public static final int EFFECT_FOURTH = 1;

	/**
	 * theme components
	 */
	public static final String COMMON_DIR = "common";
	/**
	 * These component directory names are single path segments, like the lockscreen names above,
	 * and must likewise be joined onto a parent path.
	 */
	public static final String WIDGET_DIR = "widget";
	public static final String IME_DIR = "ime";
	public static final String DYNAMIC_DIR = "dynamic";
	public static final String TIANTIANLOCKER_DIR = "tiantianlocker";

	/**
	 * System
	 */
	public static final String LOCAL_THEME_INDEX_KEY = "local_theme_index";

	/**
	 * This action and the next differ only in one word. An IntentFilter matches the whole action
	 * string exactly, so registering for one never delivers the other.
	 */
	public static final String RESET_ALL_CFGPARAM_ACTION = "launcher.qiku.android.intent.action.RESET_ALL_CFGPARAM";

	public static final String RESETED_ALL_CFGPARAM_ACTION = "launcher.qiku.android.intent.action.RESETED_ALL_CFGPARAM";

	/**
	 * Action
	 */
	public static final String KEYGUARD_WALLPAPER_SET_ACTION = "com.dalrira.android.qikushow.keyguardwallpaper.set";

	/**
	 * The wallpaper action strings share one prefix and differ only in their last segment. Intent
	 * resolution compares the full text, so any change to one segment stops it matching a filter
	 * written with the old text.
	 */
	public static final String LAUNCHER_WALLPAPER_SET_ACTION = "com.dalrira.android.qikushow.launcherwallpaper.set";

	public static final String LAUNCHER_MENU_WALLPAPER_SET_ACTION = "com.dalrira.android.qikushow.launchermenuwallpaper.set";

	public static final String SET_WALLPAPER_SUCCESS_ACTION = "com.dalrira.android.qikushow.SET_WALLPAPER_SUCCESS";

	public static final String LOCAL_WALLPAPER_UPDATE_ACTION = "com.dalrira.coolshow.update.localwallpaper";

	public static final String ONLINE_LARGE_WALLPAPER_PREVIEW_ACTION = "com.dalrira.android.qikushow.onlinelarge.wallpaper.preview";
	
	public static final String START_MORE_CONTENT_GRID_ACTION = "com.dalrira.android.qikushow.START_MORE_CONTENT_GRID";
	public static final int MORE_CONTENT_0 = 0;
	public static final int MORE_CONTENT_1 = 1;
	public static final int MORE_CONTENT_2 = 2;

	/**
	 * From here on, action strings use a different prefix from those above; the prefix is part of
	 * the exact text that Intent resolution compares.
	 */
	public static final String SELECT_WALLPAPER_ACTION = "com.yulong.android.coolshow.select.wallpaper";

	public static final String WALLPAPER_PREVIEW_ACTION = "com.yulong.android.coolshow.wallpaper.preview";

	public static final String THEME_SORT_ACTIVITY_ACTION = "com.yulong.android.coolshow.theme.sort.activity";

	public static final String WALLPAPER_SORT_ACTIVITY_ACTION = "com.yulong.android.coolshow.wallpaper.sort.activity";
	
	public static final String WALLPAPER_POSITION_KEY = "wallpaper_position";

	public static final int POSITION_0 = 0;
	/**
	 * POSITION_0 and POSITION_ZERO both hold 0, so either one compares equal wherever the other is
	 * expected.
	 */
	public static final int POSITION_ZERO = 0;
	public static final int POSITION_ONE = 1;
	

	public static final String RESUME_TO_DEFAULT_ACTION = "com.yulong.android.resume.to.default";

	public static final String FINISH_WALLPAPER_ACTIVITY_ACTION = "com.yulong.android.finish.wallpaper.activity";

	public static final String FINISH_LOCAL_COLOR_ACTION = "com.yulong.android.finish.local.color.activity";

	public static final String FINISH_EFFECT_ACTION = "com.yulong.android.finish.effect.activity";

	public static final String FINISH_FONT_ACTION = "com.yulong.android.finish.font.activity";

	public static final String FINISH_LOCKSCREEN_ACTION = "com.yulong.android.finish.lockscreen.activity";

	/**
	 * STATUS_ values are 1, 3, 4 and 5; there is no constant for 0 or 2.
	 */
	public static final int STATUS_1 = 1;
	public static final int STATUS_3 = 3;

	public static final int STATUS_4 = 4;

	public static final int STATUS_5 = 5;

	public static final String DEFAULT_NAME = "default";

	/**
	 * google lockscreen package name
	 */
	public static final String GOOGLE_LOCKSCREEN_PACKAGE = "com.example.googlelockscreen";

	/**
	 * Broadcast
	 */
	public static final String LOCKSCREEN_DELETE_SUCCESS_ACTION = "com.dalrira.android.qikushow.LOCKSCREEN_DELETE_SUCCESS";

	public static final String LIVEPAPER_DELETE_SUCCESS_ACTION = "com.dalrira.android.qikushow.LIVEPAPER_DELETE_SUCCESS";

	public static final String MUSIC_RECORD_LIST_ACTION = "com.dalrira.android.qikushow.MUISC_RECORD_LIST";

	public static final String SAVE_WALLPAPER_FINISH_ACTION = "com.dalrira.android.qikushow.SAVE_WALLPAPER_FINISH";
	
	public static final String SET_WALLPAPER_KEYGUARD_ACTION = "com.dalrira.android.qikushow.SET_WALLPAPER_KERGUARD";
	
	public static final String RETURN_FILEPATH_KEY = "return_filepath";

	public static final String START_THEME_ACTION = "com.dalrira.android.qikushow.START_THEME";

	public static final String START_DYNAMIC_WALLPAPER_ACTION = "com.yulong.android.coolshow.START_DYNAMIC_WALLPAPER";

	public static final String WALLPAPER_CROP_ACTION = "com.yulong.android.coolshow.wallpaper.CROP";

	public static final String START_WALLPAPER_KEY = "start_wallpaper_key";

	public static final String WALLPAPER_START_ACTION = "com.dalrira.android.qikushow.WALLPAPER_START";

	public static final String LANTERN_SWITCH_ACTION = "com.dalrira.android.qikushow.wallpaper.LANTER_SWITCH";

	public static final String LANTERN_ADD_ACTION = "com.dalrira.android.qikushow.wallpaper.LANTER_ADD";

	public static final String LANTERN_DETAIL_ACTION = "com.dalrira.android.qikushow.wallpaper.LANTER_DETAIL";

	public static final String DOWNLOAD_START_ACTION = "com.dalrira.android.qikushow.DOWNLOAD_START";

	public static final String START_SETTING_ACTION = "com.dalrira.android.qikushow.START_SETTING";

	/**
	 * This is the same text as the platform's Intent.ACTION_MUSIC_PLAYER, so it resolves to
	 * whatever activity declares that action.
	 */
	public static final String MUSIC_PLAYER_ACTION = "android.intent.action.MUSIC_PLAYER";

	public static final String START_LIVE_WALLPAPER_ACTION = "com.dalrira.android.qikushow.START_LIVE_WALLPAPER";

	public static final String HIDE_APP_ACTION = "com.dalrira.android.launcher3.hideapp";

	public static final String LOCKSCREEN_TEXT_ACTIVITY_ACTION = "com.dalrira.android.qikushow.LOCKSCREEN_TEXT_ACITIVTY";

	public static final String LOCAL_LOCKSCREEN_INDEX_KEY = "local_lockscreen_index";

	/**
	 * ASPECT_RATIO_1 through ASPECT_RATIO_4 all hold 0.6199f (ASPECT_RATIO_1 is declared much
	 * further down), while ASPECT_RATIO_5 holds 0.2963f. As floats they keep about seven
	 * significant digits, so results computed from them should be compared with a tolerance rather
	 * than ==.
	 */
	public static final float ASPECT_RATIO_2 = 0.6199f;

	public static final float ASPECT_RATIO_3 = 0.6199f;
	public static final float ASPECT_RATIO_4 = 0.6199f;

	public static final float ASPECT_RATIO_5 = 0.2963f;

	/**
	 * FLAG_0 and FLAG_1, along with FLAG_ONE further down, are plain ints; FLAG_1 and FLAG_ONE
	 * both hold 1.
	 */
	public static final int FLAG_0 = 0;

	public static final int FLAG_1 = 1;

	/**
	 * These are bare ints with no unit in the code. SCREEN_HEIGHT_LARGE (854) is above
	 * SCREEN_HEIGHT_MEDIUM (800), so in a chain of >= tests the large value has to be checked
	 * first, or its branch is never reached.
	 */
	public static final int SCREEN_WIDTH_SMALL = 480;

	public static final int SCREEN_HEIGHT_LARGE = 854;
	
	public static final int SCREEN_HEIGHT_MEDIUM = 800;

	/**
	 * The model strings contain a space and mixed case, so an equals test against them is
	 * sensitive to both; equalsIgnoreCase would relax only the case.
	 */
	public static final String DEVICE_MODEL_8720L = "Coolpad 8720L";
	
	public static final String DEVICE_MODEL_8705 = "Coolpad 8705";
	
	public static final String DEVICE_MODEL_7295C = "Coolpad 7295C";

	/**
	 * UAC
	 */
	public static final String LOGIN_ACTION = "com.dalrira.account.LOGIN";
	public static final String LOGOUT_ACTION = "com.dalrira.account.LOGOUT";
	public static final String LOGIN_INTERNAL_ACTION = "com.dalrira.account.LOGIN_INTERNAL";
	public static final String LOGOUT_INTERNAL_ACTION = "com.dalrira.account.LOGOUT_INTERNAL";
	public static final String MODIFY_HEADICON_INTERNAL_ACTION = "com.dalrira.account.MODIFY_HEADICON_INTERNAL";
	public static final String UAC_LOGIN_ACTION = "com.coolcloud.uac.LOGIN";
	public static final String UAC_LOGOUT_ACTION = "com.coolcloud.uac.LOGOUT";
	public static final String MODIFY_HEADICON_ACTION = "com.dalrira.account.modify_headIcon";
	
	public static final String INIT_USER_SCORE_COMPLETED_ACTION = "com.yulong.android.coolshow.INIT_USERSCORE_COMPLETED";

	public static final String EVENT_START_ACTION = "com.yulong.android.coolshow.event.start";

	public static final String EVENT_READY_ACTION = "com.yulong.android.coolshow.event.ready";

	public static final String SIDEMENU_PUSH_TYPE_UPDATE_ACTION = "com.yulong.android.coolshow.sidemenu.pushtype.update";
	
	
	
	public static final String SETTINGS_PREFS_NAME = "coolshow_settings";
	public static final String NEXT_UPGRADE_TIP_TIME_KEY = "next_upgrade_tip_time";
	
	public static final String LOCAL_COLOR_ACTIVITY_ACTION = "com.yulong.android.coolshow.local.color.activity";
	
	public static final String IME_THEME_ACTIVITY_ACTION = "com.yulong.android.coolshow.ime.theme.activity";
	
	public static final String EFFECT_LIST_ACTIVITY_ACTION = "com.yulong.android.coolshow.effect.list.activity";
	
	public static final String SET_THEME_SUCCESS_ACTION = "com.yulong.android.coolshowsettings.setThemeSuccess";
	
	public static final String WALLPAPER_SETTING_SERVICE_ACTION = "com.yulong.android.coolshow.wallpaper.setting.service";
	
	public static final String WALLPAPER_LANTERN_SCHEDULE_ACTION = "com.yulong.android.coolshow.wallpaper.lantern.schedule";
	
	public static final String RING_ACTIVITY_ACTION = "com.yulong.android.coolshow.ring.activity";
	public static final String FONT_CHANGE_ACTIVITY_ACTION = "com.yulong.android.coolshow.font.change.activity";
	public static final String LOCKSCREEN_ACTIVITY_ACTION = "com.yulong.android.coolshow.lockscreen.activity";
	public static final String LOCKSCREEN_PRE_ACTIVITY_ACTION = "com.yulong.android.coolshow.lockscreen.pre.activity";
	public static final String VLIFE_WALLPAPER_PRE_ACTIVITY_ACTION = "com.yulong.android.coolshow.vlife_wallpaper.pre.activity";
	
	//cpush
	public static final String NOTIFICATION_CLICK_ACTION = "com.yulong.android.NOTIFICATION_CLICK_INTENT";
	public static final String NOTIFICATION_DELETE_ACTION = "com.yulong.android.NOTIFICATION_DELETE_INTENT";
	public static final String CPUSH_SEND_MESSAGE_ACTION = "com.yulong.android.cpush.action.sendmessage";
	public static final String ACTION_RECEIVE = "action_receive";
    public static final String ACTION_DELETE = "action_delete";
    public static final String ACTION_CLICK = "action_click";
    /**
     * PUSH_TYPE_4 is the String "4", not an int, so it matches a received value only in a text
     * comparison such as equals on a String. It never matches an int 4.
     */
    public static final String PUSH_TYPE_4 = "4";
	
    public static final String SPRITE_LOCKSCREEN_SETTING_ACTION = "com.yulong.android.coolshowsettings.spriteLockscreen";
    
    public static final String DELETE_RING_ACTION = "com.yulong.android.coolshow.deletering";
    
  	public static final String FONT_PREVIEW_ACTION = "com.yulong.android.coolshow.FONT_PREVIEW";
  	public static final String ONLINE_FONT_PREVIEW_ACTION = "com.yulong.android.coolshow.ONLINEFONT_PREVIEW";
  	public static final String FONT_UPDATE_ACTION = "com.yulong.coolshow.update.font";
  	public static final String SEARCH_RESULT_ACTION = "com.yulong.android.coolshow.SEARCH_RESULT";
  	public static final String LOCKSCREEN_SET_SUCCESS_ACTION = "com.yulong.android.coolshow.LOCKSCREEN_SET_SUCCESS";
  	public static final float ASPECT_RATIO_1 = 0.6199f;
  	public static final String LOCAL_DYNAMIC_WALLPAPER_INDEX_KEY = "local_dynamicwallpaper_index";
  	public static final String LOCAL_FONT_INDEX_KEY = "local_font_index";
  	public static final String TYPE_KEY = "type";
  	public static final String DETAIL_THEME_TYPE_KEY = "detail_theme_type";
  	/**已购key**/
  	public static final String BOUGHT_TYPE_KEY = "bought_type";
  	/**
  	 * CODE_17 to CODE_20 are consecutive, so a range test from 17 to 20 inclusive covers all four.
  	 */
  	public static final int CODE_17 = 17;
  	public static final int CODE_18 = 18;
  	public static final int CODE_19 = 19;
  	public static final int CODE_20 = 20;
  	public static final String WALLPAPER_TYPE_KEY = "wallpaper_type_key";
  	public static final String TITLE_KEY = "title_key";
  	public static final int FLAG_ONE = 1;
  	/**
  	 * SIZE_ values step by 16 from 16 to 144, except that 114 and 113 sit between 112 and 128 and
  	 * are declared in reverse order. Code that assumes every SIZE_ value is a multiple of 16 fails
  	 * for those two.
  	 */
  	public static final int SIZE_16 = 16;
  	public static final int SIZE_32 = 32;
  	public static final int SIZE_48 = 48;
  	public static final int SIZE_64 = 64;
  	public static final int SIZE_80 = 80;
  	public static final int SIZE_96 = 96;
  	public static final int SIZE_112 = 112;
  	public static final int SIZE_114 = 114;
  	public static final int SIZE_113 = 113;
  	public static final int SIZE_128 = 128;
  	public static final int SIZE_144 = 144;
  	/**
  	 * These delays are long literals with an L suffix; DELAY_MS_400 follows DELAY_MS_3000, so the
  	 * group is not declared in ascending order.
  	 */
  	public static final long DELAY_MS_300 = 300L;
  	public static final long DELAY_MS_3000 = 3000L;
  	public static final long DELAY_MS_400 = 400L;

  	/**
  	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. The value itself fits in an int, but an int tops out at
  	 * 2,147,483,647, about 24.9 days of milliseconds. Multiplying an int day count by this long
  	 * constant promotes the product to long, so 30 days gives 2,592,000,000 without overflow.
  	 */
  	public static final long ONE_DAY_MS = 86400000L;

  	public static final int TYPE_INDEX_0 = 0;
  	public static final int TYPE_INDEX_1 = 1;
  	public static final int TYPE_INDEX_2 = 2;

  	/**
  	 * Each suffix starts with a dot, so it can be appended to a base name as it stands, and a file
  	 * name can be tested with endsWith.
  	 */
  	public static final String IBIMUYU_LOCKSCREEN_SUFFIX = ".ibimuyu_lockscreen";
  	public static final String DYNAMIC_LOCKSCREEN_SUFFIX = ".dynamic_lockscreen";
  	public static final String TIANTIANLOCKER_LOCKSCREEN_SUFFIX = ".tiantianlocker_lockscreen";

  	/**
  	 * PAGE_ values start at 1, while the CATEGORY_ values below start at 0, so PAGE_1 is the first
  	 * of its group but CATEGORY_1 is the second of its group.
  	 */
  	public static final int PAGE_1 = 1;
  	public static final int PAGE_2 = 2;
  	public static final int PAGE_3 = 3;
  	public static final int PAGE_4 = 4;

  	public static final int CATEGORY_0 = 0;
  	public static final int CATEGORY_1 = 1;
  	public static final int CATEGORY_2 = 2;
  	public static final int CATEGORY_3 = 3;

  	/**
  	 * These are system property names with the persist. prefix, which Android keeps across
  	 * reboots. A property like this is read through SystemProperties, as ReflectUtil.isAbroad does
  	 * for another one.
  	 */
  	public static final String OPERATORS_MODE_PROPERTY = "persist.yulong.operators.mode";
  	public static final String ALL_MODE_OPERATOR_PROPERTY = "persist.yulong.allmode.operator";

  	public static final String FROM_BANNER_KEY = "from_banner";
  	public static final String FROM_BANNER_ID_KEY = "from_banner_id";
  	public static final String COLUMN_POSITION_KEY = "column_position";
  	public static final String AUTO_CLOSABLE_KEY = "autoclosable";

  	public static final int OPTION_0 = 0;
  	public static final int OPTION_1 = 1;

  	public static final int STEP_1 = 1;
  	public static final int STEP_2 = 2;
  	public static final int STEP_3 = 3;
  	public static final int STEP_4 = 4;
  	public static final int STEP_5 = 5;

  	/**
  	 * This text matches the key under which the platform Activity stores its fragments' state in
  	 * the saved-instance Bundle.
  	 */
  	public static final String FRAGMENTS_STATE_KEY = "android:fragments";
  	public static final String SUPPORT_FRAGMENTS_STATE_KEY = "Android:support:fragments";

  	public static final String DOWNLOADED = "downloaded";
  	public static final String LOCAL = "local";
  	public static final String THEME_TYPE_KEY = "theme_type";
  	public static final String BANNER_INFO_KEY = "banner_info";

  	/**
  	 * INVALID_VALUE shares -1 with STATE_NONE and SOURCE_NONE, so the three cannot be told apart
  	 * by value.
  	 */
  	public static final int CODE_420 = 420;
  	public static final int CODE_511 = 511;
  	public static final int INVALID_VALUE = -1;

  	public static final String DELETE_UPDATE_RESOURCE_KEY = "delete_update_resource";
  	public static final String COLLECT_SUCCESS_KEY = "collect_sucess";
  	public static final String CANCEL_COLLECT_SUCCESS_KEY = "cancel_collect_sucess";
  	public static final String OPERATE_COLLECT_SUCCESS_CPID_KEY = "operate_collect_sucess_cpid";
  	public static final String SYSTEMUI_AUTOLOCK_KEY = "systemui_autolock";

  	/**
  	 * These booleans are compile-time constants, so javac leaves the body of an if on
  	 * BOOL_FALSE_1, BOOL_FALSE_2 or BOOL_FALSE_3 out of the class file. Flipping one takes effect
  	 * only once each class that uses it is recompiled.
  	 */
  	public static final boolean BOOL_FALSE_1 = false;
  	public static final boolean BOOL_FALSE_2 = false;
  	public static final boolean BOOL_FALSE_3 = false;
  	public static final boolean BOOL_TRUE = true;

  	public static final String UPDATE_FONT_TYPE_KEY = "update_font_type";
  	public static final int UPDATE_TYPE_0 = 0;
  	public static final int UPDATE_TYPE_1 = 1;

  	public static final String SWITCH_SCREEN_MAGAZINE_KEY = "switch_screen_magazine";
  	/**
  	 * This is not the platform's android.intent.action.BOOT_COMPLETED. A receiver filtering on
  	 * this string gets only broadcasts sent with exactly this text.
  	 */
  	public static final String BOOT_COMPLETED_ACTION = "uitechno.android.intent.action.BOOT_COMPLETED";
  	public static final String TEST_SERVICE_ACTION = "com.yulong.android.coolshow.intent.testservice";
  	public static final String FORM_SERVICE_ACTION = "com.yulong.android.coolshow.intent.formservice";
  	public static final String OPEN_LOG_ACTION = "com.yulong.android.coolshow.intent.openlog";
  	public static final String STRICT_MODE_ACTION = "com.yulong.android.coolshow.intent.strict_mode";
  	public static final String SWITCH_HOST_ACTION = "com.yulong.android.coolshow.intent.switch_host";
  	/**
  	 * SIGN_FAIL is lowercase and contains a space, so any comparison has to match that exact text.
  	 */
  	public static final String SIGN_FAIL = "sign fail";

  	/**
  	 * PREV_ICON_SMALL begins with the full text of PREV_ICON, so a startsWith test on PREV_ICON
  	 * matches both; use equals to tell them apart.
  	 */
  	public static final String PREV_MAIN = "prev_main";
  	public static final String PREV_ICON_SMALL = "prev_icon_small";
  	public static final String PREV_ICON = "prev_icon";
  	public static final String PREV_CONTACT = "prev_contact";
  	public static final String PREV_MMS = "prev_mms";

}
