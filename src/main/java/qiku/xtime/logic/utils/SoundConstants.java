package qiku.xtime.logic.utils;

/**
 * 声音资源常量类
 * 用于管理Alarm相关的音频资源URI
 */
public class SoundConstants {

    // 预定义的声音资源URI
    public static final String MUTE_SOUND_URI = "file:///system/media/audio/alarms/Mute.ogg";

}
