package com.norrinix.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The stored download and install state of one ad app, keyed by the ad's uuid.
 */
public class ReaperDownloadInfo implements Parcelable {
    /**
     * New objects start in STATE_NONE (-1). No state uses 0.
     */
    public static final int STATE_NONE = -1;
    public static final int STATE_PENDING = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_DOWNLOADED = 4;
    public static final int STATE_DOWNLOAD_FAILED = 5;
    public static final int STATE_INSTALLING = 6;
    public static final int STATE_INSTALLED = 7;
    public static final int STATE_INSTALL_FAILED = 8;

    public String uuid;
    public String package_name;
    public int download_state = STATE_NONE;
    public int download_progress;
    public String file_path;

    public ReaperDownloadInfo() {
    }

    public ReaperDownloadInfo(String uuid, String packageName, int state, int progress,
                              String filePath) {
        this.uuid = uuid;
        this.package_name = packageName;
        this.download_state = state;
        this.download_progress = progress;
        this.file_path = filePath;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. A new field must go in the
     * same position in both.
     */
    protected ReaperDownloadInfo(Parcel in) {
        uuid = in.readString();
        package_name = in.readString();
        download_state = in.readInt();
        download_progress = in.readInt();
        file_path = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(package_name);
        dest.writeInt(download_state);
        dest.writeInt(download_progress);
        dest.writeString(file_path);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    public static final Creator<ReaperDownloadInfo> CREATOR = new Creator<ReaperDownloadInfo>() {
        @Override
        public ReaperDownloadInfo createFromParcel(Parcel in) {
            return new ReaperDownloadInfo(in);
        }

        @Override
        public ReaperDownloadInfo[] newArray(int size) {
            return new ReaperDownloadInfo[size];
        }
    };
}
