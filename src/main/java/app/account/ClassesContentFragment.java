/*
 * Shows a course's content as swipeable tabs, loading it from a local Paper cache or from the
 * server. onCreateView reads connectivity and the cache age, onActivityCreated sets up the tab
 * strip and pager and calls loadContent, and a ContentLoadThread fetches and parses the JSON when
 * needed. The thread then builds pageFragments and posts a Handler message. On the main thread
 * that message either binds the fragments to a new ContentPagerAdapter or shows the failure view.
 * onDestroyView cancels pending tasks and threads and drops queued messages, so a late result
 * never touches a torn-down view.
 */
package app.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.myactivity.MainActivity;
import com.obtatec.lol.utils.ApiRequestTask;
import com.obtatec.lol.utils.MyViewPager;
import com.obtatec.lol.utils.PagerSlidingTabStrip;
import com.obtatec.lol.utils.StyleManager;
import com.obtatec_itraining_juguang.lol.R;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassesContentFragment extends Fragment {
    private PagerSlidingTabStrip tabStrip;
    private ContentPagerAdapter pagerAdapter;
    private MyViewPager viewPager;
    /**
     * Must be set through setCourseKey before loading, since it is both the request parameter and
     * part of the Paper cache key "contentList_" + courseKey.
     */
    private String courseKey;
    /**
     * Every task and thread started here is recorded so that onDestroyView can cancel or interrupt
     * it.
     */
    private List<ApiRequestTask> fetchTasks = new ArrayList<>();
    private List<Thread> threads = new ArrayList<>();
    private Context context;
    private Resources resources;
    /**
     * fragmentManager is the activity's manager and backs the pager adapter; childFragmentManager
     * holds the manager this fragment itself belongs to, and the tab click listener uses it.
     */
    private FragmentManager fragmentManager, childFragmentManager;
    /**
     * Rebuilt by each ContentLoadThread run and handed by reference to the adapter in showContent.
     */
    private ArrayList<Fragment> pageFragments = new ArrayList<>();
    /**
     * Six sections by index: 0 group, 1 courses, 2 free videos, 3 info, 4 group info, 5 teachers;
     * null means nothing cached or fetched yet.
     */
    private List<List<Map<String, Object>>> contentList;
    /**
     * Single-threaded, so fetch tasks run one at a time in submission order; shut down only in
     * onDestroy.
     */
    private ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Measured once in onCreateView, so every load or reload in the same view uses that age.
     */
    private Long secondsSinceUpdate;
    /**
     * The "image_cache" preferences hold "update_time" (epoch seconds of the last successful
     * fetch) and the "cache_clear" flag.
     */
    private SharedPreferences cachePrefs;
    private SharedPreferences.Editor prefsEditor;
    private boolean networkConnected;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Kept across loads so the same video fragment instance is reused and receives this fragment's
     * lifecycle calls.
     */
    private VideoFragment freeVideoFragment;
    private ContentLoadThread loadThread;
    /**
     * Set by outside code; reloadContent consumes it once to discard the cached list.
     */
    public boolean reloadRequested = false;
    /**
     * Inflated only once, so a recreated view returns the same root view.
     */
    private View rootView;

    /**
     * Message 1 means pageFragments is ready to show and 153 means loading failed. onDestroyView removes
     * both, so no queued result reaches a torn-down view.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // showContent calls getView(), so the message is ignored if the view is
                    // already gone.
                    if (getView() != null) showContent();
                    break;
                // Loading failed or the content lacked six sections; the loading indicator is
                // swapped for the failure view.
                case 153:
                    ((InfoActivity) context).setLoadingVisible(false);
                    ((InfoActivity) context).setLoadingFailVisible(true);
                    break;
            }
        }
    };

    /**
     * Runs off the main thread so the blocking task.get() and the JSON parsing never stall the UI;
     * it communicates back only through handler messages.
     */
    private class ContentLoadThread extends Thread {
        @Override
        public void run() {

            int cacheClear = cachePrefs.getInt("cache_clear", 0);
            // Fetch from the server when nothing is cached, the cache is older than a day, or a clear was requested
            if ((contentList == null && networkConnected) || secondsSinceUpdate > 86400L || cacheClear == 1) {
                List<Object> params = new ArrayList<>();
                params.add(courseKey);
                ApiRequestTask task = new ApiRequestTask(context, params);
                // The login state picks which endpoint path is requested; the only parameter is
                // courseKey.
                if (MainActivity.isLoggedIn) {
                    task.executeOnExecutor(executor, "cloud.php?enc=");
                } else {
                    task.executeOnExecutor(executor, "cloud_deps.php?enc=");
                }
                // Recorded before blocking so onDestroyView can cancel it while this thread waits.
                fetchTasks.add(task);
                try {
                    // Blocks this worker thread until the task finishes. On any other exception
                    // than a stop by onDestroyView, contentList keeps its cached value, or stays
                    // null, and neither the cache nor the timestamps change.
                    String json = (String) task.get().get(0);
                    List<List<Map<String, Object>>> parsed = parseContent(json);
                    // A parse failure is turned into an exception so the generic catch skips the
                    // cache write and the timestamp update.
                    if (parsed == null) throw new JSONException("content not parsed");
                    contentList = parsed;
                    // Written under the same key that loadContent and reloadContent read, so the
                    // next load can skip the network for up to a day.
                    Paper.book().write("contentList_" + courseKey, contentList);
                    prefsEditor.putLong("update_time", System.currentTimeMillis() / 1000L);
                    // Resetting the clear flag means a requested clear forces only one fetch.
                    prefsEditor.putInt("cache_clear", 0);
                    prefsEditor.apply();

                    Log.d("DE", "contentList:" + contentList);
                } catch (CancellationException | InterruptedException e) {
                    // onDestroyView stopped this load; no screen waits for its pages or failure.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A new list is created so the list already held by the previous adapter is not
            // modified from this thread.
            pageFragments = new ArrayList<>();

            // Only a six-section list can be indexed below; a null list after a failed or skipped
            // fetch falls to the failure message.
            if (contentList != null && contentList.size() == 6) {
                // get(0) cannot fail, because parseContent always puts at least one entry, real or
                // marker, in each section; index 0 never becomes a tab.
                if (!contentList.get(1).get(0).containsKey("noCourse")) {//課程列表
                    CoursesGridFragment coursesFragment = new CoursesGridFragment();
                    coursesFragment.setCourses(contentList.get(1));
                    pageFragments.add(coursesFragment);
                }

                if (!contentList.get(2).get(0).containsKey("noFreemov")) {//試看影片
                    // The video data is set only when the fragment is first created; later runs
                    // reuse it as it is.
                    if(freeVideoFragment==null){
                        freeVideoFragment = new VideoFragment();
                        freeVideoFragment.setVideoData(contentList.get(2), "free_video");
                    }
                    pageFragments.add(freeVideoFragment);
                }

                // Info and group info both use CoursesListFragment, so they get the same tab
                // title.
                if (!contentList.get(3).get(0).containsKey("noInfo")) {
                    CoursesListFragment infoFragment = new CoursesListFragment();
                    infoFragment.setCourses(contentList.get(3));
                    pageFragments.add(infoFragment);
                }
                if (!contentList.get(4).get(0).containsKey("noSGroupinfo")) {
                    CoursesListFragment groupInfoFragment = new CoursesListFragment();
                    groupInfoFragment.setCourses(contentList.get(4));
                    pageFragments.add(groupInfoFragment);
                }
                if (!contentList.get(5).get(0).containsKey("noTech")) {//老師教授課程
                    TeacherClassesFragment teacherFragment = new TeacherClassesFragment();
                    teacherFragment.setClasses(contentList.get(5));
                    pageFragments.add(teacherFragment);
                }

                // For example, content with no free videos and no teachers gives three pages:
                // course grid, info and group info.
                handler.sendEmptyMessage(1);
            } else {
                handler.sendEmptyMessage(153);
            }
        }

        /**
         * Returns null for null input or content that does not parse, and run() then keeps its
         * cached list. Otherwise it always
         * returns six lists in the order added at the end. A section that parses with no items
         * gets one marker entry, such as "noCourse", which run() checks to drop that tab.
         */
        private List<List<Map<String, Object>>> parseContent(String json) {
            if (json == null) return null;
            List<List<Map<String, Object>>> contentList = new ArrayList<>();
            List<Map<String, Object>> groups = new ArrayList<>();
            List<Map<String, Object>> courses = new ArrayList<>();
            List<Map<String, Object>> freeMovs = new ArrayList<>();
            List<Map<String, Object>> infoGroups = new ArrayList<>();
            List<Map<String, Object>> sGroups = new ArrayList<>();
            List<Map<String, Object>> techs = new ArrayList<>();

            try {
                JSONObject ob = new JSONObject(json);
                // A missing "Group" object leaves grp null, and the next line's
                // NullPointerException makes the whole parse return null.
                JSONObject grp = ob.optJSONObject("Group");
                Map<String, Object> grpItem = new HashMap<>();
                grpItem.put("sID", grp.optString("sID"));
                grpItem.put("sName", grp.optString("sName"));
                grpItem.put("sNameAlisa", grp.optString("sNameAlisa"));
                groups.add(grpItem);

                // For example, a "Course" array of two objects gives two maps, each tagged with
                // the group's sID; an empty or missing array gives the single marker entry
                // {noCourse: true}.
                JSONArray crs = ob.optJSONArray("Course");
                int crsLength = 0;
                if (crs != null) {
                    crsLength = crs.length();
                    for (int i = 0; i < crsLength; i++) {
                        // A non-object array element yields null here and the whole parse fails
                        // through the NullPointerException catch.
                        JSONObject o = crs.optJSONObject(i);
                        Map<String, Object> crsItem = new HashMap<>();
                        crsItem.put("tcount", o.optString("tcount"));
                        crsItem.put("Course", o.optString("Course"));
                        crsItem.put("sID", grp.optString("sID"));
                        crsItem.put("fkeyid", o.optString("fkeyid"));
                        courses.add(crsItem);
                    }
                }
                if (crsLength == 0) {
                    Map<String, Object> crsItem = new HashMap<>();
                    crsItem.put("noCourse", "true");
                    courses.add(crsItem);
                }

                // Each free video's fields are copied as strings, with missing keys becoming empty
                // strings through optString.
                JSONArray fm = ob.optJSONArray("freemov");
                int fmLength = 0;
                if (fm != null) {
                    fmLength = fm.length();
                    for (int i = 0; i < fmLength; i++) {
                        JSONObject o = fm.optJSONObject(i);
                        Map<String, Object> fmItem = new HashMap<>();
                        fmItem.put("sID", grp.optString("sID"));
                        fmItem.put("folder_id", o.optString("folder_id"));
                        fmItem.put("otype", o.optString("otype"));
                        fmItem.put("sub_mp4", o.optString("sub_mp4"));
                        fmItem.put("title", o.optString("title"));
                        fmItem.put("deps", o.optString("deps"));
                        fmItem.put("sortID", o.optString("sortID"));
                        fmItem.put("filename", o.optString("filename"));
                        fmItem.put("convert", o.optString("convert"));
                        fmItem.put("iphone", o.optString("iphone"));
                        fmItem.put("Duration", o.optString("Duration"));
                        fmItem.put("resolution", o.optString("resolution"));
                        fmItem.put("fps", o.optString("fps"));
                        fmItem.put("vtype", o.optString("vtype"));
                        fmItem.put("mov", o.optString("mov"));
                        fmItem.put("fkeyid", o.optString("fkeyid"));
                        fmItem.put("cHLS", o.optString("cHLS"));
                        fmItem.put("iHLS", o.optString("iHLS"));
                        fmItem.put("hls", o.optString("hls"));
                        freeMovs.add(fmItem);
                    }
                }
                if (fmLength == 0) {
                    Map<String, Object> fmItem = new HashMap<>();
                    fmItem.put("noFreemov", "true");
                    freeMovs.add(fmItem);
                }

                JSONObject info = ob.optJSONObject("info");
                int infoLength = 0;
                if (info != null) {
                    // An "info" object without a "sec" array throws a NullPointerException on
                    // length(), so the parse returns null instead of marking the section empty.
                    JSONArray sec = info.optJSONArray("sec");
                    infoLength = sec.length();
                    for (int i = 0; i < infoLength; i++) {
                        JSONObject o = sec.optJSONObject(i);
                        Map<String, Object> infoItem = new HashMap<>();
                        infoItem.put("title", o.optString("title"));
                        infoItem.put("content", o.optString("content"));
                        infoGroups.add(infoItem);
                    }
                }
                if (infoLength == 0) {
                    Map<String, Object> infoItem = new HashMap<>();
                    infoItem.put("noInfo", "true");
                    infoGroups.add(infoItem);
                }

                JSONArray sGroupinfo = ob.optJSONArray("sGroupinfo");
                int sGroupinfoLength = 0;
                if (sGroupinfo != null) {
                    sGroupinfoLength = sGroupinfo.length();
                    for (int i = 0; i < sGroupinfoLength; i++) {
                        JSONObject o = sGroupinfo.optJSONObject(i);
                        Map<String, Object> sGroupinfoItem = new HashMap<>();
                        sGroupinfoItem.put("title", o.optString("title"));
                        sGroupinfoItem.put("content", o.optString("content"));
                        sGroups.add(sGroupinfoItem);
                    }
                }
                if (sGroupinfoLength == 0) {
                    Map<String, Object> sGroupItem = new HashMap<>();
                    sGroupItem.put("noSGroupinfo", "true");
                    sGroups.add(sGroupItem);
                }

                int techLength = 0;
                // Teacher entries follow the same rule: copy each element's fields, or add the
                // "noTech" marker when there are none.
                JSONArray tecArray = ob.optJSONArray("Tech");
                if (tecArray != null) {
                    techLength = tecArray.length();
                    for (int i = 0; i < techLength; i++) {
                        JSONObject o = tecArray.optJSONObject(i);
                        Map<String, Object> techItem = new HashMap<>();
                        techItem.put("tech_course", o.optString("tech_course"));
                        techItem.put("Deps", o.optString("Deps"));
                        techItem.put("truename", o.optString("truename"));
                        techItem.put("u_id", o.optString("u_id"));
                        techs.add(techItem);
                    }
                }
                if (techLength == 0) {
                    Map<String, Object> techItem = new HashMap<>();
                    techItem.put("noTech", "true");
                    techs.add(techItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            } catch (NullPointerException e) {
                e.printStackTrace();
                return null;
            }
            // This order fixes the section indexes that run() reads.
            contentList.add(groups);
            contentList.add(courses);
            contentList.add(freeMovs);
            contentList.add(infoGroups);
            contentList.add(sGroups);
            contentList.add(techs);
            return contentList;
        }
    }

    /**
     * Also acts as the page-change listener so that the screen orientation follows the selected
     * tab.
     */
    private class ContentPagerAdapter extends FragmentPagerAdapter implements OnPageChangeListener {
        private ArrayList<Fragment> fragments = new ArrayList<>();

        public ContentPagerAdapter(ArrayList<Fragment> f) {
            // Uses the activity's fragment manager, not a child manager, so page fragments are
            // added at the activity level.
            super(fragmentManager);
            fragments = f;
            // Replaces any listener the tab strip held before, so only the newest adapter receives
            // page selections.
            tabStrip.setOnPageChangeListener(this);// 添加滚动事件监听
        }

        @Override
        public Fragment getItem(int arg0) {
            System.out.println("創第 "+arg0+" 個fragment");
            return fragments.get(arg0);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter builds each page's fragment tag from this id, so a new fragment
            // instance at the same position is not matched to an older one.
            return System.identityHashCode(fragments.get(position));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Fragment f = fragments.get(position);
            // Titles are picked by fragment type: courses grid, course lists, teachers, or free
            // videos.
            if(f instanceof CoursesGridFragment) {
                return resources.getString(R.string.course);
            } else if (f instanceof CoursesListFragment) {
                return resources.getString(R.string.courses);
            } else if (f instanceof TeacherClassesFragment) {
                return resources.getString(R.string.teacher);
            } else if (f instanceof VideoFragment) {
                return resources.getString(R.string.audit);
            } else return "";
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is reported as changed, so notifyDataSetChanged removes and re-adds all
            // pages, as clearPages needs.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {}

        @Override
        public void onPageScrollStateChanged(int arg0) {}

        @Override
        public void onPageSelected(int position) {
            Fragment f = fragments.get(position);

            // List tabs lock the screen to portrait, while the video tab lets the sensor rotate
            // it.
            if (f instanceof CoursesGridFragment || f instanceof CoursesListFragment || f instanceof TeacherClassesFragment) {
                ((InfoActivity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (f instanceof VideoFragment) {
                ((InfoActivity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment f = (Fragment) super.instantiateItem(container, position);

            return f;
        }

        /**
         * Returns null when the current index is past the list, for example after clearPages has
         * emptied it.
         */
        public Fragment getCurrentFragment() {
            Fragment f = null;
            try {
                f = fragments.get(viewPager.getCurrentItem());
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            return f;
        }

        /**
         * fragments is the same list object passed in from pageFragments, so clearing it empties
         * that list too.
         */
        public void clearPages() {
            fragments.clear();
            try {
                notifyDataSetChanged();//引發java.lang.IllegalStateException
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null until showContent has created an adapter.
     */
    public Fragment getCurrentFragment() {
        Fragment f = null;
        if(pagerAdapter!=null) {
            f = pagerAdapter.getCurrentFragment();
        }
        return f;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The video fragment is also driven directly with this fragment's pause, resume and stop
        // calls.
        if (freeVideoFragment != null) {
            freeVideoFragment.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (freeVideoFragment != null) {
            freeVideoFragment.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (freeVideoFragment != null) {
            freeVideoFragment.onStop();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must run first because applyTabColors uses the tab strip it finds; the style
        // colors then replace the title colors set there.
        initViews();
        applyTabColors();
    }

    /**
     * Used for the first load; the whole view stays invisible until showContent succeeds.
     */
    public void loadContent() {
        getView().setVisibility(View.INVISIBLE);
        ((InfoActivity) context).setLoadingVisible(true);
        // A null result leaves the thread to decide whether to fetch.
        contentList = Paper.book().read("contentList_" + courseKey, null);
        loadThread = new ContentLoadThread();
        threads.add(loadThread);
        loadThread.start();
    }

    /**
     * Unlike loadContent it keeps the view visible; when reloadRequested is set the cached list is
     * ignored, so the thread fetches if there is a network connection.
     */
    public void reloadContent() {
        ((InfoActivity) context).setLoadingVisible(true);
        if(reloadRequested) {
            contentList = null;
            reloadRequested = false;
        } else {
            contentList = Paper.book().read("contentList_" + courseKey, null);
        }
        loadThread = new ContentLoadThread();
        threads.add(loadThread);
        loadThread.start();
        // The refresh spinner is stopped right after the thread starts, not when loading finishes.
        if (refreshLayout != null) refreshLayout.setRefreshing(false);
    }
    

    /**
     * Runs on the main thread from the handler once pageFragments is built; each call makes a new
     * adapter for the new list.
     */
    private void showContent() {

        pagerAdapter = new ContentPagerAdapter(pageFragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setScroll(true);
        // The tab strip is bound after the adapter is set, so it reads the new page count and
        // titles.
        tabStrip.setViewPager(viewPager);

        ((InfoActivity) context).setLoadingVisible(false);
        ((InfoActivity) context).setLoadingFailVisible(false);

        getView().setVisibility(View.VISIBLE);
    }

    /**
     * Text, selected text and indicator all use the same StyleManager text color.
     */
    private void applyTabColors() {
        StyleManager.applyDefaultStyle(tabStrip, true);
        int textColor = StyleManager.getTextColor(tabStrip);
        int indicatorColor = StyleManager.getTextColor(tabStrip);
        tabStrip.setTextColor(textColor);
        tabStrip.setSelectedTextColor(textColor);
        tabStrip.setIndicatorColor(indicatorColor);
    }

    /**
     * Requires the view to exist, since it looks up views through getView() and then starts
     * loading.
     */
    void initViews() {
        ((InfoActivity) getActivity()).setAppIconAction(true, tabClickListener);
        // The app icon action listener relies on this manager to swap in the classes screen.
        childFragmentManager = getFragmentManager();
        fragmentManager = getActivity().getSupportFragmentManager();
        tabStrip = (PagerSlidingTabStrip) getView().findViewById(R.id.classesContentTabs);
        tabStrip.setTextColor(resources.getColor(R.color.title));
        tabStrip.setSelectedTextColor(resources.getColor(R.color.title));
        tabStrip.setTextSize(resources.getDimensionPixelSize(R.dimen.small_text_2));
        viewPager = (MyViewPager)getView().findViewById(R.id.classesContentViewPager);
        // At most five pages exist, one for each of sections 1 to 5, so a limit of five keeps
        // every page alive.
        viewPager.setOffscreenPageLimit(5);
        // The pager fills the main area minus the height of the tab strip.
        viewPager.getLayoutParams().height = ((InfoActivity) context).getMainHeight() - resources.getDimensionPixelSize(R.dimen.tab_size);

        loadContent();
    }

    public void setCourseKey(String key) {
        courseKey = key;
    }


    /**
     * In landscape with a video fragment present, the tap clicks the video's fullscreen button;
     * otherwise it replaces the content area with the ClassesFragment tagged "classes", reusing an
     * existing one.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && freeVideoFragment != null) {
                freeVideoFragment.fullscreenButton.performClick();
            } else {
                ClassesFragment classesFragment = (ClassesFragment) childFragmentManager.findFragmentByTag("classes");
                if (classesFragment == null) {
                    classesFragment = new ClassesFragment();
                }
                childFragmentManager.beginTransaction()
                        .replace(R.id.contentFragment, classesFragment, "classes")
                        .commit();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context and resources are set here, before any view method that casts context to
        // InfoActivity runs.
        context = getActivity();
        resources = context.getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView==null){
            rootView = inflater.inflate(R.layout.fragment_classes_content, container, false);
        }

        // Paper and the preferences are set up on every view creation, before onActivityCreated
        // starts loading.
        Paper.init(context);
        cachePrefs = context.getSharedPreferences("image_cache", Context.MODE_PRIVATE);
        prefsEditor = cachePrefs.edit();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Counts a connecting network as connected.
        networkConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
        // The cache age in seconds, taken from the stored "update_time".
        secondsSinceUpdate = (System.currentTimeMillis() / 1000L) - cachePrefs.getLong("update_time", 0L);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(viewPager!=null){
            if (pagerAdapter != null) {
                // Empties the page list and has the pager drop its pages before the view goes
                // away.
                pagerAdapter.clearPages();
                pagerAdapter.notifyDataSetChanged();
            }
            if(freeVideoFragment!=null){
                // The video fragment is removed, but the field keeps its reference, so a later
                // load reuses the same instance.
                getFragmentManager().beginTransaction().remove(freeVideoFragment).commit();
            }
        }
        // Cancelling the task or interrupting the thread wakes the worker from task.get(), and it
        // then returns without sending a message.
        InfoActivity.cancelAsyncTasks(fetchTasks);
        fetchTasks.clear();
        InfoActivity.interruptThreads(threads);
        threads.clear();
        // Drops any result already queued, so neither showContent nor the failure view runs after
        // teardown.
        handler.removeMessages(1);
        handler.removeMessages(153);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The executor lives as long as the fragment, not the view, so loads after a view is
        // recreated can still use it.
        executor.shutdownNow();
    }
}
