/*
 * Binds each currency's game icon, game name and balance, and turns a tap on a row into a
 * transaction-record screen for that game. The row's model is captured by its click listener,
 * which sends the game id, the game name and a fixed action value as intent extras.
 */
package live.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.ViewUtils.ViewInject;
import com.drararia.custom_library.view.recyclerview.CustomRecycler;

import java.util.List;

import live.eyo.app.ui.home.usercenter.model.ProxyCurrencyModel;
import live.eyo.app.ui.home.usercenter.wallet.TransactionRecordActivity;

/**
 * Flat list of per-game proxy currency balances, shown as rows of a single section; row indexes
 * currencies directly.
 */
public class ProxyCurrencyAdapter extends SectionedRecyclerAdapter {
    private Context context;
    private List<ProxyCurrencyModel> currencies;
    /**
     * Rounded loader, built once in the constructor and reused for every row.
     */
    private ImageRequest<Drawable> imageLoader;

    public ProxyCurrencyAdapter(Context context, CustomRecycler customRecycler, List<ProxyCurrencyModel> currencies) {
        super(customRecycler);
        this.context = context;
        this.currencies = currencies;
        imageLoader = ImageLoader.loadRounded(context);
    }

    @Override
    public int getChildCount(int section) {
        // A null list yields no rows, and the count is the same whatever section is asked for.
        return currencies == null ? 0 : currencies.size();
    }

    @Override
    public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent, int viewType) {
        // Inflating against parent without attaching gives the row the parent's layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_proxy_currency_list_item, parent, false);
        return new ProxyCurrencyViewHolder(view);
    }

    @Override
    public void bindChild(RecyclerView.ViewHolder holder, IndexSection indexSection) {
        ProxyCurrencyViewHolder ph = (ProxyCurrencyViewHolder) holder;
        final ProxyCurrencyModel model = currencies.get(indexSection.row);
        // The icon is requested again on every bind.
        imageLoader.load(model.gameIcon).into(ph.iconView);
        ph.nameView.setText(model.gameName);
        // The balance shows as the formatMoneyWithComma output followed by 元.
        ph.moneyView.setText(NumberFormatter.formatMoneyWithComma(model.money) + "元");

        // Each bind sets a new listener that replaces the previous one, so a recycled row opens
        // the game it now shows.
        ph.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TransactionRecordActivity.class);
                intent.putExtra("gameId", model.gameId);
                intent.putExtra("gameName", model.gameName);
                // action is always sent as the fixed value 4.
                intent.putExtra("action", 4);
                context.startActivity(intent);
            }
        });
    }

    public class ProxyCurrencyViewHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.app_icon)
        private ImageView iconView;

        @ViewInject(R.id.app_name)
        private TextView nameView;

        @ViewInject(R.id.proxy_money)
        private TextView moneyView;

        public ProxyCurrencyViewHolder(View itemView) {
            super(itemView);
            ViewInjector.inject(this, itemView);
        }
    }
}
