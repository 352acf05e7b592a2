/*
 * Stores typed values in an Android SharedPreferences file opened in private mode, keeping every
 * value as a string. Booleans become "TRUE" or "FALSE", numbers go through String.valueOf, and
 * byte arrays become quoted-printable text. All writes go through one editor created in the
 * constructor and reach storage only when commit is called, while reads go straight to the
 * preferences object. The getters return the caller's default when a key is missing.
 */
package qiku.xtime.db.worldclock;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.QuotedPrintableCodec;

/**
 * Shared preferences wrapper that keeps every value as a string.
 */
public class PrefsStore {

    /**
     * Charset given to the codec and used to turn encoded bytes back into a String.
     */
    private static final String ENCODING = "utf-8";
    /**
     * Only this exact text reads back as true, so a stored "true" or "True" reads as false.
     */
    private static final String TRUE_VALUE = "TRUE";
    private static final String TAG = "QK_Xtime";

    private SharedPreferences prefs = null;
    /**
     * One editor shared by every put method; its changes pile up until commit.
     */
    private SharedPreferences.Editor editor = null;

    /**
     * s is the preferences file name, so two instances with the same name share data.
     */
    public PrefsStore(Context context, String s) {
        prefs = context.getSharedPreferences(s, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    protected String getString(String p) {
        return prefs.getString(p, null);
    }

    /**
     * Only queues the change in the editor.
     */
    protected void putString(String p, String v) {
        editor.putString(p, v);
    }

    // byte arrays are stored quoted-printable encoded
    public void putBytes(String p, byte[] v) {
        // Quoted-printable keeps printable ASCII and escapes the rest, for example the bytes of
        // "a=b" are stored as "a=3Db". If the charset is unsupported the exception is printed and
        // nothing is stored.
        try {
            v = new QuotedPrintableCodec(ENCODING).encode(v);
            putString(p, new String(v, ENCODING));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues a clear of every key; it takes effect at the next commit.
     */
    public void clear() {
        editor.clear();
    }

    public byte[] getBytes(String p, byte[] def) {
        String str = getString(p);
        byte[] result = def;
        if (str != null) {
            byte[] data = str.getBytes();
            try {
                // A missing key returns def, but text that fails to decode returns null rather
                // than def.
                result = new QuotedPrintableCodec(ENCODING).decode(data);
            } catch (DecoderException e) {
                e.printStackTrace();
                result = null;
            }
        }
        return result;
    }

    public boolean getBoolean(String p, boolean def) {
        String str = getString(p);
        boolean result = def;
        if (str != null) {
            // A present value that is not exactly "TRUE" gives false, not def.
            result = false;
            if (str.equals(TRUE_VALUE)) {
                result = true;
            }
        }
        return result;
    }

    public void putBoolean(String p, boolean v) {
        putString(p, v ? TRUE_VALUE : "FALSE");
    }

    public int getInt(String p, int def) {
        String str = getString(p);
        int result = def;
        if (str != null) {
            try {
                // For example "12" gives 12, while "abc" or "12.5" leaves def.
                result = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                // keep the default
            }
        }
        return result;
    }

    public void putInt(String p, int v) {
        putString(p, String.valueOf(v));
    }

    public long getLong(String p, long def) {
        String str = getString(p);
        long result = def;
        if (str != null) {
            try {
                // Text outside the long range also throws NumberFormatException, so def is kept.
                result = Long.parseLong(str);
            } catch (NumberFormatException e) {
                // keep the default
            }
        }
        return result;
    }

    public void putLong(String p, long v) {
        putString(p, String.valueOf(v));
    }

    public String getStringOrDefault(String p, String def) {
        String result = getString(p);

        if (result == null) {
            result = def;
        }
        return result;
    }

    /**
     * Public form of putString, with the same deferred write.
     */
    public void setString(String p, String v) {
        putString(p, v);
    }

    /**
     * Writes the queued changes synchronously and returns whether the write succeeded.
     */
    public boolean commit() {
        return editor.commit();
    }

}
