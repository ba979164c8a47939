package com.hw.ycshareelement.transition;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * Stand-in for the app's fork of YcShareElement's ShareElementInfo (the library is not served by
 * a package registry): one shared element of a screen transition, its view, and the fork's int
 * {@code h} (the screenshot position the element shows), which travels back to the calling screen
 * in the result Intent. The view does not travel.
 *
 * @param <T> the type of data an element may carry; the app passes none
 */
public class ShareElementInfo<T extends Parcelable> implements Parcelable {

    public int h;

    private transient View view;

    public ShareElementInfo(View view) {
        this.view = view;
    }

    protected ShareElementInfo(Parcel in) {
        h = in.readInt();
    }

    public View getView() {
        return view;
    }

    public int h() {
        return h;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(h);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ShareElementInfo> CREATOR = new Creator<ShareElementInfo>() {
        @Override
        public ShareElementInfo createFromParcel(Parcel in) {
            return new ShareElementInfo(in);
        }

        @Override
        public ShareElementInfo[] newArray(int size) {
            return new ShareElementInfo[size];
        }
    };
}
