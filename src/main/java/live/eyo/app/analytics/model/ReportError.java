package live.eyo.app.analytics.model;

import com.drararia.custom_library.publiccache.Column;
import com.drararia.custom_library.publiccache.Table;

/**
 * One queued error report (a crash text), sent by ReportManager under "errors".
 */
@Table(name = "ReportError")
public class ReportError {

    @Column(isId = true, name = "id")
    public long id;

    @Column(name = "errorCount")
    public int errorCount;

    @Column(name = "state")
    public int state;

    @Column(name = "errorMsg")
    public String errorMsg;

    @Column(name = "time")
    public long time;
}
