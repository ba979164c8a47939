/*
 * Turns a list of sub-accounts into list rows, inflating a layout looked up by name through
 * ResourceUtils and filling three text views in each row. The dialog mode flag changes only the
 * state label of accounts that are available and not the default one.
 */
package live.game;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zalvatra.gamesdk.home.model.UserInfo;

import java.util.List;

/**
 * The rows of the sub-account list: nickname, the role played on it and its state (logged in, on
 * sale). In dialog mode each row also shows the "enter" hint that the dialog's item click acts on.
 */
public class SubAccountAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final List<UserInfo.SubAccount> subAccounts;
    private boolean dialogMode;

    public SubAccountAdapter(Context context, LayoutInflater inflater, List<UserInfo.SubAccount> subAccounts) {
        this.context = context;
        this.inflater = inflater;
        this.subAccounts = subAccounts;
    }

    /**
     * notifyDataSetChanged makes the visible rows bind again, so their state labels switch at
     * once.
     */
    public void setDialogMode(boolean dialogMode) {
        this.dialogMode = dialogMode;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no row is ever asked for; getItem itself does not check
        // for null.
        return subAccounts == null ? 0 : subAccounts.size();
    }

    @Override
    public UserInfo.SubAccount getItem(int position) {
        return subAccounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old content, so every view below is set on each call, including
        // the role's visibility, so no text is left over from another account.
        if (convertView == null) {
            convertView = inflater.inflate(ResourceUtils.getLayoutId(context, "sub_account_adapter"), parent, false);
        }
        UserInfo.SubAccount subAccount = getItem(position);
        TextView nameText = (TextView) convertView.findViewById(ResourceUtils.getIdResId(context, "sub_account_name"));
        TextView roleText = (TextView) convertView.findViewById(ResourceUtils.getIdResId(context, "sub_account_role"));
        TextView stateText = (TextView) convertView.findViewById(ResourceUtils.getIdResId(context, "sub_account_state"));

        nameText.setText(subAccount.nickname);
        if (subAccount.roleName != null && subAccount.roleName.length() > 0) {
            roleText.setVisibility(View.VISIBLE);
            // For example, zone "S1" and role "Knight" show "S1 Knight"; with a null zone only the
            // role shows.
            roleText.setText(subAccount.zoneName == null ? subAccount.roleName
                    : subAccount.zoneName + " " + subAccount.roleName);
        } else {
            roleText.setVisibility(View.GONE);
        }
        // The order matters: an account that is on sale shows the sale label even when it is the
        // default; otherwise the default shows logged in, and any other row shows the enter hint
        // only in dialog mode, or else empty text.
        if (!subAccount.isAvailable()) {
            stateText.setText("出售中");
        } else if (subAccount.isDefault) {
            stateText.setText("当前登录");
        } else {
            stateText.setText(dialogMode ? "进入游戏" : "");
        }
        return convertView;
    }
}
