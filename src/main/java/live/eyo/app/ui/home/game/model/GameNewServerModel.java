/*
 * Describes one game server entry: id, name, description and open time.
 */
package live.eyo.app.ui.home.game.model;

import java.io.Serializable;

public class GameNewServerModel implements Serializable {
    public String serviceId = "";
    public String serviceName = "";
    public String serviceDesc = "";
    public long opentime;//时间戳,毫秒
}
