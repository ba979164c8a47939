/*
 * Drives writing, editing, deleting and reading game reviews through the real screens. Pictures
 * are made as PNG files in the cache dir, with native graphics mode giving real bitmap encoding,
 * and are fed to the writing screen by answering its picker intent. publish retries until the
 * screen stops reporting pictures in processing, and tears down the static writer controller once
 * the screen finishes. Reviews are then found on the detail page's review tab; writeReview posts
 * one directly through UploadApi for the tests that only read and reply.
 */
package live.eyo.app.ui.home.game.detail;

import static live.eyo.app.ui.home.game.detail.GameDetailTest.confirm;
import static live.eyo.app.ui.home.game.detail.GameDetailTest.find;
import static live.eyo.app.ui.home.game.detail.GameDetailTest.openDetail;
import static live.eyo.app.ui.home.game.detail.GameDetailTest.rowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.drararia.custom_library.callback.CallbackMethod;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import live.eyo.app.AppTestBase;
import live.eyo.app.ui.home.h5.WebViewDialog;
import live.eyo.app.ui.home.usercenter.LoginActivity;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.game.AppConstants;
import live.game.BaseListFragment;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.R;
import live.game.UploadApi;

/** Writing and editing a review with pictures (#16), and reading reviews and their threads (#17). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReviewTest extends AppTestBase {

    /** A picture file on the device, of one colour; or, when broken, a file that is no picture. */
    private static File picture(String name, int color, boolean broken) throws Exception {
        // The file sits in the app's cache dir so the picker result can point at it with a file
        // URI.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (broken) {
                // Plain text bytes, so decoding fails and the screen must mark that cell as
                // failed.
                out.write("not a picture".getBytes());
            } else {
                // A 40 by 30 bitmap filled with one colour; PNG is lossless, so the quality
                // argument of 100 has no effect.
                Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(color);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return file;
    }

    /** Answers the picker the screen opened with the file. */
    private static void pick(Activity screen, File file) {
        // The screen must have asked for a picture with ACTION_GET_CONTENT; the result carries the
        // file's URI as its data, as a picker would return it.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static RecyclerView grid(Activity screen) {
        return screen.findViewById(R.id.recycler_view);
    }

    /** The picture cells of the grid; the last cell adds one. */
    private static View cell(Activity screen, int index) {
        RecyclerView grid = grid(screen);
        // Waits until every adapter item is laid out as a child, so child index matches item
        // index; with N pictures the add cell is child N.
        waitFor(() -> grid.getChildCount() == grid.getAdapter().getItemCount());
        return grid.getChildAt(index);
    }

    /** Taps publish until the pictures are ready; the toast it ends with. */
    private static String publish(Activity screen) {
        // Each round clears the toast log before tapping publish, so the toast read is the one
        // this tap produced; the loop ends on any outcome other than the processing notice.
        String[] toast = new String[1];
        waitFor(() -> {
            ShadowToast.reset();
            screen.findViewById(R.id.subtitle_text).performClick();
            toast[0] = ShadowToast.getTextOfLatestToast();
            return !"您有图片正在处理，请稍后".equals(toast[0]);
        });
        // A null toast means the tap produced no immediate toast, so the result toast is waited
        // for.
        if (toast[0] == null) {
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            toast[0] = ShadowToast.getTextOfLatestToast();
        }
        if (screen.isFinishing()) {
            // This tears down the controller in writer, not the screen argument, so it relies on
            // open having built the screen that was passed in.
            writer.pause().stop().destroy();
        }
        return toast[0];
    }

    /** The detail page of the game on its 点评 tab, once it shows the review of this text; its row. */
    private static View reviewRow(GameDetailActivity detail, String content) {
        ViewGroup tabStrip = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.tabLayout)).getChildAt(0);
        // Index 1 of the tab strip is the review tab; the fragment is taken from the pager's
        // adapter at the same index so the search covers only that tab's view.
        tabStrip.getChildAt(1).performClick();
        BaseListFragment reviews = (BaseListFragment) ((FragmentPagerAdapter) ((ViewPager) detail.findViewById(R.id.viewPager)).getAdapter()).getItem(1);
        View[] row = new View[1];
        waitFor(() -> (row[0] = find(reviews.getView(), content)) != null);
        return rowOf(row[0]);
    }

    private static RecyclerView reviewList(GameDetailActivity detail) {
        // The same review-tab fragment as in reviewRow; its recycler field is the list whose child
        // order the tests check.
        return ((BaseListFragment) ((FragmentPagerAdapter) ((ViewPager) detail.findViewById(R.id.viewPager)).getAdapter()).getItem(1)).recycler;
    }

    /** The writing screen opened from the detail page's review icon, after the publish check. */
    private static PublishCommentActivity openWriter(GameDetailActivity detail) {
        detail.findViewById(R.id.discussIcon).performClick();
        // started checks that the next started screen is the writing screen and yields the intent
        // that open builds it from.
        return open(started(PublishCommentActivity.class));
    }

    private static PublishCommentActivity open(Intent writing) {
        // Kept in the static field so publish can end this screen; each call replaces the
        // controller held before.
        writer = Robolectric.buildActivity(PublishCommentActivity.class, writing).setup();
        return writer.get();
    }

    /** The writing screen shown last. */
    private static ActivityController<PublishCommentActivity> writer;

    @Test
    public void aReviewWithPicturesIsCheckedPublishedAndShownFirst() throws Exception {
        registerAndLogIn();
        GameDetailActivity detail = openDetail("g3");
        PublishCommentActivity writer = openWriter(detail);
        assertEquals("铁骑三国", ((TextView) writer.findViewById(R.id.title_text)).getText().toString());
        EditText text = writer.findViewById(R.id.activity_comment_content);

        // Pictures from the picker: one, then a file that is no picture, which blocks publishing
        // until it is replaced; then the first is deleted.
        cell(writer, 0).performClick();
        pick(writer, picture("red.png", Color.RED, false));
        cell(writer, 1).performClick();
        pick(writer, picture("broken.png", 0, true));
        View broken = cell(writer, 1).findViewById(R.id.info_tv_state);
        // The broken file's cell must show the failed state before a publish is tried.
        waitFor(() -> "加载失败".contentEquals(((TextView) broken).getText()));
        text.setText("三国题材做得很用心");
        writer.findViewById(R.id.subtitle_text).performClick();
        // With a failed picture in the grid, publish shows a dialog instead of sending.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Tapping the failed cell opens the picker again, and the blue picture takes its place.
        broken.performClick();
        pick(writer, picture("blue.png", Color.BLUE, false));
        View first = cell(writer, 0).findViewById(R.id.info_iv_delete);
        waitFor(first::isShown);
        first.performClick();
        // Deleting the red picture leaves two items: the blue picture and the add cell.
        waitFor(() -> grid(writer).getAdapter().getItemCount() == 2);

        // Too short a text is refused before any call.
        text.setText("好玩啊");
        writer.findViewById(R.id.subtitle_text).performClick();
        // "好玩啊" is three characters, under the five-character minimum.
        assertEquals("评论不能少于5个字哦", ShadowToast.getTextOfLatestToast());
        text.setText("三国题材做得很用心，国战很热闹");
        assertEquals("发布成功", publish(writer));
        assertTrue(writer.isFinishing());

        // The tab reloads with the user's review first, with its one picture.
        View row = reviewRow(detail, "三国题材做得很用心，国战很热闹");
        // Child 1 of the review list must be the new review's row.
        assertEquals(row, reviewList(detail).getChildAt(1));
        assertTrue(row.findViewById(R.id.imageView1).isShown());
        // With one picture the second image view is INVISIBLE, still taking its space, rather than
        // GONE.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.imageView2).getVisibility());
        assertTrue(row.findViewById(R.id.ownerText).isShown());
        // Its picture, as the server keeps it, opens in the image viewer.
        row.findViewById(R.id.imageView1).performClick();
        started(ScreenShotsActivity.class);
        // The viewer reads its URL list from DataCache under "screenShotData"; the first entry
        // must point at the server's upload path rather than the local file.
        String served = (String) ((java.util.List<?>) DataCache.getInstance().get("screenShotData")).get(0);
        assertTrue(served.startsWith(server.baseUrl() + "/files/up/"));

        // The publish check hands the review back, so writing again edits it; the rules link opens.
        PublishCommentActivity again = openWriter(detail);
        assertEquals("三国题材做得很用心，国战很热闹", ((EditText) again.findViewById(R.id.activity_comment_content)).getText().toString());
        again.findViewById(R.id.game_rule).performClick();
        // Idling the main looper lets the dialog fragment's transaction commit before it is looked
        // up by tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        WebViewDialog rules = (WebViewDialog) again.getSupportFragmentManager().findFragmentByTag("publishComment");
        assertEquals(AppConstants.COMMENT_RULE_URL, rules.getArguments().getString("url"));
    }

    /** Stands for the writing screen: publishes a review as it does. */
    static class Writer {
        /**
         * Set by the "published" callback; writeReview polls it to know the upload ended.
         */
        boolean done;

        /**
         * CallbackDispatcher calls this method for the id "published", which writeReview passes to
         * UploadApi as its success id.
         */
        @CallbackMethod(id = "published")
        void onPublished() {
            done = true;
        }
    }

    /** Writes a review of the game, with these picture files, as the writing screen sends it. */
    public static void writeReview(String gameId, String content, List<String> pictures) {
        Writer writer = new Writer();
        // Registered before the call so the callback has a target, and unregistered after it so a
        // later dispatch cannot reach this object.
        CallbackDispatcher.getInstance().register(writer);
        Map<String, String> params = new HashMap<>();
        params.put("gameId", gameId);
        params.put("content", content);
        params.put("netUrl", "");
        // The picture list holds file paths; a test may pass an empty list for a text-only review.
        UploadApi.getInstance(RuntimeEnvironment.getApplication()).submitGameComment(writer, params, pictures, "published", "error");
        waitFor(() -> writer.done);
        CallbackDispatcher.getInstance().unregister(writer);
    }

    @Test
    public void theMenuOnTheOwnReviewEditsItKeepingItsPictureAndDeletesIt() throws Exception {
        registerAndLogIn();
        GameDetailActivity detail = openDetail("g5");
        PublishCommentActivity writer = openWriter(detail);
        cell(writer, 0).performClick();
        pick(writer, picture("green.png", Color.GREEN, false));
        ((EditText) writer.findViewById(R.id.activity_comment_content)).setText("卡牌画风不错，平衡一般");
        assertEquals("发布成功", publish(writer));

        View row = reviewRow(detail, "卡牌画风不错，平衡一般");
        // The status view on the user's own row opens a popup menu whose first option edits the
        // review and whose second deletes it.
        row.findViewById(R.id.status).performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.btn_option_1).performClick();
        PublishCommentActivity editor = open(started(PublishCommentActivity.class));
        EditText text = editor.findViewById(R.id.activity_comment_content);
        assertEquals("卡牌画风不错，平衡一般", text.getText().toString());
        assertEquals(2, grid(editor).getAdapter().getItemCount()); // the kept picture and the add cell
        // Cell 1 is the add cell after the kept picture, so the yellow picture is added beside it
        // rather than replacing it.
        cell(editor, 1).performClick();
        pick(editor, picture("yellow.png", Color.YELLOW, false));
        text.setText("卡牌画风不错，平衡也改好了");
        assertEquals("发布成功", publish(editor));

        View edited = reviewRow(detail, "卡牌画风不错，平衡也改好了");
        // Two pictures now, the kept green one and the yellow one, so the second image view shows.
        assertTrue(edited.findViewById(R.id.imageView2).isShown());
        // An edit replaces the review, so the old text appears nowhere in the list.
        assertEquals(null, find(reviewList(detail), "卡牌画风不错，平衡一般"));

        // Deleting asks first.
        edited.findViewById(R.id.status).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_option_2).performClick();
        // confirm accepts the delete prompt.
        confirm();
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        writer = openWriter(openDetail("g5"));
        // With the review deleted the publish check hands nothing back, so the new writing screen
        // starts empty.
        assertEquals("", ((EditText) writer.findViewById(R.id.activity_comment_content)).getText().toString());
    }

    /** The reply box the thread opened: types the text and sends it. */
    private static void sendReply(String hint, String text) {
        PopupWindow box = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        EditText input = box.getContentView().findViewById(R.id.editText);
        // The hint tells which box opened: "写回复" for a reply to the review, "回复 " plus the
        // nickname for a reply to a reply.
        assertEquals(hint, input.getHint().toString());
        input.setText(text);
        box.getContentView().findViewById(R.id.reply_button).performClick();
    }

    @Test
    public void reviewsAreLikedAndTheirThreadTakesRepliesAndRepliesToReplies() {
        registerAndLogIn();
        // The review is posted by the first user, before the logout below.
        writeReview("g6", "挂机很轻松，适合上班族", new ArrayList<>());
        // Logged out, a like asks to log in; then in as another user.
        DataCache.getInstance().remove("UserInfo");
        DataCache.getInstance().remove("token");
        reviewRow(openDetail("g6"), "挂机很轻松，适合上班族").findViewById(R.id.likeText).performClick();
        confirm();
        started(LoginActivity.class);
        // registerAndLogIn yields the user now logged in, whose nickname finds that user's replies
        // below.
        UserInfo reader = registerAndLogIn();
        GameDetailActivity detail = openDetail("g6");
        View row = reviewRow(detail, "挂机很轻松，适合上班族");
        TextView likes = row.findViewById(R.id.likeText);
        assertEquals("0", likes.getText().toString());
        likes.performClick();
        // The row is looked up again on each poll, since the list may bind a new view after the
        // like.
        waitFor(() -> "1".contentEquals(((TextView) reviewRow(detail, "挂机很轻松，适合上班族").findViewById(R.id.likeText)).getText()));

        row = reviewRow(detail, "挂机很轻松，适合上班族");
        row.performClick();
        // Tapping the row opens the thread; its intent is taken from the detail screen's queue and
        // the thread is built from it.
        Intent opened = shadowOf(detail).getNextStartedActivity();
        assertEquals(CommentDetailActivity.class.getName(), opened.getComponent().getClassName());
        CommentDetailActivity thread = Robolectric.buildActivity(CommentDetailActivity.class, opened).setup().get();
        View root = thread.getWindow().getDecorView();
        waitFor(() -> find(root, "挂机很轻松，适合上班族") != null);

        thread.findViewById(R.id.sendInput).performClick();
        sendReply("写回复", "同感，每天上线领收益");
        waitFor(() -> "回复成功".equals(ShadowToast.getTextOfLatestToast()));
        View[] reply = new View[1];
        waitFor(() -> (reply[0] = find(root, reader.nickname)) != null);
        // Climbs from the nickname text to the enclosing card, which holds the reply's content and
        // reply button.
        while (reply[0].getId() != R.id.card) {
            reply[0] = (View) reply[0].getParent();
        }
        // A reply to the review quotes nothing.
        assertEquals("同感，每天上线领收益", text(reply[0], R.id.reply_content));
        // A reply to that reply quotes it.
        reply[0].findViewById(R.id.reply).performClick();
        sendReply("回复 " + reader.nickname, "自己回复自己");
        waitFor(() -> {
            TextView newest = firstReply(root);
            // A quoted reply is its own text, then " //@", the quoted author's nickname, ": " and
            // the quoted text.
            return newest != null && newest.getText().toString().equals("自己回复自己 //@" + reader.nickname + ": 同感，每天上线领收益");
        });

        // The first reply is the user's own: its mark deletes it.
        View own = firstReply(root);
        while (own.getId() != R.id.card) {
            own = (View) own.getParent();
        }
        // On the user's own reply, tapping the author mark deletes it.
        own.findViewById(R.id.reply_author).performClick();
        // After the delete, the first reply shown is the earlier one, starting with "同感" again.
        waitFor(() -> firstReply(root) != null && firstReply(root).getText().toString().startsWith("同感"));
        // The next read counts one reply and one like.
        View counted = reviewRow(openDetail("g6"), "挂机很轻松，适合上班族");
        assertEquals("1", ((TextView) counted.findViewById(R.id.likeText)).getText().toString());
        // One reply is left after the delete, and the single like from the reader counts once.
        assertEquals("1", ((TextView) counted.findViewById(R.id.replyCountText)).getText().toString());
    }

    @Test
    public void aLikeOnTheThreadOfAReviewThatIsGoneSendsNothing() {
        registerAndLogIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentDetailActivity.class)
                .putExtra("commentId", "gone");
        CommentDetailActivity thread = Robolectric.buildActivity(CommentDetailActivity.class, intent).setup().get();
        // A thread for a review id that does not exist shows the not-found text.
        waitFor(() -> textView(thread.getWindow().getDecorView(), "点评不存在") != null);
        thread.findViewById(R.id.iconLike).performClick();
        // Passes when no dialog was ever shown or the latest one is closed, so the like must open
        // no login prompt or any other dialog.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The content of the newest reply the thread shows, or null. */
    private static TextView firstReply(View root) {
        // findViewById yields the first match in view order, which these tests take as the newest
        // reply; a hidden view counts as none.
        View content = root.findViewById(R.id.reply_content);
        return content == null || !content.isShown() ? null : (TextView) content;
    }
}
