package live.eyo.app.analytics.model;

import com.drararia.custom_library.publiccache.Column;
import com.drararia.custom_library.publiccache.Table;

import java.util.Map;

/**
 * One queued analytics event: type 0 a launch, 1 a page stay, 3 a custom event. ReportManager
 * sends the rows of state 0 and deletes them once the server takes them.
 */
@Table(name = "ReportEvent")
public class ReportEvent {

    @Column(isId = true, name = "id")
    public long id;

    @Column(name = "type")
    public int type;

    @Column(name = "errorCount")
    public int errorCount;

    @Column(name = "state")
    public int state;

    @Column(name = "activityName")
    public String activityName;

    @Column(name = "duration")
    public long duration;

    @Column(name = "time")
    public long time;

    @Column(name = "eventParams")
    public Map<String, Object> eventParams;

    @Column(name = "eventId")
    public String eventId;

    @Column(name = "eventDuration")
    public long eventDuration;
}
