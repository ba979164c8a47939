package live.game;

import android.transition.Transition;
import android.view.View;

import java.util.List;

/**
 * Supplies the shared and fade transitions for leaving and returning; per the method docs, any of
 * them may return null.
 */
public interface ShareTransitionProvider {
    /**
     * 当前Activity跳转至其他界面所执行的共享动画
     *
     * @param sharedView 共享控件
     * @return Transition / Null
     */
    Transition enterSharedTransition(List<View> sharedView);

    /**
     * 跳到其他界面后返回所执行的共享动画 可参照{@link #enterSharedTransition(List)} 进行改动
     *
     * @param sharedView 共享控件
     * @return Transition / Null
     */
    Transition returnSharedTransition(List<View> sharedView);

    /**
     * 当前Activity跳转至其他界面后所执行的Fade动画
     *
     * @return Transition / Null
     */
    Transition enterFadeTransition();

    /**
     * 跳转至其他界面后返回所执行的Fade动画
     *
     * @return Transition / Null
     */
    Transition returnFadeTransition();
}
