package live.game;

import android.view.View;

/**
 * 可拖拽视图接口
 * 用于定义拖拽视图的标准行为
 */
public interface DraggableView {

    /**
     * 获取视图
     * @return 当前视图对象
     */
    View getView();

    /**
     * 视图附加到窗口时调用
     */
    void onAttach();

    /**
     * 视图释放时调用
     */
    void onRelease();

    /**
     * 视图从窗口分离时调用
     */
    void onDetach();

    /**
     * 拖拽结束时的回调
     * @param x 结束时的 X 坐标
     * @param y 结束时的 Y 坐标
     */
    void onDragEnd(float x, float y);

    /**
     * 拖拽过程中的回调
     * @param x 当前 X 坐标
     * @param y 当前 Y 坐标
     */
    void onDrag(float x, float y);
}
