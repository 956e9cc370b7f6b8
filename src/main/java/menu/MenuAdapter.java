/*
 * Adapter that shows a list of menu entries in a RecyclerView, inflating one menu_item row per
 * entry and binding its title, optional left icon and click listener. The constructor keeps the
 * given list itself, so its size and contents at bind time decide what is shown. Each holder keeps
 * the row root and its text view, so binding needs no further view lookups.
 */
package menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import model.MenuItem;
import com.obtatec_itraining_juguang.lol.R;

import java.util.List;

public final class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {

   @Override
   public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Inflating with attachToRoot false lets RecyclerView attach the row itself while still
      // using the parent's layout params.
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_item, parent, false);
      return new MenuViewHolder(view);
   }

   @Override
   public int getItemCount() {
      return this.menuItems.size();
   }

   @Override
   public void onBindViewHolder(MenuViewHolder holder, int position) {
      holder.getItemView().setOnClickListener(this.menuItems.get(position).getClickListener());
      holder.getTextView().setText(this.menuItems.get(position).getTitle());
      Integer iconRes = this.menuItems.get(position).getIconRes();
      // A null icon clears any drawable left from an earlier binding, since holders are reused
      // across positions.
      if (iconRes != null) {
         int i = iconRes;
         // The icon is placed on the left of the text at its intrinsic size, loaded through the
         // adapter's context.
         holder.getTextView().setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this.context, i), null, null, null);
      } else {
         holder.getTextView().setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
      }

   }

   public MenuAdapter(Context context, List<MenuItem> menuItems) {
      super();
      this.context = context;
      this.menuItems = menuItems;
   }

   private final List<MenuItem> menuItems;
   private final Context context;

   public final class MenuViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
      private final TextView titleView;
      private final View itemView;

      public final TextView getTextView() {
         return this.titleView;
      }

      public final View getItemView() {
         return this.itemView;
      }

      public MenuViewHolder(View root) {
         super(root);
         this.itemView = root;
         // The cast requires menu_item to hold a TextView with the id text.
         View view = root.findViewById(R.id.text);
         this.titleView = (TextView)view;
      }
   }
}
