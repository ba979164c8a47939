/*
 * Shows a list of strings, one title per row, and passes the tapped row's text to an optional
 * OnItemClickListener. Rows are created by createHolder and filled by bindHolder from the list
 * given to the constructor.
 */
package live.game;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.List;

public class TextListAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<String> items;
    private OnItemClickListener listener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((TextViewHolder) holder, position);
    }

    public TextListAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public TextViewHolder createHolder(ViewGroup parent, final int viewType) {
        return new TextViewHolder(View.inflate(context, R.layout.item_text, null));
    }

    public void bindHolder(TextViewHolder holder, int position) {
        // Captured as final so the click reports the string that was bound here. Rebinding the row
        // replaces the click listener.
        final String text = items.get(position);
        holder.titleView.setText(text);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read when the click happens, so a listener set after binding
                // still receives taps, and a null listener makes taps do nothing.
                if (listener != null) {
                    listener.onItemClick(text);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return items == null ? 0 : items.size();
    }

    public interface OnItemClickListener {
        void onItemClick(String text);
    }

    public class TextViewHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.container)
        private LinearLayout container;
        @ViewInject(R.id.title)
        private TextView titleView;

        public TextViewHolder(View itemView) {
            super(itemView);
            ViewInjector.inject(this, itemView);
        }
    }
}
