package model;

import android.view.View;

/**
 * One row of a MenuAdapter: a title, an optional icon and what a tap does.
 */
public final class MenuItem {
   private final String title;
   private final Integer iconRes;
   private final View.OnClickListener clickListener;

   public MenuItem(String title, Integer iconRes, View.OnClickListener clickListener) {
      this.title = title;
      this.iconRes = iconRes;
      this.clickListener = clickListener;
   }

   public String getTitle() {
      return this.title;
   }

   /** Null when the row has no icon. */
   public Integer getIconRes() {
      return this.iconRes;
   }

   public View.OnClickListener getClickListener() {
      return this.clickListener;
   }
}
