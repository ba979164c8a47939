package live.eyo.app.ui.home.usercenter.model;

import java.io.Serializable;

import live.game.BaseModel;

/**
 * The latest app version from the version check. Serializable, since it is passed to
 * NewVersionActivity as an intent extra.
 */
public class VersionModel extends BaseModel implements Serializable {
    public String versionNo = "";
    public String versionDesc = "";
    public boolean forceUpdate;
    public String downloadUrl = "";

    public String getVersionNo() {
        return versionNo;
    }

    public String getVersionDesc() {
        return versionDesc;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
