/*
 * Feeds an animated expandable list of questions and answers from a list of maps, one group per
 * map. A group row shows its 1-based number and the map's Title rendered from HTML; its child row
 * shows the same map's cont value rendered from HTML. Both row kinds reuse recycled views through
 * a holder kept in the view's tag.
 */
package app.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtatec.lol.awesome.NoAweText;
import com.obtatec.lol.utils.AnimatedExpandableListView;
import com.obtatec.lol.utils.StyleManager;
import com.obtatec_itraining_juguang.lol.R;

import java.util.List;
import java.util.Map;

public class QaExpandableAdapter extends AnimatedExpandableListView.AnimatedBaseAdapter {

    private LayoutInflater inflater;
    /**
     * Each map must hold Title for the group row and cont for the child row.
     */
    private List<Map<String, String>> groups;

    public QaExpandableAdapter(Context context, List<Map<String, String>> groups){
        inflater = LayoutInflater.from(context); // 透過 context 傳給 LayoutInflater.from(context), 用來加載item的XML
        this.groups = groups;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the whole group map for any childPosition; the child view reads cont from it.
        return groups.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids equal positions; with hasStableIds false they are not relied on across data changes.
        return childPosition;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The number label is groupPosition plus one and a dot, so group 0 shows 1. and group 9
        // shows 10.
        QaGroupHolder groupHolder = null;
        if(convertView == null) {
            // Inflated without a parent; the holder goes in the tag so a recycled convertView
            // skips the findViewById lookups.
            convertView = inflater.inflate(R.layout.item_qa_list_group, null);
            groupHolder = new QaGroupHolder(convertView.findViewById(R.id.qaId),
                                            convertView.findViewById(R.id.qaTitle),
                                            convertView.findViewById(R.id.qaItemGroupBackground));
            convertView.setTag(groupHolder);
        } else {
            groupHolder = (QaGroupHolder) convertView.getTag();
        }
        // 背景
        StyleManager.applyDefaultStyle(groupHolder.backgroundLayout, true);
        // 序列號
        groupHolder.numberView.setText((groupPosition + 1) + ".");
        // 標題
        groupHolder.titleView.setText(Html.fromHtml(groups.get(groupPosition).get("Title")));

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are reported as not stable.
        return false;
    }

    @Override
    public View getAnimatedChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Child rows follow the same recycle pattern, with their own holder type stored in the
        // tag.
        QaChildHolder childHolder = null;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.item_qa_list_child, null);
            childHolder = new QaChildHolder(convertView.findViewById(R.id.qaContent),
                                            convertView.findViewById(R.id.qaItemChildBackground));
            convertView.setTag(childHolder);
        } else {
            childHolder = (QaChildHolder) convertView.getTag();
        }
        // 內容
        childHolder.contentView.setText(Html.fromHtml(groups.get(groupPosition).get("cont")));
        // 背景
        StyleManager.applyDefaultStyle(childHolder.backgroundLayout, true);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answer rows cannot be selected.
        return false;
    }

    @Override
    public int getChildType(int groupPosition) {
        // Every group reports child type 1, so all child rows share one view type.
        return 1;
    }

    /**
     * Caches the three group views found once at inflation.
     */
    private class QaGroupHolder {
        TextView numberView;
        TextView titleView;
        LinearLayout backgroundLayout;

        QaGroupHolder(TextView numberView, TextView titleView, LinearLayout backgroundLayout) {
            this.numberView = numberView;
            this.titleView = titleView;
            this.backgroundLayout = backgroundLayout;
        }
    }

    /**
     * Caches the answer text view and its background layout.
     */
    private class QaChildHolder {
        NoAweText contentView;
        LinearLayout backgroundLayout;

        QaChildHolder(NoAweText contentView, LinearLayout backgroundLayout) {
            this.contentView = contentView;
            this.backgroundLayout = backgroundLayout;
        }
    }
}
