/*
 * Lists game servers in a two-column grid with a close button. The adapter binds each model's name
 * and its open time, formatted by DateUtils. It colors the time to stand out when the formatted
 * text contains "今日". Each holder gets its views through annotation-based injection in its
 * constructor, before any bind.
 */
package live.game;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.List;

import live.eyo.app.ui.home.game.model.GameNewServerModel;

public class ServerListDialog extends BasePopup {
    /**
     * Final, so it is assigned once, in the constructor.
     */
    private final RecyclerView serverList;

    public ServerListDialog(Activity activity, List<GameNewServerModel> servers) {
        super(activity);
        setContentLayout(R.layout.layout_new_server_dialog);
        setAnimStyle(0);

        findView(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        this.serverList = (RecyclerView) findView(R.id.rv_content);
        // Two items per row.
        serverList.setLayoutManager(new GridLayoutManager(activity, 2));
        serverList.setAdapter(new ServerAdapter(activity, servers));
    }

    public class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ServerHolder> {
        private Context context;
        private List<GameNewServerModel> servers;

        public ServerAdapter(Context context, List<GameNewServerModel> servers) {
            this.context = context;
            this.servers = servers;
        }

        @Override
        public int getItemCount() {
            // A null list shows an empty grid rather than failing.
            return servers == null ? 0 : servers.size();
        }

        @NonNull
        @Override
        public ServerHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // Items are inflated without attaching, so RecyclerView can add them itself.
            return new ServerHolder(LayoutInflater.from(context).inflate(R.layout.layout_new_server_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ServerHolder holder, int i) {
            // Position i is used directly as an index, so the list must not change size without
            // the adapter being notified.
            holder.bind(servers.get(i));
        }

        public class ServerHolder extends RecyclerView.ViewHolder {
            /**
             * Filled by ViewInjector.inject from the annotated ids, so these fields stay null
             * until the constructor has run it.
             */
            @ViewInject(R.id.tv_server_name)
            private TextView serviceNameView;
            @ViewInject(R.id.tv_server_time)
            private TextView openTimeView;

            public ServerHolder(@NonNull View view) {
                super(view);
                // Must run before bind, because bind dereferences both injected fields.
                ViewInjector.inject(this, view);
            }

            public void bind(GameNewServerModel model) {
                serviceNameView.setText(model.serviceName);
                String time = DateUtils.formatShortDayTime(model.opentime);
                openTimeView.setText(time);
                // Times whose formatted text contains "今日" get the highlight color and all others
                // get the secondary text color. Both branches set a color because holders are
                // reused.
                if (time.contains("今日")) {
                    openTimeView.setTextColor(context.getResources().getColor(R.color.color_FF4800));
                } else {
                    openTimeView.setTextColor(context.getResources().getColor(R.color.color_text_main_99));
                }
            }
        }
    }
}
