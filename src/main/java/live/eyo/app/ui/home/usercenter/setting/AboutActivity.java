/*
 * Shows the static About screen from the about_activity layout, sets its header through
 * showMessage, and gives BaseActivity the page name 关于页面.
 */
package live.eyo.app.ui.home.usercenter.setting;

import android.os.Bundle;

import androidx.annotation.Nullable;

import live.eyo.app.R;
import live.eyo.app.base.BaseActivity;

public class AboutActivity extends BaseActivity {

    /**
     * 显示容器布局的接口。
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        showMessage("关于",1);
    }

    @Override
    public String getPageName() {
        return "关于页面";
    }
}
