/*
 * Opens the share screen with the title, description, page link, image link and ShareChannel
 * passed as Intent extras. The last Intent built stays in the static shareIntent field.
 */
package live.game;

import android.app.Activity;
import android.content.Intent;

import live.eyo.app.utils.ShareToTencent;

public class ShareHelper {
    public static Intent shareIntent;

    public static void startShare(Activity mainActivity, ShareChannel style, String webTitle,
                                  String desc,String webUrl,String imageurl) {
        shareIntent = new Intent(mainActivity, ShareToTencent.class);
        shareIntent.putExtra("webTitle",webTitle);
        shareIntent.putExtra("webUrl", webUrl);
        shareIntent.putExtra("Style", style);
        shareIntent.putExtra("Desc", desc);
        shareIntent.putExtra("imageurl", imageurl);
        mainActivity.startActivity(shareIntent);
    }
}
