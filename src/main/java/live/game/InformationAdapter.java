/*
 * Binds information articles into item_information rows and picks a detail screen by article kind
 * on a tap. Each bind sets the title, summary, source name and the publish date formatted by
 * DateUtils.formatSlashMonthDay. A tap stores the model in DataCache under InformationDetail and
 * then starts either the video or the text detail activity. Neither intent carries extras, so the
 * model is handed over only through that cache entry.
 */
package live.game;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.util.List;

import live.eyo.app.ui.home.game.detail.InformationDetailActivity;
import live.eyo.app.ui.home.game.detail.InformationVideoDetailActivity;
import live.eyo.app.ui.home.game.model.InformationModel;

public class InformationAdapter extends BaseListAdapter<InformationModel> {

    public InformationAdapter(Context context, List<InformationModel> list) {
        super(context, list);
    }

    @NonNull
    @Override
    public BaseListAdapter<InformationModel>.BaseItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_information, parent, false);
        return new InformationViewHolder(view);
    }

    public class InformationViewHolder extends BaseListAdapter<InformationModel>.BaseItemHolder {

        @ViewInject(R.id.titleText)
        private TextView titleText;
        @ViewInject(R.id.summaryText)
        private TextView summaryText;
        @ViewInject(R.id.informName)
        private TextView informNameText;
        @ViewInject(R.id.publishDateText)
        private TextView publishDateText;


        public InformationViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        public void bindData(InformationModel data){
            super.bindData(data);
            titleText.setText(data.title);
            summaryText.setText(data.summary);
            informNameText.setText(data.informName);
            publishDateText.setText(DateUtils.formatSlashMonthDay(data.publishDate));
        }

        @Override
        protected void onItemClick(InformationModel model) {
            // Stored once before the branch, so the same key is written whichever screen opens.
            DataCache.getInstance().put("InformationDetail",model);
            // Only kind "0" opens the video detail; any other value, such as "1", opens the text
            // detail. equals is called on kind, so kind must not be null.
            if(model.kind.equals("0")){
                Intent intent = new Intent(context, InformationVideoDetailActivity.class);
                context.startActivity(intent);
            }else {
                Intent intent = new Intent(context, InformationDetailActivity.class);
                context.startActivity(intent);
            }

        }
    }


}
