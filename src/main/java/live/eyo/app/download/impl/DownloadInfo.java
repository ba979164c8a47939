/*
 * Holds the state of one APK download, stored as a row of the DownloadInfo table keyed by apkId
 * through xUtils annotations and also passed as a Parcel. The four-argument constructor starts a
 * record with a random fuzz value and a file path. resetDownload clears progress for a fresh
 * attempt, and restartTime uses the failure count, the retry delay and the fuzz to decide when to
 * try again. Equality rests on the URI and apkId only.
 */
package live.eyo.app.download.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import live.eyo.app.download.DownloadProgressInfo;
import live.game.DownloadPathResolver;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "DownloadInfo")
public class DownloadInfo implements Parcelable {
    public static final int PAUSE_BY_NETWORK = 1111;
    private static final String LOGTAG = "LVLDL";
    @Column(name = "mUri")
    public String mUri;

    @Column(name = "mIndex")
    public int mIndex;

    @Column(name = "mFileName")
    public String mFileName;

    @Column(name = "mETag")
    public String mETag;

    @Column(name = "mTotalBytes")
    public long mTotalBytes;

    @Column(name = "mCurrentBytes")
    public long mCurrentBytes;

    @Column(name = "mLastMod")
    public long mLastMod;

    public int mStatus;

    @Column(name = "mControl")
    public int mControl;

    @Column(name = "mNumFailed")
    public int mNumFailed;

    @Column(name = "mRetryAfter")
    public int mRetryAfter;

    @Column(name = "mRedirectCount")
    public int mRedirectCount;

    @Column(isId = true, name = "apkId")
    public String apkId;

    @Column(name = "mFuzz")
    public int mFuzz;
    @Column(name = "name")
    public String name;
    /**
     * Defaults to an empty string rather than null. packageName is not written to the Parcel, so
     * an unparceled copy keeps this empty default.
     */
    @Column(name = "packageName")
    public String packageName = "";
    @Column(name = "md5")
    public String md5 = "";

    @Column(name = "isAutoInstall")
    public int isAutoInstall; // 是否自动安装 默认不自动安装


    /**
     * Neither a column nor parceled, so it exists only on the live object.
     */
    public DownloadProgressInfo mProgressInfo;

    public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel source) {
            return new DownloadInfo(source);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; packageName and mProgressInfo
     * are not in the sequence.
     */
    public DownloadInfo(Parcel in) {
        this.mUri = in.readString();
        this.mIndex = in.readInt();
        this.mFileName = in.readString();
        this.mETag = in.readString();
        this.mTotalBytes = in.readLong();
        this.mCurrentBytes = in.readLong();
        this.mLastMod = in.readLong();
        this.mStatus = in.readInt();
        this.mControl = in.readInt();
        this.mNumFailed = in.readInt();
        this.mRetryAfter = in.readInt();
        this.mRedirectCount = in.readInt();
        this.apkId = in.readString();
        this.mFuzz = in.readInt();
        this.name=in.readString();
        this.md5=in.readString();
        this.isAutoInstall=in.readInt();
    }
    public DownloadInfo(){

    }

    /**
     * nextInt(1001) gives a fuzz from 0 to 1000. The file name joins dir directly with apkId, so
     * dir needs its trailing separator: dir "/data/games/" and apkId "42" give
     * "/data/games/42.apk".
     */
    public DownloadInfo( String apkId, String dir, String packageName, String md5) {
        mFuzz = DownloadPathResolver.random.nextInt(1001);
        mFileName = dir +apkId + ".apk";
        this.packageName = packageName;
        this.apkId = apkId;
        this.md5 = md5;
    }

    /**
     * Clears progress and retry bookkeeping but keeps mUri, mFileName, mTotalBytes and mFuzz, so
     * the same record and target file serve a new attempt.
     */
    public void resetDownload(){
        mCurrentBytes = 0;
        mETag = "";
        mLastMod = 0;
        mStatus = 0;
        mControl = 0;
        mNumFailed = 0;
        mRetryAfter = 0;
        mRedirectCount = 0;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mUri);
        dest.writeInt(this.mIndex);
        dest.writeString(this.mFileName);
        dest.writeString(this.mETag);
        dest.writeLong(this.mTotalBytes);
        dest.writeLong(this.mCurrentBytes);
        dest.writeLong(this.mLastMod);
        dest.writeInt(this.mStatus);
        dest.writeInt(this.mControl);
        dest.writeInt(this.mNumFailed);
        dest.writeInt(this.mRetryAfter);
        dest.writeInt(this.mRedirectCount);
        dest.writeString(this.apkId);
        dest.writeInt(this.mFuzz);
        dest.writeString(this.name);
        dest.writeString(this.md5);
        dest.writeInt(this.isAutoInstall);
    }

    /**
     * Returns the time when a download should be restarted.
     */
    public long restartTime(long now) {
        // With no failures the download may restart right away, at now.
        if (mNumFailed == 0) {
            return now;
        } else if (mRetryAfter > 0) {
            // A positive mRetryAfter takes precedence over the backoff and is added to mLastMod.
            return (mLastMod + mRetryAfter);
        } else {
            // Backoff doubles with each failure, and the fuzz spreads retries apart: mFuzz 500 and
            // mNumFailed 3 give (500 + 1000) * 30 * 4 = 180000 added to mLastMod.
            return (mLastMod + (mFuzz + 1000) * 30 * (1 << (mNumFailed - 1)));
        }

    }



    @Override
    public String toString() {
        return "DownloadInfo{" +
                "mUri='" + mUri + '\'' +
                ", mIndex=" + mIndex +
                ", mFileName='" + mFileName + '\'' +
                ", mETag='" + mETag + '\'' +
                ", mTotalBytes=" + mTotalBytes +
                ", mCurrentBytes=" + mCurrentBytes +
                ", mLastMod=" + mLastMod +
                ", mStatus=" + mStatus +
                ", mControl=" + mControl +
                ", mNumFailed=" + mNumFailed +
                ", mRetryAfter=" + mRetryAfter +
                ", mRedirectCount=" + mRedirectCount +
                ", apkId=" + apkId +
                ", mFuzz=" + mFuzz +
                '}';
    }

    public void logVerboseInfo() {
        Log.v(LOGTAG, "Service adding new entry");
        Log.v(LOGTAG, "FILENAME: " + mFileName);
        Log.v(LOGTAG, "URI     : " + mUri);
        Log.v(LOGTAG, "FILENAME: " + mFileName);
        Log.v(LOGTAG, "CONTROL : " + mControl);
        Log.v(LOGTAG, "STATUS  : " + mStatus);
        Log.v(LOGTAG, "FAILED_C: " + mNumFailed);
        Log.v(LOGTAG, "RETRY_AF: " + mRetryAfter);
        Log.v(LOGTAG, "REDIRECT: " + mRedirectCount);
        Log.v(LOGTAG, "LAST_MOD: " + mLastMod);
        Log.v(LOGTAG, "TOTAL   : " + mTotalBytes);
        Log.v(LOGTAG, "CURRENT : " + mCurrentBytes);
        Log.v(LOGTAG, "ETAG    : " + mETag);

    }

    @Override
    public boolean equals(Object o) {
        // Only mUri and apkId are compared, with null matching null, so two records that differ in
        // progress still count as equal.
        if (!(o instanceof DownloadInfo)) return false;
        DownloadInfo info = (DownloadInfo) o;
        return (mUri == null ? info.mUri == null : mUri.equals(info.mUri))
                && (apkId == null ? info.apkId == null : apkId.equals(info.apkId));
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal records always hash alike.
        return 31 * (mUri == null ? 0 : mUri.hashCode()) + (apkId == null ? 0 : apkId.hashCode());
    }





}
