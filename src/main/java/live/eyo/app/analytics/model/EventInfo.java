package live.eyo.app.analytics.model;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * A game download kept until its install is reported; one row per package name.
 */
@Table(name = "EventInfo")
public class EventInfo {

    @Column(isId = true, name = "packageName")
    public String packageName;

    @Column(name = "gameId")
    public String gameId;

    @Column(name = "beginTime")
    public String beginTime;

    @Column(name = "endTime")
    public String endTime;

    @Column(name = "gameSize")
    public int gameSize;

    @Column(name = "gameVersion")
    public String gameVersion;

    /**
     * "1" Wi-Fi, "2" mobile data, "3" other.
     */
    @Column(name = "useNetWork")
    public String useNetWork;

    @Column(name = "activityName")
    public String activityName;
}
