/*
 * A task group with a title, finished and total counts, and its task items; the title starts empty
 * and the list immutable and empty.
 */
package live.eyo.app.ui.home.usercenter.model;

import java.util.Collections;
import java.util.List;

public class TaskModel {
    public String taskTitle;
    public int finishCount;
    public int taskCount;
    public List<TaskItemModel> taskItemList = Collections.emptyList();

    public TaskModel() {
        taskTitle = "";
    }
}
