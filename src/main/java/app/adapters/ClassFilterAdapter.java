/*
 * Backs a list view of class entries, each a map read through the keys "sName", "sNameAlisa",
 * "sID" and an optional "expiry". filter builds a working list by substring match on "sName" and
 * refreshes the view. getCount, getItem, getView and getSid all read that working list, so a list
 * position refers to the filtered entries and not to the original ones. getView reuses rows
 * through a holder kept in each row's tag.
 */
package app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtatec.lol.utils.StyleManager;
import com.obtatec_itraining_juguang.lol.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClassFilterAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private List<Map<String, Object>> items ;

    private Resources resources ;

    /**
     * Reads from the filtered list, so after filtering, position 0 is the first match rather than
     * the first original item.
     */
    public String getSid(int position){
        return (String)filteredItems.get(position).get("sID");
    }

    private List<Map<String, Object>> filteredItems ;


    /**
     * An empty string shares the original list again. Any other text builds a new list of entries
     * whose "sName" contains it, case-sensitively: "Math" matches "Mathematics" but not "math". A
     * null text throws.
     */
    public void filter(String text){

        if(text.equals("")){
            filteredItems = items;

        }
        else {
            filteredItems = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                String sName = (String) items.get(i).get("sName");
                // Every item needs a non-null "sName" string, otherwise this check throws.
                if (sName.contains(text))
                    filteredItems.add(items.get(i));
            }
        }

        notifyDataSetChanged();
    }


    private class ClassHolder{
        TextView titleText;
        TextView contentText ;
        LinearLayout dividerLayout;
        RelativeLayout itemLayout ;

        public ClassHolder(TextView title , TextView content , LinearLayout dividerLayout , RelativeLayout item){

            itemLayout = item;
            titleText = title;
            contentText = content;
            this.dividerLayout = dividerLayout;

        }

    }

    public ClassFilterAdapter(Context context , List<Map<String, Object>> items ){

        resources = context.getResources();

        inflater = LayoutInflater.from(context);

        this.items = items ;

        // Starts unfiltered and shares the caller's list, so changes to that list show through
        // until filter builds a separate one.
        filteredItems = items;
    }



    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredItems.get(position);
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public View getView(int position, View convertView , ViewGroup parent) {

        ClassHolder viewHolder;

        // Views are inflated and looked up only for a new row; recycled rows get their holder back
        // from the tag.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.item_classes, null);

            TextView titleText = (TextView) convertView.findViewById(R.id.classesTitle);
            TextView contentText = (TextView) convertView.findViewById(R.id.classesContent);
            LinearLayout dLayout = (LinearLayout) convertView.findViewById(R.id.dividerLayout);
            RelativeLayout item = (RelativeLayout) convertView.findViewById(R.id.classesItem);

            viewHolder = new ClassHolder(titleText , contentText , dLayout , item);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ClassHolder) convertView.getTag();
        }

        String title = "";

        // Any non-null "expiry" value puts a star before the name, for example "✪ Algebra".
        if(filteredItems.get(position).get("expiry") != null) {
            title += "✪ ";
        }

        title  += (String) filteredItems.get(position).get("sName");

        viewHolder.titleText.setText(title);
        viewHolder.contentText.setText((String) filteredItems.get(position).get("sNameAlisa"));

        // Styles are applied again on every bind because a recycled row keeps whatever was set on
        // it last.
        StyleManager.applyBackground(viewHolder.itemLayout , resources  , true);
        StyleManager.applyDefaultStyle(viewHolder.dividerLayout , false);

        return convertView;
    }

}
