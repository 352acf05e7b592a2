package qiku.xtime.ui.showring;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Test double for the "media" provider: audio rows per volume, backed by real small files. */
public class FakeMediaStore extends ContentProvider {
    /**
     * The lists are static so the instance Robolectric creates and the static helpers share the
     * same rows. install() empties them for each test.
     */
    static final List<Object[]> internal = new ArrayList<>();
    static final List<Object[]> external = new ArrayList<>();
    /**
     * This column order matches the row arrays built in addAudio.
     */
    private static final String[] COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM};

    /** Registers the provider, clears its rows and the ring singletons left by earlier tests. */
    public static void install() throws Exception {
        internal.clear();
        external.clear();
        // The authority "media" is the one MediaStore URIs use, so audio queries are routed to
        // this provider.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // Both singletons are cleared before AppState.init, so they hold this test's application
        // and not one left by an earlier test.
        resetStatic(AppState.class, "context");
        resetStatic(RingManager.class, "instance");
        AppState.init(org.robolectric.RuntimeEnvironment.getApplication());
        // Drops media info registered by earlier tests.
        ShadowMediaPlayer.resetStaticState();
    }

    private static void resetStatic(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Adds a playable audio file under dir and its MediaStore row; returns its path. */
    public static String addAudio(boolean isInternal, File dir, String displayName, String artist) throws Exception {
        dir.mkdirs();
        File file = new File(dir, displayName);
        java.nio.file.Files.write(file.toPath(), new byte[256]);
        List<Object[]> rows = isInternal ? internal : external;
        String title = displayName.substring(0, displayName.lastIndexOf('.'));
        rows.add(new Object[]{rows.size() + 1, title, displayName, file.getPath(), artist, "album"});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        return file.getPath();
    }

    /** Idles the main looper until the check holds; the lists load on a background executor. */
    public static void waitFor(java.util.function.BooleanSupplier check) throws InterruptedException {
        for (int i = 0; i < 100 && !check.getAsBoolean(); i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> all = java.util.Arrays.asList(COLUMNS);
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor c = new MatrixCursor(columns);
        for (Object[] row : uri.getPathSegments().get(0).equals("internal") ? internal : external) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                int at = all.indexOf(columns[i]);
                values[i] = at < 0 ? null : row[at];
            }
            c.addRow(values);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
