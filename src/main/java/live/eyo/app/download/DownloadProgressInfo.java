/*
 * Carries one snapshot of a download's progress: bytes total and done, time left, speed, status
 * and package id. It can be passed through a Parcel, and writeToParcel and the Parcel constructor
 * must handle the fields in the same order.
 */
package live.eyo.app.download;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadProgressInfo implements Parcelable{
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;
    public float mCurrentSpeed;
    public int mStatus;
    public String apkId;


    @Override
    public String toString() {
        return "DownloadProgressInfo{" +
                "mOverallTotal=" + mOverallTotal +
                ", mOverallProgress=" + mOverallProgress +
                ", mTimeRemaining=" + mTimeRemaining +
                ", mCurrentSpeed=" + mCurrentSpeed +
                ", mStatus=" + mStatus +
                ", apkId='" + apkId + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is total, progress, remaining time, speed, status, apkId. The Parcel
        // constructor reads in that order, so a new field must go into both at the same place in
        // the sequence.
        dest.writeLong(mOverallTotal);
        dest.writeLong(mOverallProgress);
        dest.writeLong(mTimeRemaining);
        dest.writeFloat(mCurrentSpeed);
        dest.writeInt(mStatus);
        dest.writeString(apkId);

    }
    public DownloadProgressInfo(Parcel in) {
        this.mOverallTotal = in.readLong();
        this.mOverallProgress = in.readLong();
        this.mTimeRemaining = in.readLong();
        this.mCurrentSpeed = in.readFloat();
        this.mStatus = in.readInt();
        this.apkId= in.readString();
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel.
     */
    public static final Creator<DownloadProgressInfo> CREATOR = new Creator<DownloadProgressInfo>() {
        @Override
        public DownloadProgressInfo createFromParcel(Parcel source) {
            return new DownloadProgressInfo(source);
        }

        @Override
        public DownloadProgressInfo[] newArray(int size) {
            return new DownloadProgressInfo[size];
        }
    };


    /**
     * This constructor leaves apkId null, and writeToParcel then writes it as a null string.
     */
    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining,
            float currentSpeed, int status) {
		this.mOverallTotal = overallTotal;
		this.mOverallProgress = overallProgress;
		this.mTimeRemaining = timeRemaining;
		this.mCurrentSpeed = currentSpeed;
        this.mStatus = status;
	}

}
