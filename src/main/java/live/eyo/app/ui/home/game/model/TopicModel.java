/*
 * Describes one topic card: id, image url, name and subtitle, each defaulting to empty.
 */
package live.eyo.app.ui.home.game.model;

import java.io.Serializable;

public class TopicModel implements Serializable {
    public String id = "";
    public String topicImageUrl = "";
    public String topicName = "";
    public String subtitle = "";
}
