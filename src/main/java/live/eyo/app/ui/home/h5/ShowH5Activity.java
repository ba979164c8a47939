package live.eyo.app.ui.home.h5;

import android.os.Bundle;

import com.drararia.custom_library.view.ViewUtils.ContentView;

import live.game.R;

/**
 * Shows an H5 page (banners, notices, terms, the trade notice) with its title: intent extras
 * "url" and "title".
 */
@ContentView(R.layout.activity_show_h5)
public class ShowH5Activity extends BaseWebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPage();
    }

    @Override
    public String getPageName() {
        return "H5页面";
    }
}
