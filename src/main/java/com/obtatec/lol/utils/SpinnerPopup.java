/*
 * Shows a list of items in a focusable popup, with row clicks going to the caller's listener. Each
 * row shows the item's text followed by an arrow from FileManagerFragment.sortArrow. The arrow is
 * chosen from one boolean per row in checkedStates, and the selected row gets the inverse of its
 * flag. The constructor starts with three true flags and row 0 selected. setSelection replaces
 * both and redraws the list.
 */
package com.obtatec.lol.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import app.account.FileManagerFragment;
import com.obtatec.lol.awesome.NoAweText;
import com.obtatec_itraining_juguang.lol.R;

import java.util.ArrayList;
import java.util.List;

public class SpinnerPopup<T> extends PopupWindow{
	private List<T> items;
	private LayoutInflater inflater;
	private ListView listView;
	private SpinnerAdapter adapter;
	private int selectedPosition=0;
	private List<Boolean> checkedStates;
	public SpinnerPopup(Context context,List<T> items,
		android.widget.AdapterView.OnItemClickListener listener) {
		super(context);
		inflater = LayoutInflater.from(context);
		this.items = items;
		checkedStates=new ArrayList<Boolean>();
		checkedStates.add(true);
		checkedStates.add(true);
		checkedStates.add(true);
		this.selectedPosition=0;
		initView(listener);
		}

	private void initView(android.widget.AdapterView.OnItemClickListener listener) {
		View view = inflater.inflate(R.layout.spiner_window_layout, null);
		setContentView(view);
		setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		// ColorDrawable(0) is fully transparent, so only the inflated layout is drawn.
		setBackgroundDrawable(new ColorDrawable(0));
		listView = (ListView) view.findViewById(R.id.listview);
		adapter = new SpinnerAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(listener);
		}
	public void setSelection(List<Boolean> checkedStates,int selectedPosition){
		// The caller's list is kept by reference, so the caller's later changes appear on the next
		// redraw.
		this.checkedStates=checkedStates;
		this.selectedPosition=selectedPosition;
		adapter.notifyDataSetChanged();
		}
	private class SpinnerAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
			}

		@Override
		public Object getItem(int position) {
			return items.get(position);
			}

		@Override
		public long getItemId(int position) {
			return position;
			}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the holder stored in their tag, which skips inflating and
			// findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.base_file_sort_spinner, null);
				holder.label = (NoAweText) convertView.findViewById(R.id.spinnerText);
				convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
					}
			String mark = "";
			// 選中的項目顯示相反的排序方向
			if (position== selectedPosition) {
				// With selectedPosition 1 and all flags true, row 1 gets sortArrow(false) and
				// every other row gets sortArrow(true).
				mark = FileManagerFragment.sortArrow(checkedStates.get(position)==false);	
			} else {
				mark = FileManagerFragment.sortArrow(checkedStates.get(position));
			}
			// The label is the item's toString, then the arrow, then a space.
			holder.label.setText(getItem(position).toString()+mark+" ");
			return convertView;
			}
		}
	private class ViewHolder {
		private NoAweText label;
		}
	}
