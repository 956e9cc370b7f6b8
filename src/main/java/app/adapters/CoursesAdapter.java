/*
 * Backs a BaseAdapter list where each item shows an optional title above an HTML body rendered in
 * a WebView. getView inflates or recycles a row through CoursesViewHolder and styles it through
 * StyleManager. It hides the title and divider when the title is missing, empty or the text
 * "null", then blanks the WebView and loads the item's "content" HTML. webViews holds, for each
 * index, the WebView last used for that item; because views are recycled, one WebView can sit at
 * several indexes.
 */
package app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtatec.lol.utils.StyleManager;
import com.obtatec_itraining_juguang.lol.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CoursesAdapter extends BaseAdapter {
    /**
     * The WebView is configured once, when the holder is created, so recycled rows keep these
     * settings: no scrollbars, a transparent background, text autosizing, JavaScript on and zoom
     * off.
     */
    private static class CoursesViewHolder {
        LinearLayout divider;
        TextView titleView;
        WebView contentView;
        LinearLayout background;

        public CoursesViewHolder(TextView titleView, WebView contentView, LinearLayout bg, LinearLayout div) {
            divider= div;
            this.titleView = titleView;
            this.contentView = contentView;
            this.background = bg;

            contentView.setVerticalScrollBarEnabled(false);
            contentView.setHorizontalScrollBarEnabled(false);
            // The ARGB value 0x00000000 is fully transparent, so the row background drawn by
            // StyleManager shows through.
            contentView.setBackgroundColor(0x00000000);

            contentView.setLayerType(WebView.LAYER_TYPE_NONE, null);
            WebSettings settings = contentView.getSettings();
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            settings.setJavaScriptEnabled(true);
            settings.setSupportZoom(false);
            settings.setUserAgentString("Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36");
            contentView.getSettings().setBuiltInZoomControls(false);
            contentView.getSettings().setDisplayZoomControls(false);
        }
    }
    private final List<Map<String, Object>> items;
    /**
     * The constructor pre-fills this list with one null per item, so set(i, ...) in getView stays
     * in range; a null entry means that item has not been shown yet.
     */
    public List<WebView> webViews = new ArrayList<>();

    private final LayoutInflater inflater;
    private final Resources resources;
    /**
     * Opaque white marks the color as not yet read. The first getView replaces it with
     * StyleManager's default, but if that default is itself opaque white, it is read again on
     * every call.
     */
    private int textColor = 0xFFFFFFFF;

    public CoursesAdapter(Context context, List<Map<String, Object>> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.resources = context.getResources();
        for (int i = 0; i < items.size() ; i++) {
            webViews.add(null);
        }
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    public long getItemId(int i) {
        // The row position serves as the item id.
        return i;
    }

    public View getView(int i, View convertView, ViewGroup parent) {
        CoursesViewHolder holder;
        System.out.println("title 是否有 : " + i);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_courses, parent, false);
            holder = new CoursesViewHolder(
                    (TextView) convertView.findViewById(R.id.coursesTitle),
                    (WebView) convertView.findViewById(R.id.coursesChildContent),
                    (LinearLayout) convertView.findViewById(R.id.coursesItemBackground),
                    (LinearLayout) convertView.findViewById(R.id.coursesDivider)
            );
            convertView.setTag(holder);
        }else {
            holder = (CoursesViewHolder) convertView.getTag();
        }

        StyleManager.applyBackground(holder.background, resources, true);
        StyleManager.applyDefaultStyle(holder.divider, true);
        if (textColor == 0xFFFFFFFF) {
            textColor = StyleManager.getDefaultTextColor(holder.titleView);
        }
        holder.titleView.setTextColor(textColor);

        if (items.get(i).get("title") == null || items.get(i).get("title").equals("") || items.get(i).get("title").equals("null") ) {

            holder.divider.setVisibility(View.GONE);
            holder.titleView.setVisibility(View.GONE);

        } else {

            holder.divider.setVisibility(View.VISIBLE);
            holder.titleView.setVisibility(View.VISIBLE);
            holder.titleView.setText((String)items.get(i).get("title"));
        }

        webViews.set(i, (WebView) holder.contentView);

        // The recycled WebView is stopped and blanked first, so the previous item's page, history
        // and form data do not carry over before the new content loads.
        holder.contentView.stopLoading();
        holder.contentView.loadUrl("about:blank");
        holder.contentView.clearHistory();
        holder.contentView.clearFormData();

        // The height wraps the content, so each row's WebView is sized to its own HTML.
        holder.contentView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // resumeTimers applies to all WebViews in the process, undoing any pauseTimers call made
        // elsewhere.
        holder.contentView.resumeTimers();
        // The HTML string is loaded as UTF-8 text/html with a null base URL and a null history
        // URL.
        holder.contentView.loadDataWithBaseURL(
                null,
                (String)items.get(i).get("content"),"text/html","UTF-8",null);
        String content = (String)items.get(i).get("content");
        System.out.println(content);
        return convertView;
    }
}
