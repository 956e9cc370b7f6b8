/*
 * Shows the contact phone, email and fax taken from MainActivity.webFunctionMap and lets the user
 * act on them. initContactInfo, run from onActivityCreated, hides each row whose value is the text
 * "null" and otherwise styles and fills its text. The phone row dials only on non-tablet devices,
 * the email row opens a send intent, and the fax row is display only. hideIcons then styles the
 * three icons, and the host's menu button is set to return to MoreFragment.
 */
package app.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obtatec.lol.awesome.NoAweText;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.myactivity.MainActivity;
import com.obtatec.lol.utils.DeviceInfo;
import com.obtatec.lol.utils.StyleManager;
import com.obtatec_itraining_juguang.lol.R;

import java.util.HashMap;
import java.util.Map;

/*******
 * 聯絡客服
 */
public class CustomerServiceFragment extends Fragment {
  private Context context;
  private View rootView;
  private String telNumber, email, fax;
  private LinearLayout telLayout, mailLayout, faxLayout;
  private ImageView telIcon, mailIcon, faxIcon;
  private NoAweText telText, mailText, faxText;
  private FragmentManager fragmentManager;
  private Map<String, String> purchasedMap = new HashMap<>();

  /**
   * Menu button action. It replaces the content area with the MoreFragment found under tag "more",
   * or a new one if none is found.
   */
  private View.OnClickListener moreClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      MoreFragment moreFragment = (MoreFragment) fragmentManager.findFragmentByTag("more");
      if (moreFragment == null) {
        moreFragment = new MoreFragment();
      }
      fragmentManager
          .beginTransaction()
          .replace(R.id.contentFragment, moreFragment, "more")
          .commit();
    }
  };

  View.OnClickListener telClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      try {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call. The
        // catch covers devices with no activity that handles it.
        Intent tel = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telNumber));
        startActivity(tel);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  View.OnClickListener mailClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      try {
        Intent mail = new Intent(Intent.ACTION_SEND);
        // Marks the content as an email message so that mail apps match the intent. The catch
        // covers devices with no such app.
        mail.setType("message/rfc822");
        // 收件者需為字串陣列
        mail.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        startActivity(mail);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  private View.OnClickListener webClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {

    }
  };

  // 取得聯繫資訊
  private void initContactInfo() {
    fragmentManager = getFragmentManager();
    ((InfoActivity) context).setAppIconAction(true, moreClickListener);
    telLayout = (LinearLayout) getView().findViewById(R.id.compTelLayout);
    mailLayout = (LinearLayout) getView().findViewById(R.id.compMailLayout);
    faxLayout = (LinearLayout) getView().findViewById(R.id.compFaxLayout);
    telIcon = (ImageView) getView().findViewById(R.id.compTelIcon);
    mailIcon = (ImageView) getView().findViewById(R.id.compMailIcon);
    faxIcon = (ImageView) getView().findViewById(R.id.compFaxIcon);
    telText = (NoAweText) getView().findViewById(R.id.compNum);
    mailText = (NoAweText) getView().findViewById(R.id.compMail);
    faxText = (NoAweText) getView().findViewById(R.id.compFax);
    context.getResources().getString(R.string.send_by);

    // 電話
    telNumber = MainActivity.webFunctionMap.get("comp_tel");
    // Each of the three keys must be present in webFunctionMap, because equals is called on the
    // looked-up value. The literal text "null" marks a value to hide.
    if (telNumber.equals("null")) {
      telLayout.setVisibility(View.GONE);
    } else {
      StyleManager.applyTextColor(telText);
      telText.setText(telNumber);

      // Tablets show the number without a tap action; only other devices get the dial listener.
      if (!DeviceInfo.isTablet(context)) {
        telLayout.setOnClickListener(telClickListener);
      }
    }

    // 電子郵件
    email = MainActivity.webFunctionMap.get("comp_email");
    if (email.equals("null")) {
      mailLayout.setVisibility(View.GONE);
    } else {
      StyleManager.applyTextColor(mailText);
      mailText.setText(email);
      mailLayout.setOnClickListener(mailClickListener);
    }

    // 傳真
    fax = MainActivity.webFunctionMap.get("comp_fax");
    // The fax row gets no click listener and is only displayed.
    if (fax.equals("null")) {
      faxLayout.setVisibility(View.GONE);
    } else {
      StyleManager.applyTextColor(faxText);
      faxText.setText(fax);
    }
  }

  /**
   * Runs after initContactInfo, because it needs the icon views that method looked up.
   */
  private void hideIcons() {
    StyleManager.applyDefaultStyle(telIcon, false);
    StyleManager.applyDefaultStyle(mailIcon, false);
    StyleManager.applyDefaultStyle(faxIcon, false);
  }

  // 下錄完fragment
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    initContactInfo();
    hideIcons();
  }

  // 1. 取得activity
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = getActivity();
  }

  // 2. 初始化view
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The view is inflated once per instance and reused when onCreateView runs again.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_customer_service, container, false);
    }
    return rootView;
  }
}
