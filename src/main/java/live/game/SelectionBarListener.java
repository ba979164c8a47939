/*
 * Lets a host show or hide an edit bar and count items.
 */
package live.game;

public interface SelectionBarListener {
    /**
     * 显示编辑栏
     */
    void showEditBar();

    /**
     * 隐藏编辑栏
     */
    void hideEditBar();

    /**
     * 获取条目数量
     */
    int getItemCount();
}
