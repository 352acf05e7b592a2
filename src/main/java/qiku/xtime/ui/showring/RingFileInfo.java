/*
 * Holds one ring file's metadata in public fields and lets it travel in a Parcel through the
 * Parcelable contract. writeToParcel and the Parcel constructor form a pair, and their field order
 * and types must stay identical. clone gives a field-by-field copy that shares the same String
 * instances.
 */
package qiku.xtime.ui.showring;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class RingFileInfo implements Parcelable, Cloneable {
    private final static String TAG = "RingFileInfo";
    public long id;// 铃声id
    public long cpid;// 提供者id
    public String name;
    public String fname;
    public String path;
    public long ringFileSize;
    public int downloadTimes;
    public boolean isCharge;
    public int channel;
    public String imageUrl; // 图片路径
    public String intro; // 铃声简介



    public RingFileInfo() {

    }

    @Override
    public RingFileInfo clone() throws CloneNotSupportedException {
        RingFileInfo o = null;
        try {
            o = (RingFileInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "e=" + e);
        }
        return o;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in this fixed order: id, cpid, name, fname, path, size, download
        // count, charge flag, channel, image URL and intro; the Parcel constructor must read them
        // back in exactly the same sequence.
        dest.writeLong(id);
        dest.writeLong(cpid);
        dest.writeString(name);
        dest.writeString(fname);
        dest.writeString(path);
        dest.writeLong(ringFileSize);
        dest.writeInt(downloadTimes);
        // The boolean travels as an int, 1 or 0, and the reader treats only exactly 1 as true.
        dest.writeInt(isCharge ? 1 : 0);
        dest.writeInt(channel);
        dest.writeString(imageUrl);
        dest.writeString(intro);


    }

    public static final Parcelable.Creator<RingFileInfo> CREATOR = new Parcelable.Creator<RingFileInfo>() {
        @Override
        public RingFileInfo createFromParcel(Parcel source) {
            return new RingFileInfo(source);
        }

        @Override
        public RingFileInfo[] newArray(int size) {
            return new RingFileInfo[size];
        }
    };

    /**
     * CREATOR calls this constructor to rebuild an instance from a parcel produced by
     * writeToParcel.
     */
    public RingFileInfo(Parcel source) {
        id = source.readLong();
        cpid = source.readLong();
        name = source.readString();
        fname = source.readString();
        path = source.readString();
        ringFileSize = source.readLong();
        downloadTimes = source.readInt();
        isCharge = (source.readInt() == 1);
        channel = source.readInt();
        imageUrl = source.readString();
        intro = source.readString();

    }

}
