/*
 * Base RecyclerView adapter over a List<T> whose holders extend the inner BaseItemHolder.
 * onBindViewHolder passes the item at each position to bindData, which stores the item as the
 * row's tag and sends row clicks to onItemClick. setItems swaps in a new list and redraws every
 * row.
 */
package live.game;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class BaseListAdapter<T> extends RecyclerView.Adapter {

    protected Context context;
    protected List<T> items;

    public BaseListAdapter(Context context, List<T> list) {
        this.context = context;
        this.items = list;
    }

    @NonNull
    @Override
    public abstract RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType);

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Holders of any other type are left for the subclass to bind.
        if (holder instanceof BaseListAdapter.BaseItemHolder) {
            ((BaseItemHolder) holder).bindData(items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the adapter can start without data.
        return items == null ? 0 : items.size();
    }

    public void setItems(List<T> list) {
        // The given list is stored as is; with no diffing, every row is redrawn.
        this.items = list;

        notifyDataSetChanged();
    }

    public abstract class BaseItemHolder extends RecyclerView.ViewHolder {

        public BaseItemHolder(@NonNull View itemView) {
            super(itemView);
            // Binds the annotated view fields of each item holder from its row view.
            ViewInjector.inject(this, itemView);
        }

        protected void bindData(T info) {
            itemView.setTag(info);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item is read back from the tag at click time, so a recycled row reports
                    // the item it currently shows.
                    T tag = (T) view.getTag();
                    onItemClick(tag);
                }
            });
        }

        protected abstract void onItemClick(T info);
    }
}
