/*
 * Launch screen that asks for phone-state and storage permissions, then chooses between the guide,
 * a splash ad and HomeActivity. The permission callbacks and the allow button both lead to
 * showGuideOrAd. It drops a duplicate launcher instance, starts auto-login, and shows
 * GuideActivity on a first run or after a version-name change. Otherwise it shows the ad that
 * HomeActivity cached, with a skip countdown. adModel, adLoaded and countDownTimer are shared
 * between the image-load callbacks, the 2 s fallback, the click handler and the timer.
 */
package live.eyo.app.ui.home;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.drararia.custom_library.callback.CallbackMethod;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import live.game.CallbackDispatcher;
import live.game.DataCache;
import live.game.DateUtils;
import live.game.ImageLoader;
import live.game.ImageOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.Priority;
import live.game.R;
import live.game.ReportManager;
import live.game.UserApiClient;
import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.SplashADModel;

public class SplashActivity extends BaseActivity implements View.OnClickListener {

    private ImageView adImage;
    private TextView skipText;
    private SkipCountDownTimer countDownTimer;
    private SplashADModel adModel;
    public FrameLayout permissionLayout;

    /**
     * Set when the ad image is ready or has failed to load. The 2 s fallback checks it so that it
     * does not open home a second time.
     */
    private boolean adLoaded;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CallbackDispatcher.getInstance().register(this);
        setContentView(R.layout.activity_splash);
        adImage = (ImageView)findViewById(R.id.id_ad_image);
        skipText = (TextView)findViewById(R.id.id_ad_ta);
        permissionLayout = (FrameLayout)findViewById(R.id.id_permission_layout);

        findViewById(R.id.id_allow_ta).setOnClickListener(this);
        findViewById(R.id.id_refuse_ta).setOnClickListener(this);

        String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE
            , Manifest.permission.READ_EXTERNAL_STORAGE};
        final PermissionRequest permissionGranted = buildPermissionRequest(permissions, this);
        permissionGranted.grants[0] = false;
        requestPermissions(permissionGranted);
    }

    /**
     * Reached by id once the permission request is granted.
     */
    @CallbackMethod(id = "onAllow")
    public void onPermissionAllowed(Object... args) {
        showGuideOrAd();
    }

    /**
     * Reached by id when permissions are refused; the app closes without going on.
     */
    @CallbackMethod(id = "onNeedReject")
    public void onPermissionRejected(Object... args) {
        finish();
    }

    private void showGuideOrAd() {
        boolean isTaskRoot = isTaskRoot();
        // When this activity is not the task root and was started as MAIN/LAUNCHER, the app's task
        // already has screens below it. Finishing here returns to them instead of running the
        // splash flow again.
        if (!isTaskRoot) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                        && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }
        
        if (isLoggedIn()) {
            UserApiClient.getInstance(this).autoLogin();
        }
        ReportManager reportManager = ReportManager.getInstance(this);
        reportManager.setExitWhenDone(false);
        try {
            final SharedPreferences prefs = getSharedPreferences("config", MODE_PRIVATE);
            final String guidedVersion = prefs.getString("version", "");
            final String currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // The guide shows when the "show" flag is unset or the stored version name differs
            // from the installed one. commit() writes synchronously, so the flag is saved before
            // finish.
            final Boolean guide = prefs.getBoolean("show", false);
            if (!guide || (!"".equals(currentVersion) && !currentVersion.equals(guidedVersion))) {
                // First start or upgraded
                startActivity(new Intent(this, GuideActivity.class));
                prefs.edit().putBoolean("show", true).putString("version", currentVersion).commit();
                finish();
                return;
            }
        } catch (final PackageManager.NameNotFoundException e) {
            // If the package info lookup fails, the guide check is skipped and the ad path runs.
            e.printStackTrace();
        }

        adModel = (SplashADModel)DataCache.getInstance().get("SplashAD");
        // 如果广告缓存日期已经不是今天，则重置展示次数
        if (adModel != null) {
            // A nonzero day difference from the cached ad's timestamp resets the show counter.
            long daysFromTodayMs = DateUtils.daysFromToday(adModel.timeMillis);
            if (daysFromTodayMs != 0) {
                DataCache.getInstance().put("ADCount", 0);
            }
        }

        Integer adCount = (Integer) DataCache.getInstance().get("ADCount");
        // A missing counter counts as 0.
        if (adCount == null) {
            adCount = 0;
        }

        // The counter is checked before it is incremented, so counts 0 through 10 all pass. That
        // allows up to 11 shows before the counter is reset.
        if (adModel != null && adCount <= 10) {
            DataCache.getInstance().put("ADCount", ++adCount);
            ImageLoader.with(this).asDrawable().apply(ImageOptions.defaultOptions())
                    .priority(Priority.HIGH).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .load(adModel.adPicPath).into(new SimpleTarget() {

                @Override
                public void onResourceReady(Object o, Transition transition) {
                    Drawable drawable = (Drawable) o;
                    showAd(drawable, transition);
                }

                public void showAd(final Drawable drawable, final Transition<? super Drawable> transition) {
                    adLoaded = true;
                    skipText.setVisibility(View.VISIBLE);
                    adImage.setVisibility(View.VISIBLE);
                    skipText.setOnClickListener(SplashActivity.this);
                    adImage.setOnClickListener(SplashActivity.this);
                    // A missing or zero duration falls back to 3 s. Example: adTimes 5 shows "5
                    // 跳过" and runs a 5000 ms timer that ticks every 1000 ms.
                    if (adModel.adTimes <= 0) {
                        adModel.adTimes = 3;
                    }
                    adImage.setImageDrawable(drawable);
                    skipText.setText(adModel.adTimes + " 跳过");
                    startCountDown(adModel.adTimes * 1000);
                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    // Failure also sets adLoaded, so the 2 s fallback does not start home again
                    // after this call has.
                    adLoaded = true;
                    openHome();
                    finish();
                }
            });

            View vw = findViewById(android.R.id.content);
            // 广告图片2秒内未加载完成则直接进入首页
            final Runnable loadGameAdListener = new Runnable() {
                @Override
                public void run() {
                    if (!adLoaded) {
                        openHome();
                        finish();
                    }
                }
            };
            // If neither load callback has fired within 2 s, home opens without the ad.
            vw.postDelayed(loadGameAdListener, 2 * 1000);
        } else {
            skipText.setVisibility(View.GONE);
            adImage.setVisibility(View.GONE);
            openHome();
            finish();
        }
    }

    private void openHome() {
        startActivity(new Intent(this, HomeActivity.class));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed on this screen, so the user leaves only through one of the flow's
        // exits.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_ad_ta: {
                // 结束计时器
                countDownTimer.cancel();
                openHome();
                finish();
                break;
            }
            case R.id.id_ad_image: {
                // Taps on the image do nothing unless an ad was loaded.
                if (adModel == null) {
                    break;
                }

                // 结束计时器
                countDownTimer.cancel();

                // 广告图片点击跳转到详情界面
                final GameInfo gameInfo = new GameInfo();
                // The game id is passed through DataCache, and quickJump 20 makes
                // HomeActivity.handleQuickJump open GameDetailActivity.
                gameInfo.gameId = adModel.gameId;
                DataCache.getInstance().put("DetailGameInfo", gameInfo);
                final Intent intent = new Intent(this, HomeActivity.class);
                intent.putExtra("quickJump", HomeActivity.QUICK_JUMP_GAME_DETAIL);
                startActivity(intent);
                finish();
                break;
            }
            case R.id.id_allow_ta: {
                permissionLayout.setVisibility(View.GONE);
                showGuideOrAd();
                break;
            }
            case R.id.id_refuse_ta: {
                // Refusing sends the user to the app's settings screen and closes the splash.
                openAppSettings();
                permissionLayout.setVisibility(View.GONE);
                finish();
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops onFinish from starting home after this activity is gone. The timer is
        // null when no ad was shown.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        CallbackDispatcher.getInstance().unregister(this);
    }

    private void startCountDown(long interval) {
        // The timer is created once, so a later call restarts the same timer with its original
        // duration.
        if (countDownTimer == null) {
            countDownTimer = new SkipCountDownTimer(interval, 1000);
        }
        countDownTimer.start();
    }

    public class SkipCountDownTimer extends CountDownTimer {
        public SkipCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates, so 2999 ms shows as 2.
            long second = millisUntilFinished / 1000;
            skipText.setText(second + " 跳过");
        }

        @Override
        public void onFinish() {
            // onFinish sets the label to 0 itself, because truncation in onTick can stop at 1 or
            // higher.
            skipText.setText("0 跳过");
            openHome();
            finish();
        }
    }

    @Override
    public String getPageName() {
        return "启动页面";
    }
}
