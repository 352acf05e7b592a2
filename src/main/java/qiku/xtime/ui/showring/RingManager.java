/*
 * Keeps one shared instance that collects ring files from the MediaStore and manages playback and
 * audio focus. Rings come from three sources: internal audio under a chosen folder, external
 * music, and external recordings. queryRingsByName rebuilds a shared list that starts with three
 * placeholder entries, and the list accessors and containsRingName then read or change that same
 * list. The class also holds a RingPlayer and requests and abandons audio focus through one stored
 * listener. It converts between Uri and file path in both directions, and at construction it reads
 * a network type over a raw binder call into a static flag.
 */
package qiku.xtime.ui.showring;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dalrira.android.xtime.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import qiku.xtime.logic.utils.XtimeUtils;
import qiku.xtime.ui.main.TraceLog;

public class RingManager
{
    static final String TAG = "RingManager";
    public static final String RINGTONE_DIR = "/system/media/audio/ringtones/";
    public static final String NOTIFICATION_DIR = "/system/media/audio/notifications/";
    // ringtone configuration property
    public static final String PROP_RINGTONE = "ro.config.ringtone";
    public static final String PROP_RINGTONE_2 = "ro.config.ringtone_2";
    public static final String PROP_NOTIFICATION_SOUND = "ro.config.notification_sound";
    public static final String COOLPAD_SYSTEM_SERVICE = "coolpadSystem";

    /**
     * Created eagerly, set to null by releaseMediaPlayer, and rebuilt on demand by getMediaPlayer.
     */
    private RingPlayer mediaPlayer = new RingPlayer();
    /**
     * Shared list that queryRingsByName clears and refills. getRingFiles hands out this same
     * object, so callers see and change the live list.
     */
    private ArrayList<RingFileInfo> ringFiles = new ArrayList();
    /**
     * Only created and returned here. Whoever calls getRingFilesByType fills the per-type lists in
     * place.
     */
    private SparseArray<ArrayList<RingFileInfo>> ringFilesByType = new SparseArray<ArrayList<RingFileInfo>>();
    private static RingManager instance;
    /**
     * addListener does not check for duplicates, and removeListener removes only the first equal
     * entry, so a listener added twice needs two removals.
     */
    ArrayList<RingSetListener> listeners = new ArrayList();
    /**
     * Read while the field is initialised, so AppState must already hold a context before the
     * first getInstance call. "audio" is the value of Context.AUDIO_SERVICE.
     */
    private AudioManager audioManager = (AudioManager)AppState.getInstance().getContext().getSystemService("audio");
    private AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * Fetched by a reflective call to the app context's getSystemService, using the same name as
     * COOLPAD_SYSTEM_SERVICE.
     */
    private Object coolpadService = ReflectUtil.invokeMethod(AppState.getInstance().getContext(), "getSystemService", new Class[] { String.class }, new Object[] { "coolpadSystem" });
    private String networkType;
    private static final String QUOTE = "\"";
    /**
     * _ID appears twice and the fourth entry is the content URI wrapped in double quotes rather
     * than a plain column name. readRingFiles looks up columns by name, so their positions here do
     * not matter to it.
     */
    private static final String[] musicProjection = {
    	    MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            QUOTE + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + QUOTE,
            MediaStore.Audio.Media.TITLE_KEY,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_RINGTONE,
    		};

    /**
     * Same column list as musicProjection. It is used only by queryRecordCursor.
     */
    private static final String[] recordProjection = {
    	    MediaStore.Audio.Media._ID,
    	    MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
    	    QUOTE + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + QUOTE,
            MediaStore.Audio.Media.TITLE_KEY,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_RINGTONE,
    };

    /**
     * Static, so it outlives clearInstance. Only loadNetworkType sets it.
     */
    private static boolean systemNetwork = false;
    
    /**
     * Always reports the alarm stream, whatever kind of ring is being handled.
     */
    public static int getAudioStreamType() {
		return AudioManager.STREAM_ALARM;
	}
    
    /**
     * Each field holds one fixed-width slot of the tag, decoded and trimmed.
     */
    public static class Id3Tag {
    	public String title;
		public String artist;
		public String album;
		public String year;
		public String comment;
    	
		// Reads the 128-byte ID3v1 tag at the end of an MP3 file.
		public static Id3Tag readId3Tag(String path){
			File file = new File(path);
			if (!file.exists()){
				return null;
			}
			Id3Tag tag = new Id3Tag();
			byte[] tagArray = new byte[128];
			try {
				RandomAccessFile mp3r = new RandomAccessFile(file, "r");
				// A file shorter than 128 bytes gives a negative offset here. seek then throws,
				// and the catch below returns null.
				mp3r.seek(mp3r.length() - 128);
				mp3r.read(tagArray);
				mp3r.close();
				if (tagArray.length != 128){
					throw new IOException("MP3标签信息数据长度不合法!");
				} else if (!"TAG".equalsIgnoreCase(new String(tagArray, 0, 3))){
					throw new IOException("MP3标签信息数据格式不正确!");
				}
				// The slots are title at bytes 3–32, artist 33–62, album 63–92, year 93–96 and
				// comment 97–124. Each is decoded as GBK and trimmed.
				tag.title = new String(tagArray, 3, 30, "GBK").trim();
				tag.artist = new String(tagArray, 33, 30, "GBK").trim();
				tag.album = new String(tagArray, 63, 30, "GBK").trim();
				tag.year = new String(tagArray, 93, 4, "GBK").trim();
				tag.comment = new String(tagArray, 97, 28, "GBK").trim();
				return tag;
			} catch (Exception e) {
				TraceLog.debug(TAG, e.getMessage());
			}
			return null;
		}
		
		@Override
		public String toString() {
			StringBuffer buf = new StringBuffer();
			buf.append("title = " + title + "\n");
			buf.append("artist = " + artist + "\n");
			buf.append("album = " + album + "\n");
			buf.append("year = " + year + "\n");
			buf.append("comment = " + comment + "\n");
			return buf.toString();
		}
		
	}

    /**
     * Callback that takes the path of the ring that was set.
     */
    public interface RingSetListener {
        void onRingSetCompleted(String path);
    }

    /**
     * The next getInstance call then builds a new manager, which reruns loadNetworkType.
     */
    private static void clearInstance() {
        instance = null;
    }

    /**
     * Synchronized so that concurrent first calls cannot build two managers. The constructor makes
     * a binder call.
     */
    public static synchronized RingManager getInstance()
    {
        if (instance == null) {
            instance = new RingManager();
        }
        return instance;
    }

    // Reads a property from the uitechno service through a raw binder transaction.
    static String getUitechnoProperty(String group, String key)
    {
      // When the service is not registered, the result is an empty string rather than null.
      IBinder service = ServiceManager.getService("uitechnoService");
      if (service == null) {
        return "";
      }
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      // The order is group, then key, with transaction code 769. One string is read back from the
      // reply.
      data.writeString(group);
      data.writeString(key);
      try
      {
        service.transact(769, data, reply, 0);
        String value = reply.readString();
        data.recycle();
        reply.recycle();
        return value;
      }
      catch (RemoteException e)
      {
        TraceLog.debug(TAG, "e=" + e);
      }
      return "";
    }

    public void addListener(RingSetListener listener)
    {
        this.listeners.add(listener);
    }

    public void removeListener(RingSetListener listener)
    {
        int index = this.listeners.indexOf(listener);
        if (index != -1) {
            this.listeners.remove(index);
        }
    }

    /*
     * Lists the internal rings found under the given folder, after the three default entries.
     */
    public synchronized ArrayList<RingFileInfo> queryRingsByName(String direcory, String needShow, int type) {
		// Placeholders are added first, then internal audio sorted by title key. Only rows whose
		// path contains the folder under one of three roots are kept. For example, with direcory
		// "alarms", "/system/media/audio/alarms/a.ogg" is kept.
		if (!this.ringFiles.isEmpty()) {
			this.ringFiles.clear();
		}
		String[] isAddDefault = {"0", "0"};

		// Real rings therefore start at index 3.
		addDefaultEntries();
		ContentResolver resolver = AppState.getInstance().getContext()
				.getContentResolver();
		Cursor cursor = resolver.query(
				MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null, null,
				MediaStore.Audio.Media.TITLE_KEY);
		if (cursor != null) {
			try {
				int title = cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
				int displayName = cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
				int filePath = cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
				int author = cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
				int album = cursor
						.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);

				while (cursor.moveToNext()) {
					String ringTitle = cursor.getString(title);
					String ringDisplayName = cursor.getString(displayName);
					String ringFilePath = cursor.getString(filePath);
					String ringAuthor = cursor.getString(author);
					String ringAlbum = cursor.getString(album);

					File file = new File(ringFilePath);

					// Media rows whose file is gone are skipped silently.
					if (!file.exists()) {
						continue;
					}

					// The long size is cast to int.
					int size = (int) getFileSize(file);

					RingFileInfo bean = new RingFileInfo();
					// With no title, the display name and album are used. Otherwise the title and
					// artist are used.
					if (TextUtils.isEmpty(ringTitle)) {
						TraceLog.debug("RingManager", "title == null");
						bean.name = ringDisplayName;
						bean.intro = ringAlbum;
					} else {
						bean.name = ringTitle;
						bean.intro = ringAuthor;
					}

					// An empty or "<unknown>" artist replaces the intro with the system-music
					// text, even when the album was chosen above.
					if (TextUtils.isEmpty(ringAuthor)
							|| "<unknown>".equals(ringAuthor)) {
						bean.intro = AppState.getInstance().getContext()
								.getString(R.string.system_music_intro);
					}
					bean.path = ringFilePath;
					bean.ringFileSize = size;
				    // The check uses contains, not startsWith, so the root may appear anywhere in
				    // the path.
				    if (ringFilePath.contains("/system/lib/uitechno/" + direcory)
				    		|| ringFilePath.contains("/system/media/audio/" + direcory)
				    		|| ringFilePath.contains(XtimeUtils.getExternalStoragePath() + "/" + direcory)) {
				    	ringFiles.add(bean);
				    }
				}

			} catch (Exception e) {
				TraceLog.debug("RingManager", "e=" + e);
			} finally {
				cursor.close();
			}
		}

		return ringFiles;
	}

    /**
     * Each entry has an empty path and size 0. The fixed indices 0–2 assume the list is empty, as
     * queryRingsByName makes it. The resulting order is wanghong, music, record.
     */
    private void addDefaultEntries ()
	{
		RingFileInfo music = new RingFileInfo();
		music.name = AppState.getInstance().getContext().getString(R.string.qikushow_music);
		music.ringFileSize = 0;
		music.path = "";

		RingFileInfo record = new RingFileInfo();
		record.name = AppState.getInstance().getContext().getString(R.string.qikushow_record);
		record.ringFileSize = 0;
		record.path = "";

		RingFileInfo wangHong = new RingFileInfo();
		wangHong.name = AppState.getInstance().getContext().getString(R.string.choose_wanghong);
		wangHong.ringFileSize = 0;
		wangHong.path = "";

		ringFiles.add(0, wangHong);
		ringFiles.add(1, music);
		ringFiles.add(2, record);
	}

    public ArrayList<RingFileInfo> getRingFiles() {
        return this.ringFiles;
    }

    public void addRingFile(RingFileInfo fileInfo) {
        this.ringFiles.add(fileInfo);
    }

    public void insertRingFile(RingFileInfo fileInfo, int index) {
        // An index past the end is ignored instead of throwing. A negative index still throws from
        // ArrayList.
        if (index <= this.ringFiles.size()) {
            this.ringFiles.add(index, fileInfo);
        }
    }

    public SparseArray<ArrayList<RingFileInfo>> getRingFilesByType() {
        if (ringFilesByType == null) {
            ringFilesByType =  new SparseArray<ArrayList<RingFileInfo>>();
        }
        return ringFilesByType;
    }

    private RingManager() {
      loadNetworkType();
    }

    public String getPathFromUri(Uri uri) {
        if (uri == null) {
            return "";
        }
        String uriStr = uri.toString();
        String path;
        if (uriStr.startsWith("file")) {
            path = uri.getPath();
        } else {
            if (uriStr.startsWith("content")) {
                return getPathFromContentUri(uri);
            }
            if ((uriStr.startsWith("/system/")) || (uriStr.startsWith("system/"))) {
                path = uriStr;
            } else {
                path = "";
            }
        }
        return path;
    }

    public String getPathFromContentUri(Uri uri) {
        String path = resolveContentPath(uri.getPath());
        if (path == null) {
            return "";
        }
        return path.replace("file://", "");
    }

    /**
     * The text after the last slash must parse as a long id. The volume is chosen by whether
     * "internal" or "external" appears in the path. If neither does, no query runs and the result
     * is null.
     */
    private  String resolveContentPath(String path) {
      if (TextUtils.isEmpty(path)) {
    	  return null;
      }
      if (path.startsWith("file://")) {
    	  return path;
      }
      String[] proj = { "_data" };
      int lastDot = path.lastIndexOf("/");
      // lastDot holds the index of the last slash. With no slash, there is no id and the result is
      // null.
      if (lastDot < 0) {
    	  return null;
      }
      String ringId = path.substring(lastDot + 1, path.length());
      long id;
      try {
          id = Long.parseLong(ringId);
      } catch (NumberFormatException e) {
    	  return null;
      }
      String[] args = { id + "" };
      Cursor c = null;
      String ringPath;
      try {
        if (path.indexOf("internal") > -1) {
          c = AppState.getInstance().getContext().getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, proj, "_id = ?", args, null);
        } else if (path.indexOf("external") > -1) {
          c = AppState.getInstance().getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, "_id = ?", args, null);
        }
        // No match, or no query at all, gives null. The finally block still closes any cursor.
        if ((c == null) || (c.getCount() <= 0)) {
          return null;
        }
        c.moveToFirst();
        ringPath = c.getString(0);
      } finally {
    	  if (c != null) {
    		  c.close();
    	  }
      }
      if (TextUtils.isEmpty(ringPath)) {
    	  return null;
      }
      return "file://" + ringPath;
    }

    /**
     * A null or empty reply falls back to "CG". The static flag becomes true only when the value
     * starts with "S", so "CG" gives false.
     */
    public String loadNetworkType() {
    	networkType = getUitechnoProperty("systemUI", "networkType");
    	TraceLog.debug(TAG, "mNetworkType = " + networkType);
    	if (TextUtils.isEmpty(networkType)) {
    		networkType = "CG";
    	}
    	setSystemNetwork(networkType.startsWith("S"));
    	return networkType;
	}

    public RingPlayer getMediaPlayer() {
        // This rebuilds the player after releaseMediaPlayer has set it to null.
        if (mediaPlayer == null) {
            mediaPlayer = new RingPlayer();
        }
        return mediaPlayer;
    }

    public void setMediaPlayer(RingPlayer player) {
        mediaPlayer = player;
    }

    /**
     * The steps are: stop if playing, mark stopped, release unless already released, drop the
     * reference, then abandon focus. An exception partway through leaves the reference set and
     * focus held.
     */
    public void releaseMediaPlayer() {
        if (mediaPlayer == null) {
            return;
        }
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.setStopped(true);
            if (!mediaPlayer.isReleased()){
            	TraceLog.debug(TAG, "current mediaplayer " + mediaPlayer.toString() + " release!");
            	mediaPlayer.release();
            }
            mediaPlayer = null;
            abandonAudioFocus();
        } catch (Exception e) {
            TraceLog.debug(TAG, "e=" + e);
        }
    }
    /*
     * 从音乐库里面查找音乐
     */
    public ArrayList<RingFileInfo> getMusicRings()
    {
      Cursor cursor = null;
      try
      {
        cursor = queryMusicCursor();
        ArrayList<RingFileInfo> rings = readRingFiles(cursor);
        return rings;
      }
      catch (Exception e)
      {
        TraceLog.debug(TAG, "e=" + e);
        return null;
      }
      finally
      {
        if (cursor != null) {
          cursor.close();
        }
      }
    }
    /*
     * 从音乐库中查找音乐
     */
    private Cursor queryMusicCursor()
    {
      ContentResolver resolver = AppState.getInstance().getContext().getContentResolver();
      return resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
              musicProjection,
    		  MediaStore.Audio.Media.IS_MUSIC + "= 1" +
              " and " + MediaStore.Audio.Media.DATA + " not like '%/My Records/%' " +
              " and " + MediaStore.Audio.Media.DATA + " not like '%/recordings/%' ",
              null,
              MediaStore.Audio.Media.DISPLAY_NAME + " COLLATE LOCALIZED");
    }

    /*
     * 从录音库中查找录音
     */
    public ArrayList<RingFileInfo> getRecordRings()
    {
        Cursor cursor = null;
        try
        {
          cursor = queryRecordCursor();
          ArrayList<RingFileInfo> rings = readRingFiles(cursor);
          return rings;
        }
        catch (Exception e)
        {
          TraceLog.debug(TAG, "e=" + e);
          return null;
        }
        finally
        {
          if (cursor != null) {
            cursor.close();
          }
        }
    }
    /*
     * 从录音库中查找录音
     */
    private Cursor queryRecordCursor()
    {
        ContentResolver resolver = AppState.getInstance().getContext().getContentResolver();
        return resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                recordProjection,
    		  MediaStore.Audio.Media.DATA + " like '%/My Records/Normal Records/%'" +
                " or " + MediaStore.Audio.Media.DATA + " like '%/Recorder/Sound Recorder%'" +
                " or " + MediaStore.Audio.Media.DATA + " like '%/recordings/%'" +
                " or " + MediaStore.Audio.Media.DATA + " like '%/Recording/%'",
                null,
    		  "date_modified DESC, title DESC");
    }

    /**
     * A null cursor gives an empty list. Missing files are skipped. Names go through
     * NameFormatter.formatName, and an empty or "<unknown>" artist becomes the unknown-author
     * text. The cursor is closed here even though callers also close it.
     */
    private ArrayList<RingFileInfo> readRingFiles(Cursor cursor) {
        ArrayList<RingFileInfo> ringFiles = new ArrayList();
        RingFileInfo ringFile = null;
        if (cursor != null) {
            try {
                int title = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
                int filePath = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                int author = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);

                while (cursor.moveToNext()) {
                    String ringTitle = cursor.getString(title);
                    String ringFilePath = cursor.getString(filePath);
                    String ringAuthor = cursor.getString(author);

                    File file = new File(ringFilePath);
                    if (!file.exists()) {
                        continue;
                    }
                    int size = (int) getFileSize(file);

                    ringFile = new RingFileInfo();

                    if (TextUtils.isEmpty(ringAuthor)
                            || "<unknown>".equals(ringAuthor)) {
                        ringFile.intro = AppState.getInstance().getContext()
                                .getString(R.string.unknown_author);
                    } else {
                        ringFile.intro = ringAuthor;
                    }

                    ringFile.name = NameFormatter.formatName(ringTitle);
                    ringFile.path = ringFilePath;
                    ringFile.ringFileSize = size;
                    ringFiles.add(ringFile);
                }
            } catch (Exception e) {
                TraceLog.debug("RingManager", "e=" + e);
            } finally {
                cursor.close();
            }
        }
        int size =  ringFiles.size();
        return ringFiles;
    }

    /**
     * Set this before requestAudioFocus, because abandonAudioFocus needs the same listener and
     * returns false when it is null.
     */
    public void setFocusListener(AudioManager.OnAudioFocusChangeListener listener) {
        focusListener = listener;
    }

    public boolean requestAudioFocus()
    {
      boolean i = false;
      // Stream 2 is STREAM_RING and duration 2 is AUDIOFOCUS_GAIN_TRANSIENT. A result of 1,
      // AUDIOFOCUS_REQUEST_GRANTED, gives true.
      int k = audioManager.requestAudioFocus(focusListener, 2, 2);
      if (1 == k) {
    	  i = true;
      }
      return i;
    }

    public boolean abandonAudioFocus()
    {
      boolean j = false;
      if ((audioManager != null) && (focusListener != null))
      {
        // A result of 1 means the request was granted. Any other value gives false.
        int k = audioManager.abandonAudioFocus(focusListener);
        if (1 == k) {
          j = true;
        }
        return j;
      }
      return false;
    }

    public AudioManager getAudioManager() {
        return audioManager;
    }

    /**
     * The check is case-insensitive against the current list, placeholders included, so "Alarm"
     * matches "ALARM". A null or empty name counts as contained.
     */
    public boolean containsRingName(String name) {
    	boolean flag = false;
        if (TextUtils.isEmpty(name)) {
            flag = true;
            return flag;
        }
        String upperName = name.toUpperCase();
        for (RingFileInfo bean : ringFiles) {
          String beanName = bean.name.toUpperCase();
          if (beanName.equals(upperName)) {
        	  flag = true;
        	  break;
          }
        }
        return flag;
        
      }

    /**
     * The size is the byte count reported by FileInputStream.available(), so it is limited to the
     * int range. A missing file, a directory or an error gives 0.
     */
    public long getFileSize(File f) {
        FileInputStream fis = null;
        long fileSize = 0;
        if (f.exists() && !f.isDirectory()) {
            try {
                fis = new FileInputStream(f);
                fileSize = (long) fis.available();
            } catch (Exception e) {
                TraceLog.debug(TAG, "e=" + e);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e2) {}
                }
            }
        }
        return fileSize;
    }

    private static void setSystemNetwork(boolean systemNetwork) {
        RingManager.systemNetwork = systemNetwork;
    }

    /**
     * Reads the static flag that loadNetworkType set, shared by every instance.
     */
    public boolean isSystemNetwork() {
        return systemNetwork;
    }
    //删除铃声文件
    public void deleteRingFile(RingFileInfo rfi) {
		File file = new File(rfi.path);
		if (!file.exists()) {
			return;
		}
		if (!file.delete()) {
			return;
		}

	}
    
    /**
     * Calls RingtoneManager's per-subscription getter by reflection and casts the result to Uri.
     */
    public static Uri getCardRingtoneUri(Context context, int subId) {
        Uri actualRingtoneUri = (Uri) ReflectUtil.invokeMethod(
                "android.media.RingtoneManager",
                "getActualRingtoneUriBySubId", 
                new Class<?>[]{Context.class, int.class}, 
                new Object[]{context, subId});
        return actualRingtoneUri;
    }
    
    /**
     * Reflective counterpart of getCardRingtoneUri that stores the URI for one subscription.
     */
    public static void setActualRingtoneUri(Context context, int subId, Uri ringToneUri) {
        ReflectUtil.invokeMethod("android.media.RingtoneManager",
        		"setActualRingtoneUriBySubId", 
                new Class<?>[]{Context.class, int.class, Uri.class}, 
                new Object[]{context, subId, ringToneUri});
    }
    

    public Uri getUriForPath(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        Uri uri;
        // The external volume is chosen when the path starts with either non-empty storage root.
        // Otherwise the internal volume is used.
        if ((!TextUtils.isEmpty(XtimeUtils.getExternalStorageRoot()) && filePath.startsWith(XtimeUtils.getExternalStorageRoot())) 
        		|| (!TextUtils.isEmpty(XtimeUtils.getExternalStoragePath()) && filePath.startsWith(XtimeUtils.getExternalStoragePath()))) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        }
        int sound = 0;
        Cursor cursor = null;
        try {
            cursor = AppState.getInstance().getContext().getContentResolver().query(
                    uri, 
                    new String[]{MediaStore.Audio.Media._ID}, 
                    MediaStore.Audio.Media.DATA + " = ?", 
                    new String[]{filePath}, 
                    null);
            // A null cursor throws here. The catch then leaves sound at 0.
            int soundIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            if (cursor.moveToFirst()) {
                sound = cursor.getInt(soundIndex);
            }
        } catch (Exception e) {
            TraceLog.debug(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
        if (sound != 0) {
            return Uri.withAppendedPath(uri, sound + "");
        }
        return Uri.parse("file://" + filePath);
    }
}
