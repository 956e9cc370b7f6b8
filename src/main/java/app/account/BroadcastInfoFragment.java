/*
 * Shows the details of one broadcast: its name, its teacher, and its start and end times. onCreate
 * keeps the host activity as context, and onCreateView inflates the layout. onViewCreated binds
 * the text views, takes the info map from the parent BroadcastFragment and passes it to
 * bindBroadcast, then hides the activity's loading indicator. bindBroadcast skips any field that
 * is null, empty or the literal text "null", so the layout's own text stays in place for those
 * fields.
 */
package app.account;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec_itraining_juguang.lol.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

// 影片資訊：開課名稱、教師、開始課程、結束課程
public class BroadcastInfoFragment extends Fragment {
  private Context context;
  private TextView nameText;
  private TextView teacherText;
  private TextView teacherLabel;
  private TextView startText;
  private TextView endText;

  /**
   * The views must already be bound by onViewCreated. All steps share one try, so a failure stops
   * the rest: an unparsable start time leaves the end time unset.
   */
  public void bindBroadcast(Map<String, String> broadcast) {
    try {
      String videoName = broadcast.get("name");
      String videoTeacher = broadcast.get("teacher");
      String videoStart = broadcast.get("starttime");
      String videoEnd = broadcast.get("endtime");
      String isYoutube = broadcast.get("YT");

      // Times are reparsed from the stored "yyyy-MM-dd HH:mm:ss" form and shown with the short
      // weekday name in parentheses and without seconds. Weekday names follow the device's default
      // locale.
      SimpleDateFormat displayTime =
          new SimpleDateFormat("yyyy-MM-dd (EEE) HH:mm", Locale.getDefault());
      if (videoName != null && !videoName.isEmpty() && !videoName.equals("null"))
        nameText.setText(videoName);
      // With no teacher, both the value and its label are hidden, so no empty label is left on
      // screen.
      if (videoTeacher == null
          || videoTeacher.isEmpty()
          || videoTeacher.equals("null")) {
        teacherText.setVisibility(View.GONE);
        teacherLabel.setVisibility(View.GONE);
      } else teacherText.setText(videoTeacher);
      if (videoStart != null && !videoStart.isEmpty() && !videoStart.equals("null")) {
        SimpleDateFormat originalTime =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date startTime = originalTime.parse(videoStart);
        videoStart = displayTime.format(startTime);
        startText.setText(videoStart);
      }
      if (videoEnd != null && !videoEnd.isEmpty() && !videoEnd.equals("null")) {
        SimpleDateFormat originalTime =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date endTime = originalTime.parse(videoEnd);
        videoEnd = displayTime.format(endTime);
        endText.setText(videoEnd);
      }
      // The YT flag only prints which platform is meant; it changes no view.
      if (isYoutube != null && !isYoutube.isEmpty() && !isYoutube.equals("null")) {
        if (isYoutube.equals("Y")) System.out.println("youtube");
        else System.out.println("facebook");
      }

    } catch (Exception e) {
      // Any failure, a ParseException included, is only printed; fields set before it stay on
      // screen.
      e.printStackTrace();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    nameText = view.findViewById(R.id.broadcastName);
    teacherText = view.findViewById(R.id.broadcastTeacher);
    teacherLabel = view.findViewById(R.id.teacherText);
    startText = view.findViewById(R.id.broadcastStart);
    endText = view.findViewById(R.id.broadcastEnd);

    // The cast is outside the try, so if getParentFragment() returns something that is not a BroadcastFragment,
    // the exception is thrown here. Errors from getLiveInfo are caught, and the loading indicator
    // is hidden in both cases.
    BroadcastFragment broadcastFragment = (BroadcastFragment) getParentFragment();
    try {
      bindBroadcast(broadcastFragment.getLiveInfo());
    } catch (Exception e) {
      System.out.println("video data missing");
    }
    ((InfoActivity) context).setLoadingVisible(false);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_broadcast_info, container, false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This context is later cast to InfoActivity, so the host activity must be one.
    this.context = getActivity();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
}
