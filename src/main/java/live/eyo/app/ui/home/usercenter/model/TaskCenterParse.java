/*
 * Task center response: a list of task groups, immutable and empty until parsing replaces it.
 */
package live.eyo.app.ui.home.usercenter.model;

import java.util.Collections;
import java.util.List;

import live.game.BaseModel;

public class TaskCenterParse extends BaseModel {
    /**
     * 任务列表
     */
    public List<TaskModel> taskList = Collections.emptyList();
}
