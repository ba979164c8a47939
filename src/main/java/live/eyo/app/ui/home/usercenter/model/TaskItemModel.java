/*
 * One task with status, id, name, type, required and finished counts, order number, and the
 * experience and points it rewards.
 */
package live.eyo.app.ui.home.usercenter.model;

public class TaskItemModel {
    /**
     * 任务状态
     */
    public int taskStatus;
    /**
     * 任务ID
     */
    public String taskId;
    /**
     * 任务名称
     */
    public String taskName;
    /**
     * 任务类型
     */
    public int taskType;
    /**
     * 需要完成任务条数
     */
    public int taskNumber;
    /**
     * 当前任务完成条数
     */
    public int taskFinishCount;
    /**
     * 顺序号
     */
    public int serialNumber;
    /**
     * 赠送经验值
     */
    public int expValue;
    /**
     * 赠送积分值
     */
    public int pointsValue;

    /**
     * Sets both strings to empty so they are not null after default construction.
     */
    public TaskItemModel() {
        taskId = "";
        taskName = "";
    }
}
