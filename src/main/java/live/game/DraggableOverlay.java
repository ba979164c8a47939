package live.game;

import android.view.View;

/**
 * 可拖拽覆盖层接口
 * 定义可拖拽覆盖层的生命周期方法
 */
public interface DraggableOverlay {

    /**
     * 获取覆盖层的视图
     * @return 当前覆盖层的视图对象
     */
    View getView();

    /**
     * 覆盖层附加到窗口时调用
     */
    void onAttach();

    /**
     * 覆盖层释放时调用
     */
    void onRelease();

    /**
     * 覆盖层从窗口分离时调用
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
