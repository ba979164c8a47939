/*
 * Shows the saved login accounts in a ListView and lets the user pick or delete one. refresh()
 * copies UserManager's login history into the accounts list that the inner adapter reads, then
 * shows the list sized to its rows. A row click passes the chosen LoginModel to the listener and
 * hides the list. Each row's delete button asks for confirmation, removes that entry through
 * UserManager and calls refresh() again, so the list is reloaded after every change.
 */
package live.game;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalvatra.gamesdk.home.model.LoginModel;

import java.util.ArrayList;
import java.util.List;

public class AccountHistoryView implements AdapterView.OnItemClickListener {

    private Context context;
    private AccountAdapter adapter;
    /**
     * Backing list shared by the adapter and the click handlers; it is filled only by refresh(),
     * so no rows appear until refresh() is called.
     */
    private List<LoginModel> accounts;
    private ListView listView;
    private LayoutInflater inflater;
    /**
     * Optional; when null, a row click only hides the list.
     */
    private OnAccountSelectListener listener;

    public interface OnAccountSelectListener {
        void onAccountSelected(LoginModel model);
    }

    public AccountHistoryView(Context context, ListView listView) {
        this.context = context;
        this.listView = listView;
        adapter = new AccountAdapter();
        accounts = new ArrayList<>();
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(this);
        // accounts is still empty at this point, so getCount() is 0 and no row needs the inflater
        // before it is assigned here.
        inflater = LayoutInflater.from(context);
    }

    /**
     * 账户选择监听
     */
    public void setOnAccountSelectListener(OnAccountSelectListener listener) {
        this.listener = listener;
    }

    /**
     * 刷新列表
     */
    public void refresh() {
        // The list is cleared and refilled in place rather than replaced, because the adapter
        // reads this same list object.
        accounts.clear();
        accounts.addAll(UserManager.getInstance(context).getLoginHistory());
        adapter.notifyDataSetInvalidated();
        listView.setVisibility(View.VISIBLE);
        // The height is 30dp per row converted to pixels; for example, 3 saved accounts give 90dp.
        // With no history the list is made visible but has zero height.
        listView.getLayoutParams().height = DensityUtils.dpToPx(context, 30.0F) * accounts.size();
    }

    /**
     * 隐藏历史记录
     */
    public void hide() {
        listView.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (listener != null) {
            // Position i indexes accounts directly, which holds because getCount() reports
            // accounts.size().
            listener.onAccountSelected(accounts.get(i));
        }
        hide();
    }

    public class AccountAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself, not the LoginModel; code that needs the account reads
            // accounts by index instead.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = inflater.inflate(ResourceUtils.getLayoutId(context, "eyo_item_history_acc"), parent, false);
                // The holder is kept in the row's tag, so recycled rows skip the id lookups.
                view.setTag(new ViewHolder(view));
            }
            final LoginModel user = accounts.get(position);
            final ViewHolder holder = (ViewHolder) view.getTag();
            // The tag is set again on every bind because a recycled row may now show a different
            // position; onClick reads it back to find the account.
            holder.deleteButton.setTag(Integer.valueOf(position));
            holder.deleteButton.setOnClickListener(this);
            holder.nameView.setText(user.uName);
            return view;
        }

        @Override
        public void onClick(View v) {
            // The position comes from the tag written in getView, so it refers to the list as it
            // was when this row was last bound.
            final int position = (Integer) v.getTag();
            final LoginModel user = accounts.get(position);
            DialogUtils2.createCustomDialog(context, "确定在删除账号" + user.uName + "?", "取消", "删除", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the confirm button deletes; any other button just closes the dialog.
                    // refresh() then reloads accounts, so the row positions match the stored
                    // history again.
                    if (which == DialogUtils2.BUTTON_OK) {
                        UserManager.getInstance(context).removeLoginHistory(user);
                        refresh();
                    }
                }
            }).show();
        }
    }

    public class ViewHolder {
        public TextView nameView;
        public View deleteButton;

        public ViewHolder(View itemView) {
            // The ids are looked up by resource name through ResourceUtils, so the layout must
            // define these names.
            nameView = (TextView) itemView.findViewById(ResourceUtils.getIdResId(context, "eyo_tv_username"));
            deleteButton = itemView.findViewById(ResourceUtils.getIdResId(context, "eyo_bt_dele"));
        }
    }
}
