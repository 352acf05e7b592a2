package com.norrinix.e;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.norrinix.config.ReaperConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

/**
 * Activation-record files for ReaperLocalActiveChecker: "hold" files directly in the shared data
 * directory (/data/data), which outlive the app's own data, or else private files of the app.
 */
public class ActiveTimeFiles {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final File HOLD_DIR = new File(Environment.getDataDirectory(), "data");
    private static boolean holdPermission;

    /** Natural days from the stored first-activation time stamp to today; 0 when none is stored. */
    public static int activeDays(Context context) {
        String record = checkHoldPermission(context) && holdFileExists(ReaperConfig.REAPER_ACTIVATE_FILENAME)
                ? readHoldFile(ReaperConfig.REAPER_ACTIVATE_FILENAME)
                : readOwnFile(context, ReaperConfig.REAPER_ACTIVATE_FILENAME);
        if (TextUtils.isEmpty(record)) {
            return 0;
        }
        try {
            long stamp = Long.parseLong(JSONObject.parseObject(record).getString(ReaperConfig.TIME_STAMP));
            return Math.max(0, (int) (dayNumber(System.currentTimeMillis()) - dayNumber(stamp)));
        } catch (Exception ex) {
            return 0;
        }
    }

    /** Whether hold files can be written; remembered for {@link #hasHoldPermission()}. */
    public static boolean checkHoldPermission(Context context) {
        holdPermission = HOLD_DIR.isDirectory() && HOLD_DIR.canWrite();
        return holdPermission;
    }

    public static boolean hasHoldPermission() {
        return holdPermission;
    }

    /** Whole days in a time span in ms. */
    public static int wholeDays(long deltaMs) {
        return (int) (deltaMs / DAY_MS);
    }

    public static void writeHoldFile(Context context, String name, String value) {
        write(new File(HOLD_DIR, name), value);
    }

    public static void writeOwnFile(Context context, String name, String value) {
        write(new File(context.getFilesDir(), name), value);
    }

    public static boolean holdFileExists(String name) {
        return new File(HOLD_DIR, name).exists();
    }

    public static boolean ownFileExists(Context context, String name) {
        return new File(context.getFilesDir(), name).exists();
    }

    public static String readHoldFile(String name) {
        return read(new File(HOLD_DIR, name));
    }

    public static String readOwnFile(Context context, String name) {
        return read(new File(context.getFilesDir(), name));
    }

    private static long dayNumber(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return (millis + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / DAY_MS;
    }

    private static void write(File file, String value) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (Exception ex) {
            return null;
        }
    }
}
