/*
 * Lists the classes a user has already exchanged, parsed from a JSON array string given through
 * readArguments under "class". onActivityCreated parses each element's sID, name and expire into
 * maps, binds them to an ExpiryListAdapter and sets the app icon to open QrExchangeFragment.
 * Tapping a row posts a delayed message; the handler then takes that row's sID from the adapter
 * and replaces the content area with ClassesContentFragment. loadClasses reads the string
 * readArguments stored, so readArguments has to come first.
 */
package app.account;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.adapters.ExpiryListAdapter;

import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec_itraining_juguang.lol.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeClassListFragment extends Fragment{
	
	@Override
	public void onPause() {

		super.onPause();
	}
	
	@Override
	public void onResume() {
	
		super.onResume();
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
	}
	
	@Override
	public void onStop() {

		super.onStop();
	}

	private Context activity;
	/**
	 * One map per JSON element with keys sID, name and expire; loadClasses appends to it and never
	 * clears it.
	 */
	List<Map<String, Object>> classList= new ArrayList<>();
	private ListView listView;
	private View rootView;
	private FragmentManager fragmentManager;
	private String classesJson=null;
	private ExpiryListAdapter adapter;
	private boolean loading;
	/**
	 * 要求查看指定id的課程的詳情
	 */
	Handler handler = new Handler(){
		// what 2 opens the tapped class; what 153 clears the loading flag and swaps the loading
		// indicator for the failure one.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// arg1 carries the tapped row position set in itemClickListener.
			case 2:
				//打开指定课程的详细列表
				System.out.println("ClassesContentFragment2\uff201");
				ClassesContentFragment classesContent = (ClassesContentFragment) 
						fragmentManager.findFragmentByTag("classesContent");
				// A fragment already registered under "classesContent" is reused; a new one is
				// made only when none is found.
				if(classesContent==null) {
					System.out.println("ClassesContentFragment2\uff202");
					classesContent = new ClassesContentFragment();
				}
				if(adapter!=null){
					System.out.println("ClassesContentFragment2\uff203");
					String courseID = adapter.getSid(msg.arg1);
					classesContent.setCourseKey(courseID);
					fragmentManager.beginTransaction().replace(R.id.contentFragment
							, classesContent,"classesContent").commit();
				} else {
					System.out.println("ClassesContentFragment4\uff201");
					((InfoActivity)activity).setLoadingVisible(false);
				}
				break;
			case 153:
				loading=false;
				((InfoActivity)activity).setLoadingVisible(false);
				((InfoActivity)activity).setLoadingFailVisible(true);
				break;
			default:
				break;
			}
		};
	};
	private OnClickListener qrClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Reuses the fragment registered as "qrtag" if there is one, else creates it, then
			// swaps it into contentFragment.
			QrExchangeFragment qrExchangeFragment = (QrExchangeFragment) 
					fragmentManager.findFragmentByTag("qrtag");
			
			if(qrExchangeFragment==null) {
				qrExchangeFragment = new QrExchangeFragment();
				
			}
			fragmentManager.beginTransaction().replace(R.id.contentFragment
					, qrExchangeFragment, "qrtag").commit();
		}
	
	};
	private void loadClasses() {
		try {
			// A malformed array or a missing key stops the loop at that element; rows parsed
			// before it stay in classList and the list is still bound below.
			final JSONArray array = new JSONArray(classesJson);
			for (int i = 0; i < array.length(); i++) {
				Map<String,Object> map = new HashMap<>();
				final JSONObject root = array.getJSONObject(i);
				String sID = root.getString("sID");
				String name = root.getString("name");
				String expire = root.getString("expire");
				map.put("sID", sID);
				map.put("name", name);
				map.put("expire", expire);
				classList.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
		listView = (ListView) getView().findViewById(R.id.exchangeclasses);
		listView.setOnItemClickListener(itemClickListener);
		// Assigned here, before the handler or the icon listener can use it.
		fragmentManager = getFragmentManager();
		((InfoActivity)activity).setAppIconAction(true, qrClickListener);
		bindAdapter();
	}

	
	OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			System.out.println("###################所选Item的ItemText" + position);
			Message msg = handler.obtainMessage(2);
			msg.arg1 = position;
			// Sent 500 ms later; onDestroyView removes pending what-2 messages so no navigation
			// starts after the view is gone.
			handler.sendMessageDelayed(msg, 500);
		}
		
	};

	protected void readArguments(Map<String, Object> arguments) {
		// The value under "class" must be a String, or this cast throws.
		classesJson = (String) arguments.get("class");
	}

	/**
	 * Hides both loading indicators, then binds a new adapter over classList; any exception is
	 * only printed, leaving the list without an adapter.
	 */
	public void bindAdapter() {
		try {
			((InfoActivity)activity).setLoadingVisible(false);
			((InfoActivity)activity).setLoadingFailVisible(false);
			//显示已经兑换过的课程列表
			adapter = new ExpiryListAdapter(activity,classList);
			listView.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		loadClasses();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this.getActivity();
		activity.getResources();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept and returned again on later calls.
		if(rootView==null) rootView = inflater.inflate(R.layout.fragment_qrcode_cvs_success_class, container, false);
		return rootView;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		handler.removeMessages(2);
		handler.removeMessages(153);
		((InfoActivity)activity).hideImm(rootView);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
