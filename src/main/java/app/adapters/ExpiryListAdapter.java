/*
 * Shows a list of maps as rows of name and expiry text, reading "name" and "expire" for display
 * and "sID" through getSid. Positions index straight into the list passed in, which is held by
 * reference. Changes to that list need a notifyDataSetChanged call before they appear.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtatec_itraining_juguang.lol.R;

import java.util.List;
import java.util.Map;

public class ExpiryListAdapter extends BaseAdapter {

    private LayoutInflater inflater;


    private List<Map<String, Object>> items ;

    public String getSid(int position){
        return (String)items.get(position).get("sID");
    }

    /**
     * Keeps only the two text views; the divider and item layouts handed to the constructor are
     * not stored.
     */
    private class ExpiryHolder{
        TextView nameText ;
        TextView expireText;

        public ExpiryHolder(TextView name , TextView expire , LinearLayout dividerLayout , RelativeLayout item){
            nameText = name;
            expireText = expire;
        }

    }

    public ExpiryListAdapter(Context context , List<Map<String, Object>> items){

        context.getResources();

        inflater = LayoutInflater.from(context);

        this.items = items ;
    }



    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public View getView(int position, View convertView , ViewGroup parent) {

        ExpiryHolder viewHolder;

        // A row is inflated once, when no recycled view is given; after that the holder is
        // recovered from the tag.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.item_qrcode_cvs_classes, null);

            TextView nameText = (TextView) convertView.findViewById(R.id.cvs_classesTitle);
            TextView expText = (TextView) convertView.findViewById(R.id.cvs_expire);
            LinearLayout dLayout = (LinearLayout) convertView.findViewById(R.id.cvs_dividerLayout);
            RelativeLayout item = (RelativeLayout) convertView.findViewById(R.id.cvs_classesItem);

            viewHolder = new ExpiryHolder(nameText , expText , dLayout , item);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ExpiryHolder) convertView.getTag();
        }

        // Values are cast to String, so a non-string value under "name" or "expire" throws
        // ClassCastException.
        viewHolder.nameText.setText((String) items.get(position).get("name"));
        viewHolder.expireText.setText((String) items.get(position).get("expire"));

        return convertView;
    }

}
