/*
 * Shows one text, and for the info variant an optional bitmap, in a tab page. setExplanation or
 * setInfo must run before onActivityCreated, because that is when bindViews copies the fields into
 * the views. type records which setter ran last, "explan" or "info", and stays empty if neither
 * did.
 */
package app.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.obtatec.lol.awesome.NoAweText;
import com.obtatec_itraining_juguang.lol.R;

public class TabInfoFragment extends Fragment {
  private View rootView;
  private NoAweText tabInfoText;
  private ImageView infoPreview;
  private Bitmap image;
  private String text;
  private String type = "";
  private Context context;

  private void bindViews() {
    tabInfoText = getView().findViewById(R.id.tabInfoText);
    infoPreview = getView().findViewById(R.id.infoPre);
    // A recycled bitmap can no longer be drawn, so the preview is hidden instead.
    if (image != null && !image.isRecycled()) {
      infoPreview.setVisibility(View.VISIBLE);
      infoPreview.setImageBitmap(image);
    } else infoPreview.setVisibility(View.GONE);
    tabInfoText.setText(text);
  }

  public String getType() {
    return type;
  }

  public void setExplanation(String text) {
    type = "explan";
    this.text = text;
  }

  public void setInfo(String text, Bitmap image) {
    type = "info";
    this.text = text;
    this.image = image;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The inflated root is kept and returned again when the view is recreated.
    if (rootView == null)
      rootView = inflater.inflate(R.layout.fragment_tab_info, container, false);

    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    bindViews();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The bitmap is dropped with the view, so a recreated view shows only the text unless setInfo
    // runs again.
    image = null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.context = getActivity();
    this.context.getResources();
  }
}
