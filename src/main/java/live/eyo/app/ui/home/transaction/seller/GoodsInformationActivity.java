/*
 * Collects a seller's goods listing (game, sub-account, server info, price, title, description,
 * password, optional buyer, 3–9 screenshots) and submits it through UploadApi. In modify mode it
 * first fetches the existing goods by id and fills the form from it. Results come back through
 * CallbackDispatcher ids registered in onCreate and unregistered in onDestroy, plus
 * onActivityResult for the sub-account, buyer and image pickers. A TextWatcher keeps price,
 * priceValid and selfPrice current as the price is typed. validateForm copies the text fields into
 * the public fields before the submit handler builds the request map from them.
 */
package live.eyo.app.ui.home.transaction.seller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.ImageInfo;
import live.eyo.app.ui.home.transaction.model.GoodsInfo;
import live.eyo.app.ui.home.usercenter.model.UserInfo;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.DialogUtils;
import live.game.FileUtils;
import live.game.ImageGridAdapter;
import live.game.ImageLoader;
import live.game.ImageRequest;
import live.game.NumberFormatter;
import live.game.TextFormatter;
import live.game.TransactionApi;
import live.game.UploadApi;

/**
 * 填写商品信息
 */
@ContentView(R.layout.activity_goods_information)
public class GoodsInformationActivity extends BaseActivity implements ImageGridAdapter.ImageActionListener {

    /**
     * Request codes told apart in onActivityResult; game selection has no code because it is
     * started without expecting a result.
     */
    private static final int PICK_IMAGE_REQUEST = 0x123;
    private static final int SELECT_ACCOUNT_REQUEST = 0x120;
    private static final int SELECT_BUYER_REQUEST = 0x121;

    @ViewInject(R.id.iv_gameIcon) private ImageView gameIconView;
    @ViewInject(R.id.tv_gameName) private TextView gameNameView;
    @ViewInject(R.id.tv_sonName) private TextView sonNameView;
    @ViewInject(R.id.iet_goodsService) private EditText serviceInfoInput;
    @ViewInject(R.id.iet_goodsPrice) private EditText priceInput;
    @ViewInject(R.id.ll_price_detail_layout) private LinearLayout priceDetailLayout;
    @ViewInject(R.id.tv_factorage_money) private TextView feeHintView;
    @ViewInject(R.id.tv_self_money) private TextView rangeHintView;
    @ViewInject(R.id.iet_goodsTitle) private EditText titleInput;
    @ViewInject(R.id.iet_goodsDes) private EditText descInput;
    @ViewInject(R.id.iet_goodsPassword) private EditText passwordInput;
    @ViewInject(R.id.rv_imageGrid) private RecyclerView imageList;

    @ViewInject(R.id.tv_buyerName) private TextView buyerNameView;
    @ViewInject(R.id.iv_buyerName_delete) private ImageView clearBuyerButton;

    private UserInfo buyerInfo;

    private String goodsId;
    private String action;
    private boolean isModify;
    private GoodsInfo goodsInfo;

    private ImageGridAdapter imageAdapter;
    /**
     * Backing list shared with imageAdapter, so every add, replace or remove must be followed by
     * notifyDataSetChanged.
     */
    private List<ImageInfo> imageInfos;
    /**
     * Rebuilt at each submit from the compressed path of every image in imageInfos order.
     */
    private List<String> imageUrls;
    /**
     * Set to -1 by onAddClick to append, or to the grid index by onRetryClick to replace that
     * image when the picker returns.
     */
    private int pendingImageIndex;
    private boolean imagesChanged; // 是否添加、替换或删除过图片
    private ImageRequest<Drawable> imageLoader;

    private Intent pendingIntent;
    private Dialog exitDialog;

    private boolean priceValid; // 价格输入是否格式正确
    public String gameService = ""; // 区服信息
    public int price = 0; // 商品价格（元）
    public String goodsTitle = ""; // 商品标题
    public String goodsDesc = ""; // 商品描述
    public String goodsPassword = "";// 商品密码
    private int minSalePrice; // 最小提供的出售价格（分）
    private int minConsumption; // 最小手续费消费（分）
    public int factorPercent = 0; //手续费比例
    public int selfPrice = 0; // 实际可得金额（分）
    private String sonNickname = ""; // 小号名称
    private String sonId = ""; // 小号ID
    private String gameName = ""; // 游戏名称
    private String gameIconUrl = ""; // 游戏图标
    private String gameId = ""; // 游戏id

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets the @CallbackMethod handlers below receive results by id; it is undone
        // in onDestroy.
        CallbackDispatcher.getInstance().register(this);

        showMessageWithTitle("填写商品信息", "", 1);
        setupUi();

        goodsId = getIntent().getStringExtra("goodsId");
        action = getIntent().getStringExtra("action");
        isModify = getIntent().getBooleanExtra("modify", false);


        // Must run before updateGoods, because fillForm uses imageLoader, imageInfos and
        // imageAdapter, which are created here.
        initForm();
        if (isModify) {
            // 修改时需要把商品信息拉取出来
            updateGoods();
        }
    }

    /**
     * Fee and minimum price values are read from the "saleFees" entry of DataCache and are in fen;
     * the entry must already be cached, since its values are unboxed without a null check.
     */
    private void initForm() {

        refreshBuyerView();


        Map<String,Integer> saleFees=(Map<String,Integer>) DataCache.getInstance().get("saleFees");

        minConsumption = Integer.valueOf(saleFees.get("minimumConsumption"));
        factorPercent=Integer.valueOf(saleFees.get("factorge"));
        minSalePrice = Integer.valueOf(saleFees.get("minSalePrice"));

        feeHintView.setText("手续费"+ factorPercent+"%(最低手续费"+ NumberFormatter.formatMoneyPrecise(minConsumption)+"元)，售出可得");
        // A non-positive minimum leaves the hint empty; otherwise the minimum is shown in yuan.
        priceInput.setHint(minSalePrice <= 0 ? "" : "不低于" + NumberFormatter.formatMoneyPrecise(minSalePrice) + "元");

        // The fee breakdown stays hidden until the price watcher sees a non-empty price.
        priceDetailLayout.setVisibility(View.GONE);
        gameIconView.setVisibility(View.GONE);

        imageLoader = ImageLoader.loadPlain(this);
        imageInfos = new ArrayList<>();
        imageUrls = new ArrayList<>();
        imageList.setLayoutManager(new GridLayoutManager(this, 3));
        // The grid shows three images per row, and the adapter is given 9 as its image limit.
        imageAdapter = new ImageGridAdapter(this, imageInfos, 9);
        imageAdapter.setOnActionListener(this);
        imageList.setAdapter(imageAdapter);
        setupInputWatchers();
    }

    /**
     * Fetches the goods by goodsId; the result arrives at the "success" or "error" callback, which
     * clear or report the loading state.
     */
    private void updateGoods() {
        setLoading(true);

        TransactionApi.getInstance(this)
                .updateGoods(this, goodsId, "success", "error");
    }

    @CallbackMethod(id = "success")
    private void onGoodsInfoLoaded(GoodsInfo goodsInfo) {
        setLoading(false);
        fillForm(goodsInfo);
    }

    /**
     * Copies the loaded goods into the inputs and the selection fields that submit reads, so an
     * unedited resubmit matches goodsInfo in validateForm.
     */
    private void fillForm(GoodsInfo goodsInfo) {
        this.goodsInfo = goodsInfo;

        gameIconView.setVisibility(View.VISIBLE);
        imageLoader.load(goodsInfo.gameIcon).into(gameIconView);

        gameNameView.setText(goodsInfo.gameName);
        // Removing the compound drawables on the game and sub-account rows goes with onViewClick
        // ignoring those rows in modify mode.
        gameNameView.setCompoundDrawables(null, null, null, null);
        sonNameView.setText(goodsInfo.sonNickname);
        sonNameView.setCompoundDrawables(null, null, null, null);

        serviceInfoInput.setText(goodsInfo.txService);
        // The price is stored in fen but the input takes whole yuan, so only an exact yuan amount
        // is shown; 12300 becomes "123", while 12350 leaves the field empty.
        if (goodsInfo.goodsPrice % 100 == 0) {
            priceInput.setText(goodsInfo.goodsPrice / 100 + "");
        }

        titleInput.setText(goodsInfo.goodsTitle);
        descInput.setText(goodsInfo.goodsDesc);
        passwordInput.setText(goodsInfo.password);

        // The buyer is rebuilt from the goods' buyer fields, so the buyer row shows the current
        // buyer and the unchanged check can compare its uid.
        if (TextUtils.isEmpty(goodsInfo.buyerId)) {
            this.buyerInfo = null;
        } else {
            buyerInfo = new UserInfo();
            buyerInfo.uid = this.goodsInfo.buyerId;
            buyerInfo.nickname = this.goodsInfo.buyerNickname;
            buyerInfo.outUserId = this.goodsInfo.buyerOutId;
        }

        refreshBuyerView();

        this.gameIconUrl = goodsInfo.gameIcon;
        this.gameId = goodsInfo.gameId;
        this.gameName = goodsInfo.gameName;
        this.sonId = goodsInfo.sonId;
        this.sonNickname = goodsInfo.sonNickname;

        // Loaded images are appended without setting imagesChanged, so they do not count as an
        // edit.
        addImageUrls(goodsInfo.picPaths);
    }

    /**
     * args[0] is an int code and args[1] the message; code 512 additionally broadcasts
     * "upDeleteDataCallBack" with true and closes the screen.
     */
    @CallbackMethod(id = "error")
    private void onGoodsInfoError(Object... args) {
        showProgress(args[1].toString());
        showToast((String) args[1]);
        if ((int) args[0] == 512) {
            CallbackDispatcher.getInstance().invokeCallbacksForTarget("upDeleteDataCallBack", true, this);
            finish();
        }

    }

    @Override
    public void onNavClick() {
        setLoading(true);
        updateGoods();
    }

    /**
     * Lengths are capped at 10, 20 and 50 characters for the server, title and password inputs;
     * description and price get no filter here.
     */
    private void setupInputWatchers() {
        limitInputLength(serviceInfoInput, 10);
        limitInputLength(titleInput, 20);
        limitInputLength(passwordInput, 50);

        alignTextOnFocus(serviceInfoInput);
        alignTextOnFocus(titleInput);
        alignTextOnFocus(priceInput);

        priceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s.toString())) {
                    priceDetailLayout.setVisibility(View.VISIBLE);

                    // Price is held in whole yuan and parsed from the trimmed text.
                    price = Integer.valueOf(s.toString().trim());

                    // minSalePrice is in fen, so the yuan price is scaled by 100 before comparing;
                    // with a minimum of 500, a price of 4 gives 400 and is rejected.
                    if (price * 100 < minSalePrice) {// 判断是否小于最低售价
                        priceValid = false;
                        feeHintView.setVisibility(View.GONE);
                        rangeHintView.setText("出售金额范围：" + NumberFormatter.formatMoneyPrecise(minSalePrice) + "~99999 元");
                    } else {
                        priceValid = true;
                        // 可得金额（分）= 售价（分）- 手续费与最低手续费中的较大者，不小于0
                        int con = price * factorPercent> minConsumption ? price * factorPercent : minConsumption;
                        selfPrice = price * 100 - con <= 0 ? 0 : price * 100 - con;
                        feeHintView.setVisibility(View.VISIBLE);
                        rangeHintView.setText(NumberFormatter.formatMoneyPrecise(selfPrice) + "元");
                    }
                } else {
                    // An empty field marks the price invalid, and validateForm then refuses
                    // submission.
                    priceValid = false;
                    priceDetailLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    // 过滤空格和换行，并限制输入长度
    public void limitInputLength(EditText input, int maxLength) {
        input.setFilters(new InputFilter[]{
                new InputFilter() {
                    // 防止输入空格和换行
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end,
                                               Spanned dest, int dstart, int dend) {
                        // The check compares the whole inserted text, so only a single space or
                        // newline typed alone is dropped; pasted text containing them passes
                        // through, and returning null keeps the insertion unchanged.
                        if (source.toString().equals(" ") || source.toString().contentEquals("\n"))
                            return "";
                        return null;
                    }
                },
                new InputFilter.LengthFilter(maxLength)
        });
    }

    public void alignTextOnFocus(EditText input) {
        // Text is left-aligned while editing and right-aligned otherwise.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                ((EditText) view).setGravity(hasFocus ? Gravity.LEFT : Gravity.RIGHT);
            }
        });
    }

    @ViewClick(values = {R.id.rl_goods_selectGameFirstStep, R.id.rl_goods_selectSonOneOneToNine,
            R.id.rl_goods_selectBuyerButton, R.id.iv_buyerName_delete,
            R.id.tv_goods_submitGoodsInfoThirdStep})
    private void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.rl_goods_selectGameFirstStep:
                // 选择游戏（所选即可出售该游戏下的小号）
                if (!isModify) {
                    pendingIntent = new Intent(this, SaleSelectGameActivity.class);
                    startActivity(pendingIntent);
                }
                break;
            case R.id.rl_goods_selectSonOneOneToNine:
                // 选择小号
                if (!isModify) {
                    // The sub-account list needs a game id; the current sonId is passed so the
                    // list can mark the existing choice.
                    if (!TextUtils.isEmpty(gameId)) {
                        pendingIntent = new Intent(this, SaleSmallAccountListActivity.class);
                        pendingIntent.putExtra("SelectId", this.sonId);
                        pendingIntent.putExtra("gameId", gameId);
                        startActivityForResult(pendingIntent, SELECT_ACCOUNT_REQUEST);
                    } else {
                        showToast("请先选择游戏，再选择要卖出的小号");
                    }
                }

                break;
            case R.id.rl_goods_selectBuyerButton:
                startActivityForResult(new Intent(this, SelectBuyerActivity.class), SELECT_BUYER_REQUEST);
                break;
            case R.id.iv_buyerName_delete:
                this.buyerInfo = null;
                refreshBuyerView();
                break;
            case R.id.tv_goods_submitGoodsInfoThirdStep:
                // validateForm returns true when a check fails, so submission stops here.
                if (validateForm()) {
                    return;
                }
                imageUrls.clear();
                for (ImageInfo info : imageInfos) {
                    // Every image must have finished compressing; a failed image (state 1) or one
                    // with no compressed path yet blocks the submit.
                    if (info.loadingState == 1) {
                        DialogUtils.createDefaultDialog(this, "您有图片格式有错，请替换或者删除后再重试", true, null)
                                .show();
                        return;
                    } else if (!TextUtils.isEmpty(info.compressUrl)) {
                        imageUrls.add(info.compressUrl);
                    } else {
                        showToast("您有图片正在处理，请稍后");
                        return;
                    }
                }
                Map<String, String> infoMap = new HashMap<>();
                infoMap.put("action", action);
                infoMap.put("gameId", gameId);
                infoMap.put("sonId", sonId);
                infoMap.put("nickName", sonNickname);
                infoMap.put("gameService", gameService);
                // The yuan price is sent in fen, while selfPrice is already in fen.
                infoMap.put("goodsMoney",price * 100 + "");
                infoMap.put("selfPrice", selfPrice + "");
                infoMap.put("title", goodsTitle);
                infoMap.put("goodsId", goodsId);
                // An empty string means no buyer is assigned.
                infoMap.put("buyerId", buyerInfo != null ? buyerInfo.uid : "");// 买家ID

                // 把商品描述中连续3个以上的空白字符替换成换行符
                TextFormatter formatter = new TextFormatter(goodsDesc.trim());
                // Three or more whitespace characters in a row become a single CRLF, so a run of
                // spaces also reads as a line break.
                String formatGoodsDesc = formatter.replaceMatches("\\s{3,}", "\r\n");
                infoMap.put("goodsDesc", formatGoodsDesc);

                // 商品密码中的换行、制表符替换成空格
                String formatPassword = goodsPassword.replaceAll("((\r\n)+|(\t)+|(\n)+|(\r)+|(\n\r)+|( 0)+)", " ");
                infoMap.put("password", formatPassword);

                showProgressDialog("正在提交");
                // The outcome arrives at "uploadSuccess" or "uploadError", which both dismiss the
                // progress dialog shown above.
                UploadApi.getInstance(this)
                        .submitProduct(this, infoMap, imageUrls,
                                "uploadSuccess", "uploadError");
                break;
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is shown; as a side effect the
     * trimmed server, title, description and password texts are stored in the public fields that
     * submit reads.
     */
    private boolean validateForm() {
        if (TextUtils.isEmpty(gameId)) {
            showToast("请选择游戏");
            return true;
        }
        if (TextUtils.isEmpty(sonId)) {
            showToast("请选择小号");
            return true;
        }

        this.gameService = serviceInfoInput.getText().toString().trim();
        if (TextUtils.isEmpty(gameService)) {
            showToast("请填写区服信息，没有则填\"无\"");
            return true;
        }
        // price is only set by the watcher, so an untouched field leaves it at 0 and fails here.
        if (price <= 0) {
            showToast("请填写售价");
            return true;
        }
        this.goodsTitle = titleInput.getText().toString().trim();
        if (TextUtils.isEmpty(goodsTitle)) {
            showToast("请填写标题");
            return true;
        }
        if (goodsTitle.length() < 6 || goodsTitle.length() > 20) {
            showToast("标题字数为6-20个");
            return true;
        }
        this.goodsDesc = descInput.getText().toString().trim();
        // An empty description is allowed; a non-empty one needs at least 10 characters.
        if (!TextUtils.isEmpty(goodsDesc) && goodsDesc.length() < 10) {
            showToast("商品描述字数为10-200个");
            return true;
        }
        this.goodsPassword = passwordInput.getText().toString().trim();
        // At least three images are required; the upper bound of nine is left to the adapter.
        if (imageInfos.size() < 3) {
            showToast("游戏截图为3~9张");
            return true;
        }
        for (int i = 0; i < imageInfos.size(); i++) {
           if (imageInfos.get(i).loadingState == 1) { // 有加载失败的图片
                DialogUtils.createConfirmDialog(this,
                        "您的图片格式有错，请替换或者删除后再提交", "",
                        "我知道了", true, null).show();
                return true;
            } else if (imageInfos.get(i).loadingState == 0) { // 有加载中的图片
                DialogUtils.createConfirmDialog(this,
                        "您的图片正在加载，请稍后再提交", "",
                        "我知道了", true, null).show();
                return true;
            }
        }
        if (!priceValid) {
            showToast("售价格式不正确");
            return true;
        }

        // In modify mode, submission is blocked only when every field equals the loaded goods, no
        // image was added, replaced or deleted, and a buyer is set with the same id. goodsPrice is
        // compared in fen.
        if (goodsInfo != null
                && !imagesChanged
                && goodsInfo.gameId.equals(gameId)
                && goodsInfo.sonId.equals(sonId)
                && goodsInfo.txService.equals(gameService)
                && goodsInfo.goodsPrice == price * 100
                && goodsInfo.goodsTitle.equals(goodsTitle)
                && goodsInfo.goodsDesc.equals(goodsDesc)
                && goodsInfo.password.equals(goodsPassword)
                && (buyerInfo != null && goodsInfo.buyerId.equals(buyerInfo.uid))) {// 商品信息未修改
            showToast("请先修改商品信息再提交");
            return true;
        }
        return false;

    }

    @CallbackMethod(id = "uploadSuccess")
    private void onUploadSuccess() {
        dismissProgressDialog();
        showToast("提交成功");

        // Prices go to the confirmation screen in fen, so the yuan price is scaled by 100.
        pendingIntent = new Intent(this, SubmissionAuditorSuccessActivity.class);
        pendingIntent.putExtra("gameIcon", gameIconUrl);
        pendingIntent.putExtra("gameName", gameName);
        pendingIntent.putExtra("smallAccountName", sonNickname);
        pendingIntent.putExtra("qufuContent", gameService);
        pendingIntent.putExtra("price",price * 100);  //传递单位为分的出售价格
        pendingIntent.putExtra("selfPrice",selfPrice);
        pendingIntent.putExtra("BuyerInfo", buyerInfo);
        startActivity(pendingIntent);
        finish();
        // Listeners registered for "uploadSuccessCallBack" get the action string after this screen
        // has been finished.
        CallbackDispatcher.getInstance().invokeCallbacksForTarget("uploadSuccessCallBack", true, action);
    }

    @CallbackMethod(id = "uploadError")
    private void onUploadError(Object... args) {
        dismissProgressDialog();
        Toast.makeText(this, args[1].toString(), Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CallbackDispatcher.getInstance().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // The dialog is built once and reused; only the confirm button leaves the page, by calling
        // the default back handling.
        if (exitDialog == null) {
            exitDialog = DialogUtils.createDefaultDialog(this,
                    "您确定要离开当前页面吗？",
                    true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogUtils.CONFIRM) {
                                GoodsInformationActivity.super.onBackPressed();
                            }
                        }
                    });
        }
        exitDialog.show();
    }


    @Override
    public void onActivityResult(int resultCode, int responseCode, Intent intent) {
        super.onActivityResult(resultCode, responseCode, intent);
        if (responseCode == RESULT_OK) {
            switch (resultCode) {
                case SELECT_ACCOUNT_REQUEST:
                    if (intent != null) {
                        sonNickname = intent.getStringExtra("smallAccountName");
                        sonId = intent.getStringExtra("smallAccountId");
                        sonNameView.setText(sonNickname);
                        sonNameView.setTextColor(getResources().getColor(R.color.text_normal));
                    }
                    break;
                case SELECT_BUYER_REQUEST:
                    if (intent != null) {
                        buyerInfo = (UserInfo) intent.getSerializableExtra("BuyerInfo");
                        refreshBuyerView();
                    }
                    break;
                case PICK_IMAGE_REQUEST: // 选择好图片的返回
                    // The picked content is resolved to a file path and compression starts at
                    // once; submit later reads the compressed path.
                    String imgPath = FileUtils.getPathFromUri(this, intent.getData());
                    ImageInfo imageInfo = new ImageInfo(this, imgPath);
                    imageInfo.startCompress();
                    imagesChanged = true;
                    // A retry replaces the image at the saved index, keeping its position in the
                    // grid.
                    if (pendingImageIndex != -1) {
                        imageInfos.remove(pendingImageIndex);
                        imageInfos.add(pendingImageIndex, imageInfo);
                    } else {
                        imageInfos.add(imageInfo);
                    }
                    imageAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

    /**
     * The clear button is clickable and shows the clear icon only while a buyer is set; otherwise
     * it shows the selection arrow.
     */
    private void refreshBuyerView() {
        if (this.buyerInfo == null) {
            clearBuyerButton.setClickable(false);
            clearBuyerButton.setImageResource(R.mipmap.ic_arrow_select);
            buyerNameView.setText("请选择");
        } else {
            clearBuyerButton.setClickable(true);
            clearBuyerButton.setImageResource(R.mipmap.ic_clear);
            buyerNameView.setText(buyerInfo.nickname + " (ID：" + buyerInfo.outUserId + ")");
        }
    }

    /**
     * The game picker is started with startActivity, so its choice comes back through this
     * callback rather than onActivityResult.
     */
    @CallbackMethod(id = "saleSelectedGame")
    private void onGameSelected(GameInfo gameInfo) {
        // Switching to another game clears the sub-account, because it belongs to the previous
        // game; reselecting the same game keeps it.
        if (!gameInfo.gameId.equals(gameId)) {
            this.sonNickname = "";
            this.sonId = "";
            this.sonNameView.setText("请选择小号");
            this.sonNameView.setTextColor(getResources().getColor(R.color.text_hint));
        }

        this.gameName = gameInfo.gameName;
        this.gameIconUrl = gameInfo.gameIcon;
        this.gameId = gameInfo.gameId;
        imageLoader.load(this.gameIconUrl).into(gameIconView);
        gameIconView.setVisibility(View.VISIBLE);
        gameNameView.setText(gameName);
        gameNameView.setTextColor(getResources().getColor(R.color.text_normal));
    }

    @Override
    public String getPageName() {
        return "填写商品信息";
    }

    /**
     * Each server path becomes an ImageInfo that starts downloading right away; the grid is
     * refreshed once after all are added.
     */
    public void addImageUrls(List<String> picPaths) {
        for (int i = 0; i < picPaths.size(); i++) {
            ImageInfo info = new ImageInfo(this, picPaths.get(i));
            info.startDownload();
            imageInfos.add(info);
        }
        imageAdapter.notifyDataSetChanged();
    }

    private void openImagePicker() {
        // 打开系统相册
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    @Override
    public void onAddClick() { // 带+号的点击事件
        pendingImageIndex = -1;
        openImagePicker();
    }

    @Override
    public void onDeleteClick(int witchOne) { // 删除图片的点击事件
        imageInfos.remove(witchOne);
        imagesChanged = true;
        imageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRetryClick(int witchOne) { // 重新选择图片的点击事件
        pendingImageIndex = witchOne;
        openImagePicker();
    }

}
