/*
 * Fills a list or dropdown with OptionItem rows, reusing recycled rows through a holder stored in
 * the view tag.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.screen3recorder.me.R;

import java.util.List;

/**
 * Adapter that shows each OptionItem as a row of label text plus icon, with the id used as a drawable
 * resource id.
 */
public class PreviewSizeAdapter extends ArrayAdapter<OptionItem> {
    /**
     * The same list object handed to the ArrayAdapter superclass, so getCount and getView read the
     * same items.
     */
    List<OptionItem>       items;
    Context             context;

    public PreviewSizeAdapter(Context con, List<OptionItem> objects) {
        super(con, R.layout.item_preview_size, objects);
        items = objects;
        context = con;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PreviewSizeHolder holder;
        if (convertView == null) {
            // Inflated with no parent, so the layout parameters on the XML root are not applied to
            // the row.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_preview_size, null);
            holder = new PreviewSizeHolder();
            holder.title = (TextView) convertView.findViewById(R.id.text1);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            holder = (PreviewSizeHolder) convertView.getTag();
        }

        holder.title.setText(items.get(position).label);
        holder.icon.setImageResource(items.get(position).id);
        return convertView;
    }

    static class PreviewSizeHolder {
        public TextView title;
        public ImageView icon;
    }
}
