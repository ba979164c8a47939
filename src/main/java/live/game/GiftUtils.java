/*
 * Handles a tap on a gift's claim button and sets that button's label, colour and background from
 * the gift's state. receiveGift checks login, earlier claim, remaining stock and the game's state
 * in that order, and only when all pass asks ApiClient to claim. Each failed check shows a message
 * instead, and a signed-out user gets a dialog leading to the login screen. bindGiftButton picks
 * one of three looks from the same gift fields.
 */
package live.game;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import live.eyo.app.base.BaseActivity;
import live.eyo.app.ui.home.game.model.GameInfo;
import live.eyo.app.ui.home.game.model.GiftModel;
import live.eyo.app.ui.home.usercenter.LoginActivity;

public class GiftUtils {

    // 领取礼包
    public static void receiveGift(BaseActivity activity, GameInfo gameInfo, GiftModel gift) {
        // When isLoggedIn() is false, the user is offered the login screen instead of a claim.
        if (activity.isLoggedIn()) {
            // An earlier claim is checked before stock, so a claimed gift never reaches the
            // request.
            if (gift.isReceive) {
                activity.showToast("您已领取过该礼包");
            } else {
                // Stock must be above zero; 0 or below means all packs are gone.
                if (gift.giftRemain > 0) {
                    // Claiming is allowed only for these three game state values; any other state
                    // shows the prompt to install the game first.
                    if (gameInfo.state == 20181123
                            || gameInfo.state == 202
                            || gameInfo.state == 204) {
                        ApiClient.getInstance(activity)
                                .receiveGift(activity, gift, gameInfo.appKey);
                    } else {
                        activity.showToast("请安装游戏后再领取礼包");
                    }
                } else {
                    activity.showToast("您来晚了一步，该礼包已领完");
                }
            }
        } else {
            DialogUtils.createConfirmDialog(activity, "需要登录账号才能领取礼包", "关闭", "立即登录",
                    true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogUtils.CONFIRM) {
                                activity.startActivity(new Intent(activity, LoginActivity.class));
                            }
                        }
                    }).show();
        }
    }

    public static void bindGiftButton(Context context, TextView getGift, GiftModel gift) {
        // Claimed status wins over stock: a gift with isReceive true and giftRemain 0 shows the
        // claimed label, not the sold-out one.
        if (gift.isReceive) {
            getGift.setText("已领取");
            getGift.setTextColor(context.getResources().getColor(R.color.hall_color));
            getGift.setBackground(context.getResources().getDrawable(R.drawable.corners9_solid_gray_bg));
        } else if (gift.giftRemain <= 0) {
            getGift.setText("已领完");
            getGift.setTextColor(context.getResources().getColor(R.color.gift_2));
            getGift.setBackground(context.getResources().getDrawable(R.drawable.corners9_solid_gray_bg));
        } else {
            getGift.setText("领取");
            getGift.setTextColor(context.getResources().getColor(R.color.hall_color));
            getGift.setBackground(context.getResources().getDrawable(R.drawable.corners9_solid_red_bg));
        }
    }


}
