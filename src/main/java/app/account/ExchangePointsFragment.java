/*
 * Shows the result of a points exchange. readArguments stores two String values; onActivityCreated
 * passes one to the host activity's setPointText and renders the other in red between two string
 * resources. The same step points the app icon action at QrExchangeFragment so the user can return
 * to scanning. Both values come from readArguments, so it has to run before onActivityCreated.
 */
package app.account;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec_itraining_juguang.lol.R;

import java.util.Map;

public class ExchangePointsFragment extends Fragment {

	private Context activity;
	/**
	 * Shown in red inside the result message.
	 */
	private String points;
	/**
	 * Passed unchanged to the activity's setPointText.
	 */
	private String acPoints;
	private TextView pointsText;
	private Resources resources;
	private FragmentManager fragmentManager;
	private View rootView;
	
	private OnClickListener qrClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reuses the fragment registered as "qrtag" if there is one, else creates it.
			QrExchangeFragment qrExchangeFragment = (QrExchangeFragment) 
					fragmentManager.findFragmentByTag("qrtag");
			
			if(qrExchangeFragment==null) {
				qrExchangeFragment = new QrExchangeFragment();
			}
			fragmentManager.beginTransaction().replace(R.id.contentFragment
					, qrExchangeFragment, "qrtag").commit();
		}
	
	};
	
	private void showPoints() {
		((InfoActivity)activity).setPointText(acPoints);
		pointsText = (TextView) getView().findViewById(R.id.csv_exchange_point_msg);
		String p = resources.getString(R.string.exchange_result_point)+" ";
		// Html.fromHtml turns the font tag into red text; points is inserted raw, so markup inside
		// it is interpreted too. Example: "50" gives prefix, space, red 50, space, suffix.
		String html = p+"<font color=\"#FF0000\">"+points+"</font>";
		p = resources.getString(R.string.exchange_result_point2);
		html += " "+p;
		pointsText.setText(Html.fromHtml(html));
		// Set before the icon listener is registered, since that listener uses it.
		fragmentManager = getFragmentManager();
		((InfoActivity)activity).setAppIconAction(true,qrClickListener);
	}
	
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
	
	protected void readArguments(Map<String, Object> arguments) {
		// Both values must be Strings, or these casts throw.
		points = (String) arguments.get("points");
		acPoints = (String) arguments.get("acpoints");
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		System.out.println("###################onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		showPoints();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this.getActivity();
		resources = activity.getResources();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		System.out.println("###################onCreateView");
        // The inflated view is kept and returned again on later calls.
        if(rootView==null) rootView = inflater.inflate(R.layout.fragment_qrcode_cvs_success_point, container, false);
        return rootView;
	}
	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	@Override
	public void onDetach() {
		super.onDetach();
	}
}
