/*
 * Lets the user write a comment on a game, or edit one passed in through DataCache under
 * EXTRA_COMMENT_INFO, with attached images. Text length and image state are checked when the
 * subtitle button is pressed. Images already on the server are sent as a comma list of names, and
 * local ones as compressed files through UploadApi. ImageGridAdapter reports add, delete and retry
 * taps back here; add and retry both open the system picker, and editingIndex tells
 * onActivityResult whether to append or replace. The upload answers through the "successPublish"
 * and "error" callbacks, which CallbackDispatcher finds after registration in onCreate.
 */
package live.eyo.app.ui.home.game.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.callback.CallbackMethod;
import com.drararia.custom_library.view.ViewUtils.ContentView;
import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import live.eyo.app.R;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.game.model.GameCommentModel;
import live.eyo.app.ui.home.game.model.ImageInfo;
import live.eyo.app.ui.home.h5.WebViewDialog;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.FileUtils;
import live.game.AppConstants;
import live.game.UploadApi;
import live.game.DialogUtils;
import live.game.ImageGridAdapter;
import live.game.TextFormatter;

@ContentView(R.layout.activity_publish_comment)
public class PublishCommentActivity extends BaseActivity implements ImageGridAdapter.ImageActionListener {
    public static final String EXTRA_COMMENT_INFO = "info";
    private static final int REQUEST_PICK_IMAGE = 0x123;

    @ViewInject(R.id.activity_comment_content)
    private EditText contentEdit;
    private String gameId,gameName;
    private GameCommentModel comment;

    private List<ImageInfo> images;
    @ViewInject(R.id.recycler_view)
    protected RecyclerView imageList;
    private ImageGridAdapter imageAdapter;
    /**
     * -1 means the next picked image is appended; any other value is the position a retry will
     * replace.
     */
    private int editingIndex;
    private List<String> compressUrls;
    private StringBuffer netUrls = new StringBuffer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallbackDispatcher.getInstance().register(this);
        gameId = getIntent().getStringExtra("gameId");
        gameName = getIntent().getStringExtra("gameName");
        showMessageFull(gameName,"","发布",65);
        comment = (GameCommentModel) DataCache.getInstance().get(EXTRA_COMMENT_INFO);
        setupUi();
        // Must run before prefillComment, because it creates images and imageAdapter, which
        // prefillComment fills.
        initViews();
        if (comment != null){
            prefillComment();
        }
    }

    /**
     * Requires initViews to have run; the cursor goes to the end of the old text, and each stored
     * image is added as an ImageInfo built with the true flag.
     */
    private void prefillComment() {
        contentEdit.setText(comment.content);
        contentEdit.setSelection(comment.content.length());
        for (String img : comment.imgList){
            ImageInfo info = new ImageInfo(this,img,true);
            images.add(info);
            imageAdapter.notifyDataSetChanged();
        }
    }

    private void initViews() {
        // The filter caps input at 1000 characters, so the warning below fires only when the text
        // reaches exactly 1000, the one length over 999 it allows.
        contentEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = s.toString();
                if (content.length() > 999) {
                    showToast("点评字数超过限制啦!");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        images = new ArrayList<ImageInfo>();
        compressUrls = new ArrayList<String>();
        imageList.setLayoutManager(new GridLayoutManager(this,3));
        imageAdapter = new ImageGridAdapter(this,images);
        imageAdapter.setOnActionListener(this);
        imageList.setAdapter(imageAdapter);
    }

    @Override
    public void onViewClickListener(View v) {
        super.onViewClickListener(v);
        switch (v.getId()){
            case R.id.subtitle_text:
                // The text is trimmed, runs of three or more whitespace characters go through
                // TextFormatter with a CRLF replacement, and the minimum of 5 characters is
                // checked on that result.
                String content = contentEdit.getEditableText().toString().trim();
                content = new TextFormatter(content).replaceMatches("\\s{3,}","\r\n");
                if (content.length() < 5){
                    showToast("评论不能少于5个字哦");
                    return;
                }
                // start from empty lists so a repeated attempt does not send images twice
                netUrls.setLength(0);
                compressUrls.clear();
                for (ImageInfo info : images){
                    // An image with loadingState 1 blocks the whole submit with a dialog, and so
                    // does a local image whose compressUrl is still empty; nothing is sent in
                    // either case.
                    if (info.loadingState == 1){
                        DialogUtils.createDefaultDialog(this,"您有图片格式有错，请替换或者删除后再重试",
                                true,null).show();
                        return;
                    } else if (info.netUrl){
                        // For a server image only the part from the last slash on is kept, plus a
                        // comma: a url ending in /a/b.jpg adds "/b.jpg," to the list.
                        netUrls.append(info.url.substring(info.url.lastIndexOf("/"))+",");
                    } else if (!TextUtils.isEmpty(info.compressUrl)){
                        compressUrls.add(info.compressUrl);
                    } else {
                        showToast("您有图片正在处理，请稍后");
                        return;
                    }
                }
                Map<String,String> params = new HashMap<String, String>();
                params.put("gameId",gameId);
                params.put("content",content);
                params.put("netUrl",netUrls.toString());
                // Sending commentId makes the request refer to the comment being edited; a new
                // comment sends none.
                if (comment != null){
                    params.put("commentId",comment.commentId);
                }
                showProgressDialog("正在发布");
                UploadApi.getInstance(this).submitGameComment(this,params,compressUrls,"successPublish","error");
                break;
        }
    }

    @ViewClick(values = R.id.game_rule)
    private void showAgreement(View v){
        switch (v.getId()){
            case R.id.game_rule:
                WebViewDialog.newInstance(this, AppConstants.COMMENT_RULE_URL).show(getSupportFragmentManager(), "publishComment");
                break;
        }
    }

    @CallbackMethod(id = "successPublish")
    private void onPublishSuccess(){
        dismissProgressDialog();
        showToast("发布成功");
        CallbackDispatcher.getInstance().registerKeyed("refreshComment",true);
        finish();
    }

    @CallbackMethod(id = "error")
    private void onPublishError(int stateCode,String desc){
        dismissProgressDialog();
        showToast(desc);
    }

    @Override
    public void onAddClick() {
        editingIndex = -1;
        pickImage();
    }

    @Override
    public void onDeleteClick(int position) {
        images.remove(position);
        imageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRetryClick(int position) {
        editingIndex = position;
        pickImage();
    }

    private void pickImage(){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results for other requests are ignored. Compression starts right
        // away; e.g. a retry at position 2 set editingIndex to 2, so the new image takes index 2,
        // while an add appends it.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK){
            String path = FileUtils.getPathFromUri(this, data.getData());
            ImageInfo info = new ImageInfo(this,path);
            info.startCompress();
            if (editingIndex != -1){
                images.remove(editingIndex);
                images.add(editingIndex,info);
            } else {
                images.add(info);
            }
            imageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
        // Removing the cached comment means the next opening starts as a new comment unless the
        // caller caches one again.
        DataCache.getInstance().remove(EXTRA_COMMENT_INFO);
    }

    @Override
    public String getPageName() {
        return "发表点评页面";
    }
}
