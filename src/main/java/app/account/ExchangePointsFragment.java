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

/**
 * Shows the exchange result, with the "points" argument in red between two string resources. The
 * "acpoints" argument goes to the activity's point display.
 */
public class ExchangePointsFragment extends Fragment {

	private Context activity;
	private String points;
	private String acPoints;
	private TextView pointsText;
	private Resources resources;
	private FragmentManager fragmentManager;
	private View rootView;
	
	private OnClickListener qrClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			QrExchangeFragment qrExchangeFragment = (QrExchangeFragment) 
					fragmentManager.i0("qrtag");
			
			if(qrExchangeFragment==null) {
				qrExchangeFragment = new QrExchangeFragment();
			}
			fragmentManager.m().n(R.id.contentFragment
					, qrExchangeFragment, "qrtag").f();
		}
	
	};
	
	private void showPoints() {
		((InfoActivity)activity).setPointText(acPoints);
		pointsText = (TextView) U().findViewById(R.id.csv_exchange_point_msg);
		String p = resources.getString(R.string.exchange_result_point)+" ";
		// Example: with points "50" the text becomes the first string, a space, <font
		// color="#FF0000">50</font>, a space, then the second string.
		String html = p+"<font color=\"#FF0000\">"+points+"</font>";
		p = resources.getString(R.string.exchange_result_point2);
		html += " "+p;
		pointsText.setText(Html.fromHtml(html));
		// This is set before the QR listener is attached, because the listener's click uses
		// fragmentManager.
		fragmentManager = z();
		((InfoActivity)activity).setAppIconAction(true,qrClickListener);
	}
	
	@Override
	public void F0() {
		
		super.F0();
	}
	
	@Override
	public void K0() {
	
		super.K0();
	}
	
	@Override
	public void M0() {
		
		super.M0();
	}
	
	@Override
	public void N0() {

		super.N0();
	}
	
	protected void readArguments(Map<String, Object> arguments) {
		points = (String) arguments.get("points");
		acPoints = (String) arguments.get("acpoints");
	}
	@Override
	public void j0(Bundle savedInstanceState) {
		System.out.println("###################onActivityCreated");
		super.j0(savedInstanceState);
		showPoints();
	}
	@Override
	public void p0(Bundle savedInstanceState) {
		super.p0(savedInstanceState);
		activity = this.j();
		resources = activity.getResources();
	}
	@Override
	public View t0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		System.out.println("###################onCreateView");
        if(rootView==null) rootView = inflater.inflate(R.layout.fragment_qrcode_cvs_success_point, container, false);
        return rootView;
	}
	@Override
	public void u0() {
		
		super.u0();
	}
	@Override
	public void w0() {
		super.w0();
	}
	@Override
	public void x0() {
		super.x0();
	}
}
