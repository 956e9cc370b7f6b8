/*
 * Applies downloadable visual themes to Android views: images, colors, card backgrounds, fonts and
 * loading animations come from a per-screen folder under the app's files directory, with bundled
 * resources as fallback. buildViewConfigs fills viewConfigMap, which maps a view id to key names
 * for a theme section and a file or tag name. loadStyleConfig parses config.xml into styleMap,
 * keyed section, then file or tag, then attributes. Each apply or get method resolves the view id
 * through viewConfigMap, walks styleMap with lookupStyle, then loads a file under styleDir or
 * falls back to colors and defaults. All state is static, so init and initScreenStyle must run
 * before loadStyleConfig and any lookup.
 */
package com.obtatec.lol.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtatec.lol.awesome.NoAweText;
import com.obtatec.lol.awesome.TextAwesome;
import com.obtatec.lol.myactivity.InfoActivity;
import com.obtatec.lol.myactivity.MainActivity;
import com.obtatec.lol.myactivity.MyApplication;
import com.obtatec_itraining_juguang.lol.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * 特色化設定：解析 style/config.xml（或 res/raw/config.xml），
 * 依 view id 套用對應的圖片與顏色。
 */
public class StyleManager {

    /**
     * Filled by initScreenStyle with the default display's metrics. Density for the dp conversions
     * below is read from the context's resources instead, so this object does not feed the size
     * and dpi choice.
     */
    private static DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Set by initScreenStyle and passed by loadDrawable to Drawable.createFromResourceStream.
     * Until initScreenStyle has run it is null, so every image lookup depends on that call having
     * happened first.
     */
    private static Resources resources;
    /**
     * Root of all per-screen theme files, such as filesDir/style/normal_xxhdpi. It is assigned
     * only in initScreenStyle, and every path built below is relative to it, so image lookups made
     * before that call do not reach the theme folder.
     */
    private static File styleDir;
    /**
     * Shared font folder, filesDir/style/typeface, independent of the screen bucket. The typeface
     * tag in loadStyleConfig resolves font file names against it, so initScreenStyle must run
     * before the config is parsed.
     */
    private static File typefaceDir;
    /**
     * Screen-size thresholds in square dp, compared against width times height in dp. 480 * 640 =
     * 307200 and 720 * 960 = 691200. A 360 x 640 dp phone (230400) is normal, and an 800 x 1280 dp
     * tablet (1024000) is xlarge.
     */
    public static int largeAreaThreshold = 480 * 640;
    public static int xLargeAreaThreshold = 720 * 960;
    /**
     * Inclusive upper bounds for the density buckets. A density of 2.625 is above 2.0 and at most
     * 3.0, so it maps to xxhdpi. Anything above 3.0 becomes xxxhdpi.
     */
    public static float densityMdpi = 1.0f;
    public static float densityHdpi = 1.5f;
    public static float densityXhdpi = 2.0f;
    public static float densityXxhdpi = 3.0f;
    /**
     * Parsed theme: section name (the value of a name element) to a map from file or tag name to
     * its attributes. Image entries carry path and type plus color keys. Text entries carry only
     * textcolor and possibly hintcolor. A section parsed again replaces the earlier one.
     */
    private static Map<String, Map<String, Map<String, String>>> styleMap = new HashMap<String, Map<String, Map<String, String>>>();
    /**
     * View id to a map of key names. Its values are section and file names, and lookupStyle reads
     * them with the caller-supplied keys, for example path and tagName. Several ids share one map
     * instance, and a later put for the same id replaces the earlier map.
     */
    private static Map<Integer, Map<String, String>> viewConfigMap = new HashMap<Integer, Map<String, String>>();

    static {
        // The no-argument Handler constructor needs a Looper on the current thread, so this class
        // must first be loaded on a thread that has one, such as the main thread, or class
        // initialization throws.
        new Handler();
    }

    /**
     * Gives the view a mutated copy of the card layer-list resource with the cardColor layer
     * recolored and a 2 dp corner radius. createCardDrawable builds the same drawable but returns
     * it instead of setting it.
     */
    private static void applyCardBackground(final View target,
                                            final int cardColor, final Resources resources) {
        // mutate gives this drawable its own state, so recoloring the layer does not change other
        // drawables loaded from the same resource.
        LayerDrawable layerDrawable = (LayerDrawable) resources
                .getDrawable(R.drawable.style_shadow_like_card_white).mutate();
        GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable
                .findDrawableByLayerId(R.id.cardColor);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(cardColor);
        gradientDrawable.setDither(true);
        gradientDrawable.setCornerRadius(InfoActivity.dpToPx(2));

        target.setBackgroundDrawable(layerDrawable);
    }

    /**
     * Must run before any apply or get method. Otherwise getViewConfig returns null for every id
     * and those methods return early with no styling.
     */
    public static void init() {
        buildViewConfigs();
    }

    /**
     * Picks the resource bucket size_dpi from the screen and stores styleDir, typefaceDir and
     * resources for all later lookups. The activity must be a MainActivity, since it is cast to
     * read the pixel size.
     */
    public static void initScreenStyle(Activity activity) {
        activity.getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);

        MainActivity mainActivity = (MainActivity) activity;
        int displayPixelWidth = mainActivity.getScreenWidth();
        int displayPixelHeight = mainActivity.getScreenHeight();
        // Pixels become dp by dividing by density. Example: 1080 x 1920 px at density 3.0 is 360 x
        // 640 dp, area 230400, so size is normal; density 3.0 is xxhdpi, and the folder becomes
        // normal_xxhdpi.
        float displayDpWidth = pxToDp(displayPixelWidth, activity);
        float displayDpHeight = pxToDp(displayPixelHeight, activity);
        float displayDpArea = displayDpWidth * displayDpHeight;

        float density = getDensity(activity);
        resources = activity.getResources();
        String size;
        String dpi;
        String path;

        // The comparisons are strict, so an area of exactly 307200 stays normal and exactly 691200
        // stays large.
        if (displayDpArea > xLargeAreaThreshold) {
            size = "xlarge";
        } else if (displayDpArea > largeAreaThreshold) {
            size = "large";
        } else {
            size = "normal";
        }

        // Each bucket includes its upper bound: density 1.5 is hdpi, not xhdpi.
        if (density <= densityMdpi) {
            dpi = "mdpi";
        } else if (density <= densityHdpi) {
            dpi = "hdpi";
        } else if (density <= densityXhdpi) {
            dpi = "xhdpi";
        } else if (density <= densityXxhdpi) {
            dpi = "xxhdpi";
        } else {
            dpi = "xxxhdpi";
        }


        activity.getSharedPreferences("setting", Context.MODE_PRIVATE);


        // Forms the folder name, such as large_xhdpi, that styleDir points at.
        path = size + "_" + dpi;

        System.out.println("螢幕解析度 寬x高 =" + displayPixelWidth + "x" + displayPixelHeight);
        System.out.println("螢幕dp 寬x高 =" + displayDpWidth + "x" + displayDpHeight);
        System.out.println("螢幕密度 = " + density);
        System.out.println("螢幕size = " + size);
        System.out.println("螢幕使用資源 = " + path);

        styleDir = new File(activity.getFilesDir().getAbsolutePath() + "/style", path);
        // Fonts live in one shared folder beside the size_dpi folders rather than inside a bucket.
        typefaceDir = new File(activity.getFilesDir().getAbsolutePath() + "/style", "typeface");
        new File(activity.getFilesDir(), "style.zip");
    }


    /**
     * Divides by the current resources' display density. At density 2.0, 720 px becomes 360 dp.
     */
    public static float pxToDp(final float px, Context context) {
        return px / getDensity(context);
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Replaces the image only when titlebar/background/return.png exists in the current bucket.
     * Otherwise the view keeps its layout image.
     */
    public static void setReturnIcon(ImageView view) {
        File file = new File(styleDir + File.separator + "titlebar/background", "return.png");

        if (file.exists()) {
            view.setImageDrawable(loadDrawable(file));
        }
    }


    /**
     * Handles two ids. loadFileBar gets a looping frame animation, and mainBackground, which must
     * be an ImageView, gets a bitmap. Any other id is left untouched.
     */
    public static void applyLoadingOrMainBackground(View view, Context context) {
        int id = view.getId();

        if (id == R.id.loadFileBar) {
            AnimationDrawable animation = new AnimationDrawable();
            // All ten frames loading_1 to loading_10 must exist. At the first missing one, the
            // frames gathered so far are dropped and the built-in anim_main_loading runs instead.
            // If loading_4.png is missing, frames 1 to 3 are discarded.
            for (int index = 1; index <= 10; index++) {
                File imageFile = new File(styleDir + File.separator + "main/loading", "loading_" + index + ".png");

                if (imageFile.exists()) {
                    // Each theme frame is shown for 100 ms, so the ten frames cycle once per
                    // second.
                    animation.addFrame(loadDrawable(imageFile), 100);
                } else {
                    view.setBackgroundResource(R.drawable.anim_main_loading);
                    AnimationDrawable anim = (AnimationDrawable) view.getBackground();
                    anim.setOneShot(false);
                    anim.start();
                    break;
                }

                // The theme animation is installed only after the tenth frame was added, which can
                // happen only if no frame was missing.
                if (index == 10) {
                    view.setBackgroundDrawable(animation);
                    animation.setOneShot(false);
                    animation.start();
                }
            }

        } else if (id == R.id.mainBackground) {

            // Reads main/background/main_background.png straight from the bucket folder instead of
            // going through viewConfigMap and styleMap.
            File file = new File(styleDir + File.separator + "main/background", "main_background.png");
            System.out.println("main background path = " + file.getAbsolutePath());

            if (file.exists()) {
                System.out.println("檔案存在,開始載入");

                // When the file exists but cannot be decoded, the view keeps its current image.
                // The built-in main_background resource is used only when the file is absent.
                Bitmap bitmap = decodeBitmap(file);
                if (bitmap != null) {
                    System.out.println("main background != null");
                    ((ImageView) view).setImageBitmap(bitmap);
                } else {
                    System.out.println("main background == null");
                }
            } else {
                ((ImageView) view).setImageResource(R.drawable.main_background);
            }
        }
    }


    /**
     * tagName is used directly as the file name under home/icon. The view must be an ImageView,
     * and nothing changes when the file is absent.
     */
    public static void setHomeIcon(View view, String tagName) {
        File file = new File(styleDir + File.separator + "home/icon", tagName);

        if (file.exists()) {
            Drawable drawable = loadDrawable(file);
            ((ImageView) view).setImageDrawable(drawable);
        }
    }

    /**
     * Streams config.xml and fills styleMap section by section, saving version, loading position
     * and type_message colors into the setting preferences. A name element opens a section, its
     * child elements add entries, and the closing name commits the section. Any exception ends
     * parsing, and sections already committed stay in styleMap.
     */
    public static void loadStyleConfig(final Activity activity) {
        InputStream inputStream = null;
        try {
            String path = activity.getFilesDir() + "/style";
            File file = new File(path, "config.xml");

            // A downloaded config.xml in filesDir/style takes priority over the bundled raw
            // config.
            if (file.exists()) {
                inputStream = new FileInputStream(file);
            } else {
                inputStream = activity.getResources().openRawResource(R.raw.config);
            }

            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(inputStream, "UTF-8");

            // Parser state: path2 is the current section name and thirdMap the section being
            // built. Both are set by a name start tag, and thirdMap is cleared at its end tag, so
            // entries outside a section find thirdMap null and the resulting exception ends the
            // parse.
            String path2 = null;
            String tagName = null;
            Map<String, Map<String, String>> thirdMap = null;
            float styleVersion = 0;

            int eventType = xmlPullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {

                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:

                        // The version text must parse as a float. It is stored as style_version in
                        // setting, and a non-numeric value throws and ends the parse.
                        if (xmlPullParser.getName().equals("version")) {
                            styleVersion = Float.parseFloat(xmlPullParser.nextText());
                            SharedPreferences sharedPreferences = activity.getSharedPreferences("setting", Context.MODE_PRIVATE);
                            sharedPreferences.edit().putFloat("style_version", styleVersion).commit();

                        } else if (xmlPullParser.getName().equals("command")) {
                            // nextText consumes the element's text and moves to its end tag, so
                            // parsing resumes after it.
                            String commandText = xmlPullParser.nextText();
                            boolean removeOldResFolder = commandText.equals("0") ? false : true;

                        } else if (xmlPullParser.getName().equals("background")) {
                            // Each color attribute is normalised to an empty string when missing,
                            // empty or not a valid hex color. The null and empty checks come first
                            // because isHexColor calls charAt(0) and would throw on an empty
                            // string.
                            String color = xmlPullParser.getAttributeValue(null, "color");
                            color = color == null || color.equals("") || !isHexColor(color) ? "" : color;

                            String hintcolor = xmlPullParser.getAttributeValue(null, "hintcolor");
                            hintcolor = hintcolor == null || hintcolor.equals("") || !isHexColor(hintcolor) ? "" : hintcolor;

                            String textcolor = xmlPullParser.getAttributeValue(null, "textcolor");
                            textcolor = textcolor == null || textcolor.equals("") || !isHexColor(textcolor) ? "" : textcolor;

                            String cardcolor = xmlPullParser.getAttributeValue(null, "cardcolor");
                            cardcolor = cardcolor == null || cardcolor.equals("") || !isHexColor(cardcolor) ? "" : cardcolor;

                            String selectcolor = xmlPullParser.getAttributeValue(null, "selectcolor");
                            selectcolor = selectcolor == null || selectcolor.equals("") || !isHexColor(selectcolor) ? "" : selectcolor;

                            // The element text is the image file name. It becomes the entry key
                            // and the tail of its path, so in section home, background.png with
                            // color #fff yields key background.png and path
                            // home/background/background.png, resolved later against styleDir.
                            String fileName = xmlPullParser.nextText();
                            // Stores the color in preferences only when the current section is
                            // type_message. In other sections the call does nothing.
                            saveTypeMessageColor(activity, path2, color, fileName);

                            Map<String, String> fourthMap = new HashMap<String, String>();
                            fourthMap.put("path", path2 + File.separator + "background" + File.separator + fileName);
                            fourthMap.put("color", color);
                            fourthMap.put("textcolor", textcolor);
                            fourthMap.put("hintcolor", hintcolor);
                            fourthMap.put("cardcolor", cardcolor);
                            fourthMap.put("selectcolor", selectcolor);
                            fourthMap.put("type", "background");
                            thirdMap.put(fileName, fourthMap);

                        } else if (xmlPullParser.getName().equals("icon")) {
                            // The icon color is not validated here, and the entry always gets an
                            // empty color. So applyStyle never falls back to a color for icons,
                            // though saveTypeMessageColor may still store this value.
                            String iconColor = xmlPullParser.getAttributeValue(null, "color");
                            String fileName = xmlPullParser.nextText();
                            saveTypeMessageColor(activity, path2, iconColor, fileName);

                            System.out.println("解析 icon = " + fileName);
                            Map<String, String> fourthMap = new HashMap<String, String>();
                            fourthMap.put("path", path2 + File.separator + "icon" + File.separator + fileName);
                            fourthMap.put("type", "icon");
                            fourthMap.put("color", "");
                            thirdMap.put(fileName, fourthMap);

                        } else if (xmlPullParser.getName().equals("name")) {
                            // Takes the first attribute whatever its name as the section name and
                            // starts a fresh section map. An earlier section left without its end
                            // tag is dropped, not committed.
                            path2 = xmlPullParser.getAttributeValue(0);
                            System.out.println("解析 name = " + path2);
                            thirdMap = new HashMap<String, Map<String, String>>();

                        } else if (xmlPullParser.getName().equals("typeface")) {

                            // Reads the attribute whose name equals the current language code and
                            // points NoAweText at that file in typefaceDir. An absent or empty
                            // attribute leaves the font unchanged.
                            String typeFaceName = xmlPullParser.getAttributeValue(null, MyApplication.currentLanguageCode);
                            if (null != typeFaceName && !typeFaceName.equals("")) {
                                NoAweText.setTFFile(new File(typefaceDir, typeFaceName));
                            }

                        } else if (xmlPullParser.getName().equals("loading")) {
                            // Maps pos 1, empty or missing to 50, 2 to 10 and 3 to 2. Any other
                            // value is passed through, so pos 7 is stored as 7, and a non-numeric
                            // value throws in parseInt and ends the parse.
                            String pos = xmlPullParser.getAttributeValue(null, "pos");
                            if (pos == null || pos.equals("") || pos.equals("1")) {
                                pos = "50";

                            } else if (pos.equals("2")) {
                                pos = "10";

                            } else if (pos.equals("3")) {
                                pos = "2";
                            }
                            SharedPreferences sharedPreferences = activity.getSharedPreferences("setting", Context.MODE_PRIVATE);
                            sharedPreferences.edit().putInt("loadingAnimPos", Integer.parseInt(pos)).commit();

                        } else if (null != path2 && path2.equals("type_message")) {

                            String typeMessageTextColor = xmlPullParser.getAttributeValue(null, "color");
                            typeMessageTextColor = typeMessageTextColor == null || typeMessageTextColor.equals("") || !isHexColor(typeMessageTextColor) ? "" : typeMessageTextColor;

                            if (xmlPullParser.getName().equals("icon") || xmlPullParser.getName().equals("background")) {
                                String imageFileName = xmlPullParser.nextText();
                                SharedPreferences sharedPreferences = activity.getSharedPreferences("setting", Context.MODE_PRIVATE);
                                sharedPreferences.edit().putString(imageFileName, typeMessageTextColor).commit();
                            } else {

                                tagName = xmlPullParser.getName();
                                System.out.println("tagName = " + tagName);
                                String textcolor = xmlPullParser.getAttributeValue(null, "textcolor");
                                textcolor = textcolor == null || textcolor.equals("") || !isHexColor(textcolor) ? "" : textcolor;

                                Map<String, String> fourthMap = new HashMap<String, String>();
                                fourthMap.put("textcolor", textcolor);
                                thirdMap.put(tagName, fourthMap);
                            }

                        } else if (xmlPullParser.getName().equals("filetype")) {

                            // The entry key is always filetype, and every attribute is copied
                            // unvalidated, so each attribute maps a type key to a file name. The
                            // path ends with a separator, and getCustomBitmap appends a slash and
                            // the chosen file name to it.
                            tagName = xmlPullParser.getName();

                            int size = xmlPullParser.getAttributeCount();
                            Map<String, String> fourthMap = new HashMap<String, String>();
                            for (int i = 0; i < size; i++) {
                                String attributeName = xmlPullParser.getAttributeName(i);
                                String attributeValue = xmlPullParser.getAttributeValue(i);
                                System.out.println("得到屬性值 : " + attributeName + " = " + attributeValue);
                                fourthMap.put(attributeName, attributeValue);
                            }

                            fourthMap.put("path", path2 + File.separator + "filetype" + File.separator);
                            fourthMap.put("type", "filetype");
                            thirdMap.put(tagName, fourthMap);

                        } else if (!xmlPullParser.getName().equals("config") && !xmlPullParser.getName().equals("typeface")) {

                            tagName = xmlPullParser.getName();
                            System.out.println("tagName = " + tagName);
                            String textcolor = xmlPullParser.getAttributeValue(null, "textcolor");
                            textcolor = textcolor == null || textcolor.equals("") || !isHexColor(textcolor) ? "" : textcolor;

                            String hintcolor = xmlPullParser.getAttributeValue(null, "hintcolor");
                            hintcolor = hintcolor == null || hintcolor.equals("") || !isHexColor(hintcolor) ? "" : hintcolor;

                            Map<String, String> fourthMap = new HashMap<String, String>();
                            fourthMap.put("textcolor", textcolor);
                            fourthMap.put("hintcolor", hintcolor);
                            thirdMap.put(tagName, fourthMap);
                        }
                        break;

                    case XmlPullParser.END_TAG:

                        // Commits the finished section under its name. A second section with the
                        // same name replaces the first one.
                        if (xmlPullParser.getName().equals("name")) {
                            styleMap.put(path2, thirdMap);
                            thirdMap = null;
                        }
                        break;
                }

                // nextText calls above leave the parser on an end tag, so this advance moves to
                // the next event without skipping any sibling.
                eventType = xmlPullParser.next();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            // Runs on every exit path, whether the stream came from the file or the raw resource.
            closeQuietly(inputStream);
        }
    }


    /**
     * Returns the first version value in the downloaded config, or 0 when the file is absent, has
     * no version element, or fails to parse. It returns as soon as version is found, so the rest
     * of the file is never read.
     */
    public static float readStyleVersion(final Activity activity) {

        InputStream inputStream = null;
        try {

            String path = activity.getFilesDir() + "/style";
            File file = new File(path, "config.xml");

            if (!file.exists()) {
                return 0;
            }

            inputStream = new FileInputStream(file);

            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(inputStream, "UTF-8");
            int eventType = xmlPullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {

                    case XmlPullParser.START_TAG:

                        if (xmlPullParser.getName().equals("version")) {
                            return Float.parseFloat(xmlPullParser.nextText());
                        }

                        break;
                }

                eventType = xmlPullParser.next();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return 0;
        } finally {
            closeQuietly(inputStream);
        }
        return 0;
    }

    /**
     * Same scan as readStyleVersion, but always on the bundled raw config. Like that method it
     * yields 0 when no version is found or parsing fails.
     */
    public static float readDefaultStyleVersion(final Activity activity) {

        InputStream inputStream = null;
        try {

            String path = activity.getFilesDir() + "/style";
            File file = new File(path, "config.xml");

            inputStream = activity.getResources().openRawResource(R.raw.config);

            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(inputStream, "UTF-8");
            int eventType = xmlPullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {

                    case XmlPullParser.START_TAG:

                        if (xmlPullParser.getName().equals("version")) {
                            return Float.parseFloat(xmlPullParser.nextText());
                        }

                        break;
                }

                eventType = xmlPullParser.next();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return 0;
        } finally {
            closeQuietly(inputStream);
        }
        return 0;
    }


    /**
     * Replaces the title bar icon only when titlebar/icon/app_icon.png exists in the bucket.
     * Otherwise the layout image stays.
     */
    public static void setAppIcon(ImageView view) {
        File file = new File(styleDir + File.separator + "titlebar/icon", "app_icon.png");

        if (file.exists()) {
            System.out.println("appIcon 存在");
            view.setImageDrawable(loadDrawable(file));
        } else {
            System.out.println("appIcon 不存在");
        }
    }

    /**
     * Loads home/background/default_play.png. A TextAwesome gets it as background with its text
     * cleared, and an ImageView gets it as its image. Other view types, a missing file or an
     * undecodable file leave the view unchanged.
     */
    public static void setPlayImage(View view) {
        File file = new File(styleDir + File.separator + "home/background", "default_play.png");

        if (file.exists()) {
            Drawable drawable = loadDrawable(file);

            if (drawable != null) {

                if (view instanceof TextAwesome) {
                    ((TextAwesome) view).setText("");
                    ((TextAwesome) view).setBackgroundDrawable(drawable);
                } else if (view instanceof ImageView) {
                    ((ImageView) view).setImageDrawable(drawable);
                }
            }
        }
    }


    /**
     * Called by applyStyle after it sets a background image, an icon, or a plain background color
     * on any view except loginSelect and signupSelect.
     */
    public interface OnStyleAppliedListener {
        void onApplied();
    }


    /**
     * Uses the default key names path and tagName from the view's config map.
     */
    public static void applyBackground(final View view, final Resources
            resources, boolean isTileMode) {
        applyBackgroundWithTags(view, null, null, resources, isTileMode);
    }


    /**
     * pathTag and tagName name keys in the view's config map, not sections or files. For qrCodeAwe
     * with tagName_select, lookupStyle reads qr_select.png and fetches styleMap bottom,
     * qr_select.png. An image wins; otherwise color then cardcolor are applied; with none, a white
     * card is used.
     */
    public static void applyBackgroundWithTags(View view, final String pathTag, final String tagName, final Resources resources, boolean isTileMode) {
        String pathStr = "path";
        String tagNameStr = "tagName";

        if (pathTag != null) {
            pathStr = pathTag;
        }

        if (tagName != null) {
            tagNameStr = tagName;
        }

        Map<String, String> firstMap = getViewConfig(view.getId());

        // An unregistered id returns here before the white card fallback, so the view keeps
        // whatever background it had.
        if (firstMap == null) {
            System.out.println("firstMap = null");
            return;
        }

        System.out.println("path = " + pathStr
                + ", tagName = " + tagNameStr + ", viewName = " + firstMap
                .get("viewName"));

        Map<String, String> map = lookupStyle(firstMap, pathStr, tagNameStr);
        boolean useDefaultColor = false;

        if (map != null) {
            // The entry path is relative to the bucket folder, for example
            // styleDir/bottom/icon/qr.png.
            File file = new File(styleDir, map.get("path"));
            System.out.println("尋找檔案 : " + file);
            /**
             * 背景
             */
            if (file.exists()) {
                Drawable drawable = loadDrawable(file);
                BitmapDrawable bitmapDrawable = ((BitmapDrawable) drawable);

                // Repeats the bitmap horizontally and stretches its edge pixels vertically, and
                // dithering smooths the tiled image.
                if (isTileMode) {
                    bitmapDrawable.setTileModeXY(Shader.TileMode
                            .REPEAT, Shader.TileMode.CLAMP);
                    bitmapDrawable.setDither(true);
                }
                String type = map.get("type");

                // Only background and icon entries are applied. An image entry of another type,
                // such as filetype, is loaded but not set, yet still suppresses the white card.
                switch (type) {
                    case "background": {
                        System.out.println("尋找檔案 background");
                        if (view instanceof TextAwesome) {
                            ((TextAwesome) view).setText("");
                        }

                        // setBackground exists from API 16, which is what SDK_INT > 15 selects;
                        // older devices use setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT > 15) {
                            view.setBackground(bitmapDrawable);
                        } else {
                            view.setBackgroundDrawable(bitmapDrawable);
                        }

                        // Set to true once anything was applied. It only suppresses the white card
                        // at the end.
                        useDefaultColor = true;
                        break;
                    }
                    case "icon": {
                        System.out.println("尋找檔案 icon");
                        ((ImageView) view).setImageDrawable(bitmapDrawable);
                        useDefaultColor = true;
                        break;
                    }
                }

                // Clears the invalidation callback that setting the background or image installed,
                // so later changes to this drawable no longer redraw the view.
                bitmapDrawable.setCallback(null);
                    /*
					 * 取得顏色
					 */
            } else {

                System.out.println("尋找檔案 : fail");
                // Without an image, color sets a plain background, then cardcolor replaces it with
                // a card. With both #f00 and #0f0 the view ends as a green card.
                String color = map.get("color");

                if (!color.equals("")) {
                    System.out.println("尋找color : " + color);
                    view.setBackgroundColor(parseColor(color));
                    useDefaultColor = true;
                } else {
                    System.out.println("尋找color : " + "null" + " : 檔案 : " + firstMap.get("viewName"));
                }


                String cardColor = map.get("cardcolor");
                if (!cardColor.equals("")) {
                    System.out.println("尋找cardcolor : " + cardColor);
                    applyCardBackground(view, parseColor(cardColor), resources);
                    useDefaultColor = true;
                } else {
                    System.out.println("尋找cardcolor : " + "null" + " : 檔案 : " + firstMap.get("viewName"));
                }


            }
        }

        // Reached when an entry exists but supplied nothing, or when lookupStyle found no entry;
        // the view then gets a white card.
        if (!useDefaultColor) {
            applyCardBackground(view, Color.WHITE, resources);
        }
    }


    /**
     * Draws a 1 dp border from the entry's color on a mutated copy of the style shape, or a black
     * border when color is empty. No registered id or no matching entry leaves the background
     * unchanged.
     */
    public static void applyStrokeBorder(View view,String path, String tagName,final Resources
                                         resources) {

        if (null == path) {
            path = "path";
        }

        if (null == tagName) {
            tagName = "tagName";
        }

        Map<String, String> firstMap = getViewConfig(view.getId());

        if (firstMap == null) {
            System.out.println("firstMap = null");

        } else {

            System.out.println("path = " + path + ", tagName = " + tagName + ", viewName = " + firstMap.get("viewName"));
            System.out.println("個性化外框 : 1");
            Map<String, String> secondMap = lookupStyle(firstMap, path, tagName);

            if (secondMap != null) {

                String color = secondMap.get("color");
                System.out.println("個性化外框 : 2");

                if (!color.equals("")) {
                    System.out.println("個性化外框 : 3");
                    int strokeColor  = parseColor(color);
                    // mutate keeps the stroke change off other drawables created from
                    // R.drawable.style.
                    GradientDrawable border = (GradientDrawable) resources.getDrawable(R.drawable.style).mutate();
                    border.setStroke((int)InfoActivity.dpToPx(1), strokeColor);
                    view.setBackgroundDrawable(border);
                } else {
                    System.out.println("個性化外框 : 4");

                    GradientDrawable border = (GradientDrawable) resources.getDrawable(R.drawable.style).mutate();
                    border.setStroke((int)InfoActivity.dpToPx(1), Color.BLACK);

                    view.setBackgroundDrawable(border);
                }
            }

            System.out.println("個性化外框 : 5");
        }
    }


    /**
     * Returns true when an entry exists and it either has an image file in the bucket or a
     * non-empty color. Returns false for unregistered ids, missing entries, or entries with
     * neither. Background entries may also set text, selected-text and indicator colors on the
     * view.
     */
    public static boolean applyStyle(View view, String pathTag, String tagName, boolean isTileMode,
                                     final OnStyleAppliedListener onStyleAppliedListener) {

        // set to null once a plain background color is applied, so no text color follows
        View targetView = view;
        pathTag = pathTag == null ? "path" : pathTag;
        tagName = tagName == null ? "tagName" : tagName;
        Map<String, String> firstMap = getViewConfig(view.getId());

        if (firstMap == null) {
            System.out.println("firstMap = null");
            return false;
        }

        System.out.println("path = " + pathTag + ", tagName = " + tagName + ", viewName = " + firstMap.get("viewName"));

        Map<String, String> map = lookupStyle(firstMap, pathTag, tagName);
        boolean useDefaultColor = false;

        if (map != null) {
            File file = new File(styleDir, map.get("path"));
            System.out.println("尋找檔案 : " + file);
            // Assumed true once an entry exists and reset only when neither a file nor a color is
            // found. Any existing file counts, even one whose type is neither background nor icon.
            useDefaultColor = true;
            /**
             *
             * 背景
             */
            if (file.exists()) {
                Drawable drawable = loadDrawable(file);
                BitmapDrawable bitmapDrawable = ((BitmapDrawable) drawable);

                if (isTileMode) {
                    bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
                    bitmapDrawable.setDither(true);
                }

                switch (map.get("type")) {

                    case "background":

                        System.out.println("尋找檔案 background");
                        if (view instanceof TextAwesome) {
                            ((TextAwesome) view).setText("");
                        }

                        if (Build.VERSION.SDK_INT > 15) {
                            view.setBackground(bitmapDrawable);
                        } else {
                            view.setBackgroundDrawable(bitmapDrawable);
                        }

                        if (onStyleAppliedListener != null) {
                            onStyleAppliedListener.onApplied();
                        }

                        break;
                    case "icon":
                        System.out.println("尋找檔案 icon");
                        System.out.println("尋找檔案 : 進入icon");
                        ((ImageView) view).setImageDrawable(bitmapDrawable);


                        if (onStyleAppliedListener != null) {
                            onStyleAppliedListener.onApplied();
                        }

                        break;
                }

                bitmapDrawable.setCallback(null);
                    /*
					 * 取得顏色
					 */
            } else {

                System.out.println("尋找檔案 : fail");
                String color = map.get("color");

                if (!color.equals("")) {
                    int argb = parseColor(color);
                    System.out.println("尋找檔案 : 進入色碼");

                    // 選單顏色定型需要繪製
                    if( view.getId() == R.id.loginSelect || view.getId() == R.id.signupSelect) {

                        // Corner radius 10 and the 5 px stroke are raw pixels, and stroke color 0
                        // is fully transparent. The listener is not called for these two ids.
                        GradientDrawable gradientDrawable = new GradientDrawable();
                        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                        gradientDrawable.setColor(argb);
                        gradientDrawable.setCornerRadius(10);
                        gradientDrawable.setStroke(5, 0);

                        view.setBackgroundDrawable(gradientDrawable);

                    } else {
                        view.setBackgroundColor(argb);

                        if (onStyleAppliedListener != null) {
                            onStyleAppliedListener.onApplied();
                        }

                        targetView = null;
                    }
                } else {
                    useDefaultColor = false;
                }
            }

            // Text and selected colors come only from background entries, whether an image or a
            // color was used. They are skipped once a plain color cleared targetView.
            if (map.get("type").equals("background")) {
                String textColor = map.get("textcolor");
                String selectColor = map.get("selectcolor");

                System.out.println("path = " + pathTag + ", tagName = " + tagName + ", viewName = " + firstMap.get("viewName"));
                System.out.println("更改tab字體顏色 : " + firstMap.get("viewName") + " text = " + textColor + " select = " + selectColor);
                if (!textColor.equals("")) {

                    int argb = parseColor(textColor);
                    System.out.println("更改tab字體顏色 : ARGB : " + argb);

                    // PagerSlidingTabStrip is checked first, and it gets the same value for normal
                    // and selected tab text.
                    if (targetView instanceof PagerSlidingTabStrip) {

                        System.out.println("更改tab字體顏色 textcolor : " + textColor);
                        ((PagerSlidingTabStrip) targetView).setTextColor(argb);
                        ((PagerSlidingTabStrip) targetView).setSelectedTextColor(argb);

                    } else if (targetView instanceof TextView) {
                        System.out.println("更改tab字體顏色 textcolor : " + textColor);
                        ((TextView) targetView).setTextColor(argb);

                    } else if (targetView instanceof Button) {
                        System.out.println("更改tab字體顏色 textcolor : " + textColor);
                        ((Button) targetView).setTextColor(argb);
                    }
                }

                // selectcolor is applied only as the tab strip's indicator color; every other view
                // type ignores it.
                if (!selectColor.equals("")) {
                    int color = parseColor(selectColor);
                    System.out.println("更改tab字體顏色 : ARGB : " + color);

                    if (targetView instanceof PagerSlidingTabStrip) {
                        System.out.println("更改tab字體顏色 : selectcolor : " + selectColor);
                        ((PagerSlidingTabStrip) targetView).setIndicatorColor(color);
                    }
                }

            }
        }

        // targetView is null only after a plain color was applied, which leaves useDefaultColor
        // true, so this branch always has a view. contentFragment must be a LinearLayout to
        // receive the white background.
        if (!useDefaultColor)
            if (targetView.getId() == R.id.contentFragment) {
                LinearLayout fragmentLayout = (LinearLayout) targetView;
                fragmentLayout.setBackgroundColor(Color.WHITE);

            }

        return useDefaultColor;
    }


    /**
     * Uses the path and tagName keys, applies no listener, and returns applyStyle's success flag.
     */
    public static boolean applyDefaultStyle(View view, boolean isTileMode ) {
        return applyStyle( view, null,null, isTileMode,null );
    }


    public static void applyTextColor(View view) {
        applyTextColorByTag(view, null, null);
    }


    /**
     * Sets only the entry's textcolor, on TextView instances. An empty color, a missing entry or
     * an unregistered id leaves the text color unchanged.
     */
    public static void applyTextColorByTag(View view, String path, String tagName) {
        path = path == null ? "path" : path;
        tagName = tagName == null ? "tagName" : tagName;
        Map<String, String> firstMap = getViewConfig(view.getId());

        if (firstMap == null) {
            System.out.println("firstMap = null");
            return;
        }

        Map<String, String> map = lookupStyle(firstMap, path, tagName);

        if (map != null) {
            String textColor = map.get("textcolor");

            if (!textColor.equals("")) {
                int argb = parseColor(textColor);

                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(argb);
                } else if (view instanceof Button) {
                    ((Button) view).setTextColor(argb);
                }
            }
        }
    }


    /**
     * tagName is the image file name under type_message/background. On API 16 and above a found
     * image is set and the method returns. Otherwise the color saved under tagName in setting is
     * used, or, with none, built-in title and button drawables chosen by typeMessage.
     */
    public static void applyTypeMessageBackground(View view, String tagName, Context context, String typeMessage) {

        Drawable drawable;
        File file = new File(styleDir + File.separator + "type_message/background", tagName);

        /**
         * 背景
         */
        if (file.exists()) {

            System.out.println("typemessage檔案存在 : " + file);

            drawable = loadDrawable(file);

            if (Build.VERSION.SDK_INT > 15) {
                view.setBackground(drawable);
                return;
            }

		/*
         * 取得顏色
		 */
        } else {
            System.out.println("typemessage檔案不存在,檢查色碼 : " + file);
            SharedPreferences sharedPreferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
            // The default 0 marks a missing preference. parseColor on 0 strips to an empty string
            // and gives opaque white, but that value is used only after the check below passes.
            String color = sharedPreferences.getString(tagName, "0");
            int color2 = parseColor(color);

            if (!color.equals("0") && isHexColor(color)) {

                System.out.println("typeMessage有色碼 : " + color);
                // typeMessageBackground gets a rounded rectangle (10 px radius, transparent 5 px
                // stroke), which is set after the branch. Other ids get a plain color and return.
                if (view.getId() == R.id.typeMessageBackground) {
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setColor(color2);
                    gradientDrawable.setCornerRadius(10);
                    gradientDrawable.setStroke(5, 0);
                    drawable = gradientDrawable;

                } else {
                    view.setBackgroundColor(color2);
                    return;
                }

            } else {
                System.out.println("typeMessage沒有色碼 : " + color);
                // Only the title, OK and cancel ids have built-in drawables. Other ids, or a
                // typeMessage other than common, warning or error, leave the background unchanged.
                switch (view.getId()) {
                    case R.id.typeMessageTitle:
                        if (typeMessage.equals("common")) {
                            view.setBackgroundResource(R.drawable.common_title);
                        } else if (typeMessage.equals("warning")) {
                            view.setBackgroundResource(R.drawable.warning_title);
                        } else if (typeMessage.equals("error")) {
                            view.setBackgroundResource(R.drawable.error_title);
                        }
                        return;

                    case R.id.typeMessageOK:
                        if (typeMessage.equals("common")) {
                            view.setBackgroundResource(R.drawable.common_button_ok);
                        } else if (typeMessage.equals("warning")) {
                            view.setBackgroundResource(R.drawable.warning_button_ok);
                        } else if (typeMessage.equals("error")) {
                            view.setBackgroundResource(R.drawable.error_button_ok);
                        }
                        return;

                    case R.id.typeMessageCancel:
                        if (typeMessage.equals("common")) {
                            view.setBackgroundResource(R.drawable.common_button_cancel);
                        } else if (typeMessage.equals("warning")) {
                            view.setBackgroundResource(R.drawable.warning_button_cancel);
                        } else if (typeMessage.equals("error")) {
                            view.setBackgroundResource(R.drawable.error_button_cancel);
                        }
                        return;
                }
                return;

            }
        }

        // Reached with a loaded image on devices below API 16, or with the rounded rectangle built
        // for typeMessageBackground.
        view.setBackgroundDrawable(drawable);
    }


    /**
     * Picks the default.png icon of classes_content, classes_course or play_video by view id and
     * sets it on the ImageView. A missing or undecodable file yields a null bitmap, which clears
     * the image.
     */
    public static void setVideoThumbnail(View view) {

        File file = null;

        switch (view.getId()) {

            case R.id.courseVideoPre:
                file = new File(styleDir + File.separator + "classes_content/icon", "default.png");
                break;
            case R.id.courseContentVideoPre:
                file = new File(styleDir + File.separator + "classes_course/icon", "default.png");
                break;
            case R.id.itemLandspaceVideoImage:
            case R.id.img:
                file = new File(styleDir + File.separator + "play_video/icon", "default.png");
                break;
        }

        Bitmap bitmap = decodeBitmap(file);
        ((ImageView) view).setImageBitmap(bitmap);
    }

    /**
     * Parses #RGB, #ARGB, #RRGGBB or #AARRGGBB after dropping the first character. Short forms
     * append f to each digit: #f00 gives r 255, g 15, b 15. #80ff0000 gives a 128, r 255, g 0, b
     * 0. Other lengths give opaque white. Callers must pass text that isHexColor accepts, or
     * parseInt throws.
     */
    private static int parseColor(String htmlColor) {

        int a, r, g, b;

        String color = htmlColor.substring(1);
        color = color.toLowerCase();

        switch (color.length()) {

            case 3:
                a = 255;
                r = Integer.parseInt(color.substring(0, 1) + "f", 16);
                g = Integer.parseInt(color.substring(1, 2) + "f", 16);
                b = Integer.parseInt(color.substring(2, 3) + "f", 16);
                break;

            case 4:
                a = Integer.parseInt(color.substring(0, 1) + "f", 16);
                r = Integer.parseInt(color.substring(1, 2) + "f", 16);
                g = Integer.parseInt(color.substring(2, 3) + "f", 16);
                b = Integer.parseInt(color.substring(3, 4) + "f", 16);
                break;

            case 6:
                a = 255;
                r = Integer.parseInt(color.substring(0, 2), 16);
                g = Integer.parseInt(color.substring(2, 4), 16);
                b = Integer.parseInt(color.substring(4, 6), 16);
                break;

            case 8:
                a = Integer.parseInt(color.substring(0, 2), 16);
                r = Integer.parseInt(color.substring(2, 4), 16);
                g = Integer.parseInt(color.substring(4, 6), 16);
                b = Integer.parseInt(color.substring(6, 8), 16);
                break;

            default:
                a = r = g = b = 255;
                break;
        }

        System.out.println("顏色字串 : " + htmlColor + "結果 : a = " + a + ", r = " + r + ", g = " + g + ", b = " + b);
        return Color.argb(a, r, g, b);
    }


    /**
     * Decodes the file through the stored resources, so initScreenStyle must run first. A missing
     * file returns null; an error while closing still returns the decoded drawable. Callers cast
     * the result to BitmapDrawable.
     */
    private static Drawable loadDrawable(File file) {
        Drawable drawable = null;

        try {
            System.out.println("檔案路徑 : " + file.getAbsolutePath());

            InputStream inputStream = new FileInputStream(file);
            drawable = Drawable.createFromResourceStream(resources, null, inputStream, "src", null);
            inputStream.close();

        } catch (FileNotFoundException exception) {
            System.out.println("讀取 " + file.getName() + " 特色化檔按錯誤, 必須結束app");
            return null;

        } catch (IOException exception) {
            exception.printStackTrace();
        }

        return drawable;
    }

    /**
     * Needs all ten frames update_0 to update_9 under type_message/loading. At the first missing
     * frame the list is cleared and the ten built-in update_1 to update_10 drawables are used. If
     * update_6 is absent, the six loaded frames are discarded.
     */
    public static List<Drawable> loadLoadingFrames(Context context) {
        List<Drawable> list = new ArrayList<Drawable>();
        boolean isClear = false;

        for (int idx = 0; idx < 10; idx++) {
            File file = new File(styleDir + "/type_message/loading", "update_" + idx + ".png");

            if (file.exists()) {
                list.add(loadDrawable(file));
            } else {
                isClear = true;
                break;
            }
        }

        if (isClear) {
            list.clear();
            list.add(context.getResources().getDrawable(R.drawable.update_1));
            list.add(context.getResources().getDrawable(R.drawable.update_2));
            list.add(context.getResources().getDrawable(R.drawable.update_3));
            list.add(context.getResources().getDrawable(R.drawable.update_4));
            list.add(context.getResources().getDrawable(R.drawable.update_5));
            list.add(context.getResources().getDrawable(R.drawable.update_6));
            list.add(context.getResources().getDrawable(R.drawable.update_7));
            list.add(context.getResources().getDrawable(R.drawable.update_8));
            list.add(context.getResources().getDrawable(R.drawable.update_9));
            list.add(context.getResources().getDrawable(R.drawable.update_10));
        }

        return list;
    }

    /**
     * tagName is the file name under home/icon. Returns null when the file is absent or cannot be
     * decoded.
     */
    public static Bitmap loadNewsIcon(String tagName) {
        File file = new File(styleDir + File.separator + "home/icon", tagName);
        System.out.println("抓newsTYPE : " + file.getAbsolutePath());

        if (file.exists()) {
            return decodeBitmap(file);
        } else {
            return null;
        }
    }


    public static Bitmap getViewBitmap(View view) {
        return getViewBitmapByTag(view, null, null);
    }

    /**
     * Resolves the entry like applyStyle and decodes its image file, but applies nothing. Returns
     * null for unregistered ids, missing entries or missing files.
     */
    public static Bitmap getViewBitmapByTag(View view, String path, String tagName) {
        Bitmap bitmap = null;
        path = path == null ? "path" : path;
        tagName = tagName == null ? "tagName" : tagName;
        Map<String, String> firstMap = getViewConfig(view.getId());

        if (firstMap == null) {
            System.out.println("firstMap = null");
            return null;
        }

        System.out.println("path = " + path + ", tagName = " + tagName + ", viewName = " + firstMap.get("viewName"));
        Map<String, String> secondMap = lookupStyle(firstMap, path, tagName);

        if (secondMap != null) {
            File file = new File(styleDir, secondMap.get("path"));
            System.out.println("尋找檔案 : " + file);

            if (file.exists()) {
                bitmap = decodeBitmap(file);
            }
        }

        return bitmap;
    }


    public static Bitmap getBitmap(View view, String type) {
        return getCustomBitmap(view, null, null, type);
    }

    /**
     * Looks up the entry, then tries the attribute named by type and, failing that, the attribute
     * other. For file_list with pdf and other attributes, type doc has no key, so other is used. A
     * key whose file is missing also moves on to other.
     */
    public static Bitmap getCustomBitmap(View view, String pathTag, String tagName, String type) {

        pathTag = pathTag == null ? "path" : pathTag;
        tagName = tagName == null ? "tagName" : tagName;
        Map<String, String> firstMap = getViewConfig(view.getId());

        if (firstMap == null) {
            System.out.println("firstMap = null");
            return null;
        }

        System.out.println("path = " + pathTag + ", tagName = " + tagName + ", viewName = " + firstMap.get("viewName"));
        Map<String, String> map = lookupStyle(firstMap, pathTag, tagName);

        if (map != null) {
            List<String> keys = new ArrayList<String>();
            keys.add(type);
            keys.add("other");

            for (int idx = 0; idx < keys.size(); idx++) {
                System.out.println("尋找個性化檔案 : " + type);
                if (map.containsKey(keys.get(idx))) {
                    File file = new File(styleDir, map.get("path") + "/" + map.get(keys.get(idx)));

                    if (file.exists()) {
                        return decodeBitmap(file);
                    }
                }
            }
        }
        return null;
    }


    public static Drawable getStyleDrawable(View view, Resources resources, boolean isTileMode) {
        return getStyleDrawableByTag(view, null, null, resources, isTileMode);
    }

    /**
     * Builds but does not set a drawable: the image, else a plain color rectangle, with cardcolor
     * overriding it as a card, else a white card. Clearing TextAwesome text for background entries
     * is its only change to the view. An unregistered id returns null, not a white card.
     */
    public static Drawable getStyleDrawableByTag(View view, String pathTag, String tagName, Resources resources, boolean isTileMode) {
        pathTag = pathTag == null ? "path" : pathTag;
        tagName = tagName == null ? "tagName" : tagName;
        Map<String, String> firstMap = getViewConfig(view.getId());
        Drawable drawable = null;

        if (firstMap == null) {
            System.out.println("firstMap = null");
            return null;
        }

        System.out.println("path = " + pathTag + ", tagName = " + tagName + ", viewName = " + firstMap.get("viewName"));
        Map<String, String> map = lookupStyle(firstMap, pathTag, tagName);

        if (map != null) {
            File file = new File(styleDir, map.get("path"));
            System.out.println("尋找檔案 : " + file);

            if (file.exists()) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) loadDrawable(file);
                drawable = bitmapDrawable;

                if (isTileMode) {
                    bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
                    bitmapDrawable.setDither(true);
                }

                switch (map.get("type")) {
                    case "background":
                        System.out.println("尋找檔案 background");
                        if (view instanceof TextAwesome) {
                            ((TextAwesome) view).setText("");
                        }
                        break;
                    case "icon":
                        System.out.println("尋找檔案 icon");
                        break;
                }
            } else {
                System.out.println("尋找檔案 : fail");
                String color = map.get("color");

                if (!color.equals("")) {
                    int argb = parseColor(color);
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    drawable = gradientDrawable;
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                    gradientDrawable.setColor(argb);
                }

                String cardColor = map.get("cardcolor");
                if (!cardColor.equals("")) {
                    drawable = createCardDrawable(parseColor(cardColor), resources);
                }
            }
        }

        // Any entry that yielded nothing, and a missing entry, both end as a white card drawable.
        return drawable == null ? createCardDrawable(Color.WHITE, resources) : drawable;
    }


    public static int getHintColor(View view) {
        return getHintColorByTag(view, null, null);
    }

    /**
     * Returns the entry's hintcolor or black. A configured color that parses to 0, such as
     * #00000000, is also returned as black.
     */
    public static int getHintColorByTag(View view, String path, String tagName) {
        path = path == null ? "path" : path;
        tagName = tagName == null ? "tagName" : tagName;
        Map<String, String> firstMap = getViewConfig(view.getId());

        if (firstMap == null) {
            System.out.println("firstMap = null");
            return Color.BLACK;
        }

        Map<String, String> map = lookupStyle(firstMap, path, tagName);
        int hintColor = 0;

        if (map != null) {
            String color = map.get("hintcolor");
            System.out.println("抓取hint顏色 viewname = " + firstMap.get("viewName") + " : 成功");

            if (!color.equals("")) {
                System.out.println("抓取hint顏色 viewname = " + firstMap.get("viewName") + " : 成功2 : " + color);
                hintColor = parseColor(color);
            } else {
                System.out.println("抓取hint顏色 viewname = " + firstMap.get("viewName") + " : 成功3");
            }
        } else {
            System.out.println("抓取hint顏色 viewname : 失敗");
        }

        // 0 means no color was found; fall back to black
        return hintColor != 0 ? hintColor : Color.BLACK;
    }


    /**
     * Returns the entry's image, tiled when requested, or null when the id, entry or file is
     * missing. No color or card fallback is built.
     */
    public static Drawable loadImageDrawable(View view, String path, String tagName, boolean isTileMode) {
        path = path == null ? "path" : path;
        tagName = tagName == null ? "tagName" : tagName;
        Map<String, String> firstMap = getViewConfig(view.getId());
        BitmapDrawable bitmapDrawable = null;

        if (firstMap == null) {
            System.out.println("firstMap = null");
            return null;
        }

        System.out.println("path = " + path + ", tagName = " + tagName + ", viewName = " + firstMap.get("viewName"));
        Map<String, String> map = lookupStyle(firstMap, path, tagName);

        if (map != null) {
            File file = new File(styleDir, map.get("path"));

            if (file.exists()) {
                System.out.println("檔案存在 : " + file);
                bitmapDrawable = ((BitmapDrawable) loadDrawable(file));

                if (isTileMode) {
                    bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
                    bitmapDrawable.setDither(true);
                }
            } else {
                System.out.println("檔案不存在 : " + file);
            }
        }

        return bitmapDrawable;
    }

    /**
     * Same as loadImageDrawable but keyed by a raw id, so it works without a View instance, for
     * example with the 2001 and 2002 entries.
     */
    public static Drawable loadImageDrawableById(int id, String path, String tagName, boolean isTileMode) {
        path = path == null ? "path" : path;
        tagName = tagName == null ? "tagName" : tagName;
        Map<String, String> firstMap = getViewConfig(id);
        BitmapDrawable bitmapDrawable = null;

        if (firstMap == null) {
            System.out.println("firstMap = null");
            return null;
        }

        System.out.println("path = " + path + ", tagName = " + tagName + ", viewName = " + firstMap.get("viewName"));
        Map<String, String> map = lookupStyle(firstMap, path, tagName);

        if (map != null) {
            File file = new File(styleDir, map.get("path"));

            if (file.exists()) {
                System.out.println("檔案存在 : " + file);
                bitmapDrawable = ((BitmapDrawable) loadDrawable(file));

                if (isTileMode) {
                    bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
                    bitmapDrawable.setDither(true);
                }
            } else {
                System.out.println("檔案不存在 : " + file);
            }
        }

        return bitmapDrawable;
    }

    public static Drawable loadDefaultImageDrawableById(int id, boolean isTileMode) {
        return loadImageDrawableById(id, null, null, isTileMode);
    }


    /**
     * Builds the name from the current language code, so code en reads
     * titlebar/background/login_en.png. It does not use the loginTitle keys in viewConfigMap, and
     * returns null when the file is absent.
     */
    public static Bitmap loadLoginTitleBitmap() {
        String fileName = "login_" + MyApplication.currentLanguageCode + ".png";
        File file = new File(styleDir + File.separator + "titlebar/background", fileName);
        System.out.println("登入圖片 : " + fileName);

        return file.exists() ? decodeBitmap(file) : null;
    }


    public static int getTextColor(View view) {
        return getTextColorByTag(view, null, null);
    }

    /**
     * Takes the same path as getTextColor, so both always return the same color.
     */
    public static int getDefaultTextColor(View view) {
        return getTextColorByTag(view, null, null);
    }

    /**
     * Returns the entry's textcolor, or black when the id or entry is missing or the color is
     * empty. A color that parses to 0 also comes back as black.
     */
    public static int getTextColorByTag(View view, String path, String tagName) {
        path = path == null ? "path" : path;
        tagName = tagName == null ? "tagName" : tagName;
        Map<String, String> firstMap = getViewConfig(view.getId());

        if (firstMap == null) {
            System.out.println("firstMap = null");
            return Color.BLACK;
        }

        Map<String, String> map = lookupStyle(firstMap, path, tagName);
        int textColor = 0;

        if (map != null) {
            String color = map.get("textcolor");
            System.out.println("抓取文字顏色 viewname = " + firstMap.get("viewName") + " : 成功");

            if (!color.equals("")) {
                System.out.println("抓取文字顏色 viewname = " + firstMap.get("viewName") + " : 成功2 : " + color);
                textColor = parseColor(color);
            } else {
                System.out.println("抓取文字顏色 viewname = " + firstMap.get("viewName") + " : 成功3");
            }
        } else {
            System.out.println("抓取文字顏色 viewname : 失敗");
        }

        // 0 means no color was found; fall back to black
        return textColor != 0 ? textColor : Color.BLACK;
    }


    /**
     * Two-level lookup. firstMap.get(path) names the section in styleMap, then
     * firstMap.get(tagName) names the entry inside it. For mainBackground, path gives main and
     * tagName gives background.png. Either level missing, or a NullPointerException on the way,
     * yields null.
     */
    private static Map<String, String> lookupStyle(Map<String, String> firstMap, String path, String tagName) {
        Map<String, String> map = null;

        try {
            Map<String, Map<String, String>> secondMap = styleMap.get(firstMap.get(path));

            if (secondMap == null) {
                System.out.println("第一層解析null : path = " + path
                        + ", tagName = " + tagName
                        + ", firstMap.get(path) = " + firstMap.get(path));

            } else {
                map = secondMap.get(firstMap.get(tagName));

                if (map == null) {
                    System.out.println("第二層解析null : path = " + path
                            + ", tagName = " + tagName
                            + ", firstMap.get(tagName) = " + firstMap.get(tagName));
                }
            }

        } catch (NullPointerException e) {
            System.out.println("StyleSetting解析第三層, 即使我判斷了null卻還是發出此訊息 : " + e.getMessage());
        }

        return map;
    }


    /**
     * Same construction as applyCardBackground, returned instead of set, so callers can place it
     * themselves.
     */
    private static Drawable createCardDrawable(final int cardColor, final Resources resources) {
        LayerDrawable layerDrawable = (LayerDrawable) resources.getDrawable(R.drawable.style_shadow_like_card_white).mutate();
        GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.cardColor);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(cardColor);
        gradientDrawable.setDither(true);
        gradientDrawable.setCornerRadius(InfoActivity.dpToPx(2));
        return layerDrawable;
    }

    /**
     * Returns null when the file is missing or BitmapFactory cannot decode it. An error on close
     * still returns the decoded bitmap.
     */
    private static Bitmap decodeBitmap(File file) {
        Bitmap bitmap = null;

        try {
            System.out.println("檔案路徑 : " + file.getAbsolutePath());
            InputStream inputStream = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();

        } catch (FileNotFoundException exception) {
            System.out.println("讀取 " + file.getName() + " 特色化檔按錯誤, 必須結束app");
            return null;

        } catch (IOException exception) {
            exception.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Accepts only a leading # followed by 3, 4, 6 or 8 hex digits, in either case. #1A2b3C
     * passes; #12345 fails on length. The string must be non-empty, since charAt(0) runs first.
     */
    private static boolean isHexColor(String color) {
        if (color.charAt(0) != '#') {
            return false;
        }

        int length = color.length() - 1;

        if (length != 3 && length != 4 && length != 6 && length != 8) {
            return false;
        }

        String hex = color.substring(1).toLowerCase();

        for (int idx = 0; idx < length; idx++) {
            char digit = hex.charAt(idx);

            if ((digit < 'a' || digit > 'f') && (digit < '0' || digit > '9')) {
                return false;
            }
        }

        return true;
    }

    /**
     * Null-tolerant close; a failure is only printed, so finally blocks never throw from here.
     */
    private static void closeQuietly(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Saves color under the image file name, so in type_message, common_background.png with color
     * #ffcc00 stores that pair. applyTypeMessageBackground reads it back when the image file is
     * absent. Invalid or empty colors and other sections store nothing.
     */
    private static void saveTypeMessageColor(Activity activity, String path2, String color, String imageFileName) {
        if ("type_message".equals(path2) && color != null && !color.equals("") && isHexColor(color)) {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("setting", Context.MODE_PRIVATE);
            sharedPreferences.edit().putString(imageFileName, color).commit();
        }
    }

    /**
     * null for ids never registered in buildViewConfigs, which makes every apply and get method
     * stop early.
     */
    private static Map<String, String> getViewConfig(int id) {
        return viewConfigMap.get(id);
    }

    /**
     * Registers, for each themed view id, the section name and file or tag names that must match
     * name values and element texts in config.xml. Variant keys such as tagName_select let callers
     * choose another entry through the tagName argument.
     */
    private static void buildViewConfigs() {

        Map<String, String> firstMap = new HashMap<String, String>();

        //** start main *//
        firstMap.put("path", "main");
        firstMap.put("tagName", "background.png");
        firstMap.put("viewName", "mainBackground");
        // The path and tagName keys give styleMap main, background.png, distinct from the direct
        // main_background.png read in applyLoadingOrMainBackground.
        viewConfigMap.put(R.id.mainBackground, firstMap);

        //** start titlebar *//
        firstMap = new HashMap<String, String>();
        firstMap.put("path", "titlebar");
        firstMap.put("tagName", "background.png");
        firstMap.put("viewName", "toolbar");
        viewConfigMap.put(R.id.toolbar, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "titlebar");
        // This entry has only prefixed tag keys, so lookups with the default tagName find nothing.
        // Callers must pass one of these keys.
        firstMap.put("tagName_login_zh_TW", "login_tw.png");
        firstMap.put("tagName_login_zh_CN", "login_cn.png");
        firstMap.put("tagName_login_en", "login_en.png");
        firstMap.put("viewName", "loginTitle");
        viewConfigMap.put(R.id.loginTitle, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "titlebar");
        firstMap.put("tagName_signup_tw", "signup_tw.png");
        firstMap.put("tagName_signup_cn", "signup_cn.png");
        firstMap.put("tagName_signup_en", "signup_en.png");
        firstMap.put("viewName", "signupTitle");
        viewConfigMap.put(R.id.signupTitle, firstMap);


        //** start bottom *//

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "bottom");
        firstMap.put("tagName", "background.png");
        firstMap.put("viewName", "bottomImage1");
        viewConfigMap.put(R.id.bottomImage1, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "bottom");
        firstMap.put("tagName", "qr.png");
        // tagName_select is reached by passing it as the tagName argument. The default key gives
        // the unselected qr.png.
        firstMap.put("tagName_select", "qr_select.png");
        firstMap.put("viewName", "qrCodeAwe");
        viewConfigMap.put(R.id.qrCodeAwe, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "bottom");
        firstMap.put("tagName", "home.png");
        firstMap.put("tagName_select", "home_select.png");
        firstMap.put("viewName", "newsAwe");
        viewConfigMap.put(R.id.newsAwe, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "bottom");
        firstMap.put("tagName", "classes.png");
        firstMap.put("tagName_select", "classes_select.png");
        firstMap.put("tagName_instroduction", "instroduction.png");
        firstMap.put("tagName_instroduction_select", "instroduction_select.png");
        firstMap.put("viewName", "classesAwe");
        viewConfigMap.put(R.id.classesAwe, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "bottom");
        firstMap.put("tagName", "live.png");
        firstMap.put("tagName_select", "live_select.png");
        firstMap.put("viewName", "broadcastAwe");
        viewConfigMap.put(R.id.broadcastAwe, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "bottom");
        firstMap.put("tagName", "photo.png");
        firstMap.put("tagName_select", "photo_select.png");
        firstMap.put("viewName", "photoAwe");
        viewConfigMap.put(R.id.photoAwe, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "bottom");
        firstMap.put("tagName", "qa.png");
        firstMap.put("tagName_select", "qa_select.png");
        firstMap.put("viewName", "aboutAwe");
        viewConfigMap.put(R.id.aboutAwe, firstMap);


        //** start web *//

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "web");
        firstMap.put("tagName", "title.png");
        firstMap.put("viewName", "nonrealWebTitle");
        viewConfigMap.put(R.id.nonrealWebTitle, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "web");
        firstMap.put("tagName", "exit.png");
        firstMap.put("viewName", "nonrealWebCross");
        viewConfigMap.put(R.id.nonrealWebCross, firstMap);


        //** start message *//

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "message");
        firstMap.put("tagName", "title.png");
        firstMap.put("viewName", "titleLayout");
        viewConfigMap.put(R.id.titleLayout, firstMap);
        // Dialog title and bottom views share the same map instance as the message layouts, so
        // they resolve to the same entries.
        viewConfigMap.put(R.id.dialogTitleLayout, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "message");
        firstMap.put("tagName", "bottom.png");
        firstMap.put("viewName", "bottomLayout");
        viewConfigMap.put(R.id.bottomLayout, firstMap);
        viewConfigMap.put(R.id.dialogBottomLayout, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "message");
        firstMap.put("tagName", "med.png");
        firstMap.put("viewName", "vidroInfo");
        viewConfigMap.put(R.id.vidroInfo, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "message");
        firstMap.put("tagName", "ok.png");
        firstMap.put("viewName", "positiveButton");
        viewConfigMap.put(R.id.positiveButton, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "message");
        firstMap.put("tagName", "cancel.png");
        firstMap.put("viewName", "negativeButton");
        viewConfigMap.put(R.id.negativeButton, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "type_message");
        firstMap.put("tagName_common_title", "common_title.png");
        firstMap.put("tagName_warning_title", "warning_title.png");
        firstMap.put("tagName_error_title", "error_title.png");
        firstMap.put("viewName", "typeMessageTitle");
        viewConfigMap.put(R.id.typeMessageTitle, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "type_message");
        firstMap.put("tagName_common_background", "common_background.png");
        firstMap.put("tagName_warning_background", "warning_background.png");
        firstMap.put("tagName_error_background", "error_background.png");
        firstMap.put("viewName", "typeMessageBackground");
        viewConfigMap.put(R.id.typeMessageBackground, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "type_message");
        firstMap.put("tagName_common_button_ok", "common_button_ok.png");
        firstMap.put("tagName_warning_button_ok", "warning_button_ok.png");
        firstMap.put("tagName_error_button_ok", "error_button_ok.png");
        firstMap.put("viewName", "typeMessageOK");
        viewConfigMap.put(R.id.typeMessageOK, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "type_message");
        firstMap.put("tagName_common_button_cancel", "common_button_cancel.png");
        firstMap.put("tagName_warning_button_cancel", "warning_button_cancel.png");
        firstMap.put("tagName_error_button_cancel", "error_button_cancel.png");
        firstMap.put("viewName", "typeMessageCancel");
        viewConfigMap.put(R.id.typeMessageCancel, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "type_message");
        // Values here are element names, not files. They match text-color entries the type_message
        // branch of loadStyleConfig stores under each tag name.
        firstMap.put("tagName_common_content", "commonContentText");
        firstMap.put("tagName_warning_content", "warningContentText");
        firstMap.put("tagName_error_content", "errorContentText");
        firstMap.put("viewName", "typeMessageContent");
        viewConfigMap.put(R.id.typeMessageContent, firstMap);
        // Three text views share these keys, so a content text color applies to all of them.
        viewConfigMap.put(R.id.typeMessageContentText2, firstMap);
        viewConfigMap.put(R.id.typeMessageLoadBarText, firstMap);

        //** start video *//

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "video");
        firstMap.put("tagName", "play.png");
        firstMap.put("viewName", "showState");
        viewConfigMap.put(R.id.showState, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "video");
        firstMap.put("tagName", "play.png");
        firstMap.put("tagName_pause", "pause.png");
        firstMap.put("viewName", "pause");
        viewConfigMap.put(R.id.pause, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "video");
        firstMap.put("tagName", "stretch.png");
        firstMap.put("tagName_fullscreen", "shrink.png");
        firstMap.put("viewName", "fullscreen");
        viewConfigMap.put(R.id.fullscreen, firstMap);

        //** start contentFragment *//

        firstMap = new HashMap<String, String>();
        // Each screen has its own pair of section and name keys, with no plain path key. For
        // example, home_path and home_Name resolve styleMap home, background.png.
        firstMap.put("home_path", "home");
        firstMap.put("home_Name", "background.png");
        firstMap.put("classes_path", "classes");
        firstMap.put("classes_Name", "background.png");
        firstMap.put("course_path", "classes_course");
        firstMap.put("course_Name", "background.png");
        firstMap.put("broadcast_path", "live");
        firstMap.put("broadcast_Name", "background.png");
        firstMap.put("photo_path", "photo");
        firstMap.put("photo_Name", "background.png");
        firstMap.put("photo_content_path", "photo_content");
        firstMap.put("photo_content_Name", "background.png");
        firstMap.put("more_path", "more");
        firstMap.put("more_Name", "background.png");
        firstMap.put("classes_content_path", "classes_content");
        firstMap.put("classes_content_Name", "background.png");
        firstMap.put("course_content_path", "classes_course");
        firstMap.put("course_content_Name", "background.png");
        firstMap.put("file_list_path", "file_list");
        firstMap.put("file_list_Name", "background.png");
        firstMap.put("qa_Name", "background.png");
        firstMap.put("about_Name", "background.png");
        firstMap.put("viewName", "contentFragment");
        viewConfigMap.put(R.id.contentFragment, firstMap);


        //** start home *//

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "home");
        firstMap.put("tagName", "default_play.png");
        firstMap.put("viewName", "playImage");
        viewConfigMap.put(R.id.playImage, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "home");
        firstMap.put("tagName_img", "default_img.png");
        firstMap.put("tagName_video", "default_video.png");
        firstMap.put("viewName", "homeImage");
        viewConfigMap.put(R.id.homeImage, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "home");
        firstMap.put("tagName", "tab.png");
        firstMap.put("viewName", "newsMailTabs");
        viewConfigMap.put(R.id.newsMailTabs, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "home");
        firstMap.put("tagName", "news_item.png");
        firstMap.put("viewName", "newItemLayout");
        viewConfigMap.put(R.id.newItemLayout, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "home");
        firstMap.put("tagName", "mail_child.png");
        firstMap.put("viewName", "mailItemChild");
        viewConfigMap.put(R.id.mailItemChild, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "home");
        firstMap.put("tagName", "mail_group.png");
        firstMap.put("viewName", "mailItemGroup");
        viewConfigMap.put(R.id.mailItemGroup, firstMap);


        // Same id as the earlier homeImage entry. This put replaces it, so lookups see this map,
        // which adds tagName file.png.
        firstMap = new HashMap<String, String>();
        firstMap.put("path", "home");
        firstMap.put("tagName", "file.png");
        firstMap.put("tagName_img", "default_img.png");
        firstMap.put("tagName_video", "default_video.png");
        firstMap.put("viewName", "homeImage");
        viewConfigMap.put(R.id.homeImage, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "home");
        firstMap.put("tagName", "mail_title.png");
        firstMap.put("viewName", "mailLabel");
        viewConfigMap.put(R.id.mailLabel, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "home");
        firstMap.put("tagName_post", "post.png");
        firstMap.put("tagName_tcat", "tcat.png");
        firstMap.put("tagName_ecan", "ecan.png");
        // tagName_hct and tagName_post both resolve to post.png.
        firstMap.put("tagName_hct", "post.png");
        firstMap.put("tagName_tjoin", "tjoin.png");
        firstMap.put("viewName", "mailType");
        viewConfigMap.put(R.id.mailType, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "home");
        firstMap.put("tagName_top_tw", "top_tw.png");
        firstMap.put("tagName_important_tw", "important_tw.png");
        firstMap.put("tagName_system_tw", "system_tw.png");
        firstMap.put("tagName_class_tw", "class_tw.png");
        firstMap.put("tagName_common_tw", "common_tw.png");

        firstMap.put("tagName_top_en", "top_en.png");
        firstMap.put("tagName_important_en", "important_en.png");
        firstMap.put("tagName_system_en", "system_en.png");
        firstMap.put("tagName_class_en", "class_en.png");
        firstMap.put("tagName_common_en", "common_en.png");

        firstMap.put("tagName_top_cn", "top_cn.png");
        firstMap.put("tagName_important_cn", "important_cn.png");
        firstMap.put("tagName_system_cn", "system_cn.png");
        firstMap.put("tagName_class_cn", "class_cn.png");
        firstMap.put("tagName_common_cn", "common_cn.png");

        firstMap.put("viewName", "newsType");
        viewConfigMap.put(R.id.newsType, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "home");
        firstMap.put("tagName", "new.png");
        firstMap.put("viewName", "newsNew");
        viewConfigMap.put(R.id.newsNew, firstMap);


        //** start photo *//

        firstMap = new HashMap<String, String>();
        // Both the section and file keys are prefixed, so callers pick item or content by passing
        // both path_item and tagName_item, or path_content and tagName_content.
        firstMap.put("path_item", "photo");
        firstMap.put("path_content", "photo_content");
        firstMap.put("tagName_item", "photo_list.png");
        firstMap.put("tagName_content", "photo_content_list.png");
        firstMap.put("viewName", "photoItemBackground");
        viewConfigMap.put(R.id.photoItemBackground, firstMap);


        //** start home_content *//

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "home_content");
        firstMap.put("tagName", "exit.png");
        // No viewName is stored here, so log lines print null for this view.
        viewConfigMap.put(R.id.back, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "home_content");
        firstMap.put("tagName", "download_title.png");
        firstMap.put("viewName", "fileIcon");
        viewConfigMap.put(R.id.fileIcon, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "home_content");
        firstMap.put("tagName", "download.png");
        firstMap.put("viewName", "fileDownload");
        viewConfigMap.put(R.id.fileDownload, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "home_content");
        firstMap.put("tagName", "detail.png");
        firstMap.put("viewName", "newsContentDetail");
        viewConfigMap.put(R.id.newsContentDetail, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "home_content");
        firstMap.put("tagName", "divider.png");
        firstMap.put("viewName", "news_content_divider");
        viewConfigMap.put(R.id.news_content_divider, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "home_content");
        firstMap.put("tagName", "arrow_left.png");
        firstMap.put("viewName", "newsLeftArrow");
        viewConfigMap.put(R.id.newsLeftArrow, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "home_content");
        firstMap.put("tagName", "arrow_right.png");
        firstMap.put("viewName", "newsRightArrow");
        viewConfigMap.put(R.id.newsRightArrow, firstMap);


        //** start classes *//

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "classes");
        firstMap.put("tagName", "item.png");
        firstMap.put("viewName", "classesItem");
        viewConfigMap.put(R.id.classesItem, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "classes");
        firstMap.put("tagName", "divider.png");
        firstMap.put("viewName", "dividerLayout");
        viewConfigMap.put(R.id.dividerLayout, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "classes");
        firstMap.put("tagName", "frame.png");
        firstMap.put("viewName", "serchClassLayout");
        viewConfigMap.put(R.id.serchClassLayout, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "classes");
        firstMap.put("tagName", "serch.png");
        firstMap.put("viewName", "serchClassImg");
        viewConfigMap.put(R.id.serchClassImg, firstMap);


        // serchText is a tag name for a text-color entry rather than an image file.
        firstMap = new HashMap<String, String>();
        firstMap.put("path", "classes");
        firstMap.put("tagName", "serchText");
        firstMap.put("viewName", "serchClassText");
        viewConfigMap.put(R.id.serchClassText, firstMap);

        //** start classes_content *//


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "classes_content");
        firstMap.put("tagName", "tab.png");
        firstMap.put("viewName", "classesContentTabs");
        viewConfigMap.put(R.id.classesContentTabs, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "classes_content");
        firstMap.put("tagName", "course_item.png");
        firstMap.put("viewName", "courseItemBackground");
        viewConfigMap.put(R.id.courseItemBackground, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "classes_content");
        firstMap.put("tagName", "courses_item.png");
        firstMap.put("viewName", "coursesItemBackground");
        viewConfigMap.put(R.id.coursesItemBackground, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "classes_content");
        firstMap.put("tagName", "divider.png");
        firstMap.put("viewName", "coursesDivider");
        viewConfigMap.put(R.id.coursesDivider, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "classes_content");
        firstMap.put("tagName", "teacher_item.png");
        firstMap.put("viewName", "teacherItemBackground");
        viewConfigMap.put(R.id.teacherItemBackground, firstMap);


        //** teacher item children *//

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "classes_content");
        firstMap.put("tagName", "teacherTitleText");
        firstMap.put("viewName", "teacherName");
        viewConfigMap.put(R.id.teacherName, firstMap);


        //** start classes_course *//

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "classes_course");
        firstMap.put("tagName", "item.png");
        firstMap.put("viewName", "courseContentItemBackground");
        viewConfigMap.put(R.id.courseContentItemBackground, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "classes_course");
        firstMap.put("tagName", "watch.png");
        firstMap.put("tagName_playing", "watch_playing.png");
        firstMap.put("viewName", "courseContentStart");
        viewConfigMap.put(R.id.courseContentStart, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "classes_course");
        firstMap.put("tagName", "attach.png");
        firstMap.put("viewName", "attachAText");
        viewConfigMap.put(R.id.attachAText, firstMap);
        viewConfigMap.put(R.id.attachBText, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "classes_course");
        firstMap.put("tagName", "point.png");
        firstMap.put("viewName", "pointImg");
        viewConfigMap.put(R.id.pointImg, firstMap);
        viewConfigMap.put(R.id.portraitPointImg, firstMap);


        //** start play_video *//

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "play_video");
        firstMap.put("tagName", "tab.png");
        firstMap.put("viewName", "portraitTabs");
        viewConfigMap.put(R.id.portraitTabs, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "play_video");
        firstMap.put("tagName", "download.png");
        firstMap.put("viewName", "downloadButton");
        viewConfigMap.put(R.id.downloadButton, firstMap);


        // for tablet
        firstMap = new HashMap<String, String>();
        firstMap.put("path", "play_video");
        firstMap.put("tagName_unit", "unit.png");
        firstMap.put("tagName_course", "course.png");
        firstMap.put("viewName", "forTabletVideo");
        viewConfigMap.put(R.id.forTabletVideo, firstMap);

        // Identical to the forTabletVideo map just registered; this put replaces it.
        firstMap = new HashMap<String, String>();
        firstMap.put("path", "play_video");
        firstMap.put("tagName_unit", "unit.png");
        firstMap.put("tagName_course", "course.png");
        firstMap.put("viewName", "forTabletVideo");
        viewConfigMap.put(R.id.forTabletVideo, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "play_video");
        firstMap.put("tagName", "exit.png");
        firstMap.put("viewName", "exitVideoImg");
        viewConfigMap.put(R.id.exitVideoImg, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "play_video");
        firstMap.put("tagName", "attach_a.png");
        firstMap.put("viewName", "attachA");
        // Raw integer keys, so only views whose id is exactly 2001 or 2002, or calls to
        // loadImageDrawableById with these numbers, reach these two entries.
        viewConfigMap.put(2001, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "play_video");
        firstMap.put("tagName", "attach_b.png");
        firstMap.put("viewName", "attachB");
        viewConfigMap.put(2002, firstMap);


        //** start qa *//

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "qa");
        firstMap.put("tagName", "group.png");
        firstMap.put("viewName", "qaItemGroupBackground");
        viewConfigMap.put(R.id.qaItemGroupBackground, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "qa");
        firstMap.put("tagName", "child.png");
        firstMap.put("viewName", "qaItemChildBackground");
        viewConfigMap.put(R.id.qaItemChildBackground, firstMap);


        //** start qrcode *//

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "qrcode");
        firstMap.put("tagName", "cancel.png");
        firstMap.put("viewName", "cancelButton");
        viewConfigMap.put(R.id.cancelButton, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "qrcode");
        firstMap.put("tagName", "return.png");
        firstMap.put("viewName", "qrCodeReturn");
        viewConfigMap.put(R.id.qrCodeReturn, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "qrcode");
        firstMap.put("tagName", "camera.png");
        firstMap.put("viewName", "qrCodeCamera");
        viewConfigMap.put(R.id.qrCodeCamera, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "qrcode");
        firstMap.put("tagName", "background.png");
        firstMap.put("viewName", "qrCodeResultTitleLayout");
        viewConfigMap.put(R.id.qrCodeResultTitleLayout, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "qrcode");
        firstMap.put("tagName", "export.png");
        firstMap.put("viewName", "qrCodeResultExportFrame");
        viewConfigMap.put(R.id.qrCodeResultExportFrame, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "qrcode");
        firstMap.put("tagName", "total_background.png");
        firstMap.put("viewName", "qrCodeResultLayout");
        viewConfigMap.put(R.id.qrCodeResultLayout, firstMap);


        //** start login *//

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "login");
        firstMap.put("tagName", "background.png");
        firstMap.put("viewName", "nonrealBack");
        viewConfigMap.put(R.id.nonrealBack, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "login");
        firstMap.put("tagName", "frame.png");
        firstMap.put("viewName", "accountFrameLayout");
        viewConfigMap.put(R.id.accountFrameLayout, firstMap);

        // The password frame shares the account frame's map and is styled from the same frame.png
        // entry.
        viewConfigMap.put(R.id.passwordFrameLayout, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "login");
        firstMap.put("tagName_login", "login.png");
        firstMap.put("tagName_only_fb_login", "only_fb_login.png");
        firstMap.put("tagName_only_google_login", "only_google_login.png");
        firstMap.put("viewName", "loginBtnType");
        viewConfigMap.put(R.id.loginBtnType, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "login");
        firstMap.put("tagName", "account.png");
        firstMap.put("viewName", "loginEnterAccount");
        viewConfigMap.put(R.id.loginEnterAccount, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "login");
        firstMap.put("tagName", "password.png");
        firstMap.put("viewName", "loginEnterPassword");
        viewConfigMap.put(R.id.loginEnterPassword, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "login");
        firstMap.put("tagName", "background.png");
        firstMap.put("viewName", "loginSelect");
        // With a color and no image, applyStyle draws a rounded rectangle for this id instead of a
        // plain background.
        viewConfigMap.put(R.id.loginSelect, firstMap);


        //** start user_info *//

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "user_info");
        firstMap.put("tagName", "top.png");
        firstMap.put("viewName", "loginTop");
        viewConfigMap.put(R.id.loginTop, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "user_info");
        firstMap.put("tagName", "password.png");
        firstMap.put("viewName", "passwordType");
        viewConfigMap.put(R.id.passwordType, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "user_info");
        firstMap.put("tagName", "logout.png");
        firstMap.put("viewName", "logoutType");
        viewConfigMap.put(R.id.logoutType, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "user_info");
        firstMap.put("tagName_point", "point.png");
        firstMap.put("tagName_identify", "identify.png");
        firstMap.put("viewName", "identifyType");
        viewConfigMap.put(R.id.identifyType, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "user_info");
        firstMap.put("tagName", "item.png");
        firstMap.put("viewName", "loginInfoItemBackground");
        viewConfigMap.put(R.id.loginInfoItemBackground, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "user_info");
        firstMap.put("tagName", "background.png");
        firstMap.put("viewName", "loginBottomLayout");
        viewConfigMap.put(R.id.loginBottomLayout, firstMap);


        //** start change_password *//

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "change_password");
        firstMap.put("tagName", "confirm_change.png");
        firstMap.put("viewName", "confirmChange");
        viewConfigMap.put(R.id.confirmChange, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "change_password");
        firstMap.put("tagName", "frame.png");
        firstMap.put("viewName", "changePWD1FrameLayout");
        viewConfigMap.put(R.id.changePWD1FrameLayout, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "change_password");
        firstMap.put("tagName", "frame.png");
        firstMap.put("viewName", "changePWD1FrameLayout");
        // Each password frame has its own map, but all three store the same section, file and
        // viewName values.
        viewConfigMap.put(R.id.changePWD2FrameLayout, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "change_password");
        firstMap.put("tagName", "frame.png");
        firstMap.put("viewName", "changePWD1FrameLayout");
        viewConfigMap.put(R.id.changePWD3FrameLayout, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "change_password");
        firstMap.put("tagName", "changeText");
        firstMap.put("viewName", "oldPasswordText");
        viewConfigMap.put(R.id.oldPasswordText, firstMap);

        // The old, new and confirm password texts share one map, so one changeText color styles
        // all three.
        viewConfigMap.put(R.id.newPasswordText, firstMap);

        viewConfigMap.put(R.id.confirmPasswordText, firstMap);


        //** start more *//

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "more");
        firstMap.put("tagName", "item_background.png");
        firstMap.put("viewName", "moreItem");
        viewConfigMap.put(R.id.moreItem, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "more");
        firstMap.put("tagName", "confirm_lang.png");
        firstMap.put("viewName", "langConfirmChange");
        viewConfigMap.put(R.id.langConfirmChange, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "more");
        firstMap.put("tagName_gallery", "gallery.png");
        firstMap.put("tagName_privacy_policy", "privacy_policy.png");
        firstMap.put("tagName_copyright", "copyright.png");
        firstMap.put("tagName_term_of_service", "term_of_service.png");
        firstMap.put("tagName_personal_data_protection", "personal_data_protection.png");
        firstMap.put("tagName_qa", "qa.png");
        firstMap.put("tagName_contact_us", "contact_us.png");
        firstMap.put("tagName_about_us", "about_us.png");
        firstMap.put("tagName_lang", "select_lang.png");
        firstMap.put("tagName_fileManager", "file_manager.png");
        firstMap.put("viewName", "item_more_icon");
        viewConfigMap.put(R.id.item_more_icon, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "more_contact");
        firstMap.put("tagName", "hotline.png");
        firstMap.put("viewName", "compTelIcon");
        viewConfigMap.put(R.id.compTelIcon, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "more_contact");
        firstMap.put("tagName", "mail.png");
        firstMap.put("viewName", "compMailIcon");
        viewConfigMap.put(R.id.compMailIcon, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "more_contact");
        firstMap.put("tagName", "fax.png");
        firstMap.put("viewName", "compFaxIcon");
        viewConfigMap.put(R.id.compFaxIcon, firstMap);


        //** start signup *//

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "signup");
        firstMap.put("tagName", "only_fb_signup.png");
        firstMap.put("viewName", "fbSignUp");
        viewConfigMap.put(R.id.fbSignUp, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "signup");
        firstMap.put("tagName", "only_google_signup.png");
        firstMap.put("viewName", "googleSignUp");
        viewConfigMap.put(R.id.googleSignUp, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "signup");
        firstMap.put("tagName", "only_normal_signup.png");
        firstMap.put("viewName", "normalSignUp");
        viewConfigMap.put(R.id.normalSignUp, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "signup");
        firstMap.put("tagName", "background.png");
        firstMap.put("viewName", "signupSelect");
        viewConfigMap.put(R.id.signupSelect, firstMap);


        //** start file_list *//

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "file_list");
        // filetype matches the single key loadStyleConfig gives filetype entries, and
        // getCustomBitmap picks a file from that entry's attributes.
        firstMap.put("tagName", "filetype");
        firstMap.put("viewName", "fileList");
        viewConfigMap.put(R.id.fileList, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "file_list");
        firstMap.put("tagName", "file_item.png");
        firstMap.put("viewName", "fileChildCardLayout");
        viewConfigMap.put(R.id.fileChildCardLayout, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "file_list");
        firstMap.put("tagName", "frame.png");
        firstMap.put("viewName", "serchFileLayout");
        viewConfigMap.put(R.id.serchFileLayout, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "file_list");
        firstMap.put("tagName", "serch.png");
        firstMap.put("viewName", "serchFileImg");
        viewConfigMap.put(R.id.serchFileImg, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "file_list");
        firstMap.put("tagName", "serch_title.png");
        firstMap.put("viewName", "fileTitleCardLayout");
        viewConfigMap.put(R.id.fileTitleCardLayout, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "file_list");
        firstMap.put("tagName", "serchText");
        firstMap.put("viewName", "serchFileText");
        viewConfigMap.put(R.id.serchFileText, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "file_list");
        firstMap.put("tagName", "typeText");
        firstMap.put("viewName", "fileListTypeSort");
        viewConfigMap.put(R.id.fileListTypeSort, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "file_list");
        firstMap.put("tagName", "nameText");
        firstMap.put("viewName", "fileListNameSort");
        viewConfigMap.put(R.id.fileListNameSort, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "file_list");
        firstMap.put("tagName", "filenameText");
        firstMap.put("viewName", "fileListName");
        viewConfigMap.put(R.id.fileListName, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "file_list");
        firstMap.put("tagName", "divider.png");
        firstMap.put("viewName", "fileListDivider");
        viewConfigMap.put(R.id.fileListDivider, firstMap);

        //** qrCommand *//

        firstMap = new HashMap<String, String>();
        // The bottom bar's text views use text tag names. Their entries come from the catch-all
        // branch of loadStyleConfig and hold only text and hint colors.
        firstMap.put("path", "bottom");
        firstMap.put("tagName", "qrcodeText");
        firstMap.put("viewName", "qrCommand");
        viewConfigMap.put(R.id.qrCommand, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "bottom");
        firstMap.put("tagName", "homeText");
        firstMap.put("viewName", "newsCommand");
        viewConfigMap.put(R.id.newsCommand, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "bottom");
        firstMap.put("tagName", "playText");
        firstMap.put("viewName", "classesDisplayText");
        viewConfigMap.put(R.id.classesDisplayText, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "bottom");
        firstMap.put("tagName", "broadcastText");
        firstMap.put("viewName", "broadcastCommand");
        viewConfigMap.put(R.id.broadcastCommand, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "bottom");
        firstMap.put("tagName", "photoText");
        firstMap.put("viewName", "photoCommand");
        viewConfigMap.put(R.id.photoCommand, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "bottom");
        firstMap.put("tagName", "moreText");
        firstMap.put("viewName", "aboutCommand");
        viewConfigMap.put(R.id.aboutCommand, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "message");
        firstMap.put("tagName", "titleText");
        firstMap.put("viewName", "fileTitle");
        viewConfigMap.put(R.id.fileTitle, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "message");
        firstMap.put("tagName", "cancelText");
        firstMap.put("viewName", "fileCancel");
        viewConfigMap.put(R.id.fileCancel, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "home");
        firstMap.put("tagName", "mailTimeText");
        firstMap.put("viewName", "mailTime");
        viewConfigMap.put(R.id.mailTime, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "login");
        firstMap.put("tagName", "signupText");
        firstMap.put("viewName", "clickToRegist");
        viewConfigMap.put(R.id.clickToRegist, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "login");
        firstMap.put("tagName", "accountHintText");
        // accountHintText supplies the color read by getHintColorByTag as well as text color for
        // the account field.
        firstMap.put("viewName", "account");
        viewConfigMap.put(R.id.account, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "login");
        firstMap.put("tagName", "passwordHintText");
        firstMap.put("viewName", "password");
        viewConfigMap.put(R.id.password, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "more_contact");
        firstMap.put("tagName", "hotlineText");
        firstMap.put("viewName", "compNum");
        viewConfigMap.put(R.id.compNum, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "more_contact");
        firstMap.put("tagName", "serviceText");
        firstMap.put("viewName", "compMail");
        viewConfigMap.put(R.id.compMail, firstMap);

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "more_contact");
        firstMap.put("tagName", "faxText");
        firstMap.put("viewName", "compFax");
        viewConfigMap.put(R.id.compFax, firstMap);


        firstMap = new HashMap<String, String>();
        firstMap.put("path", "qrcode");
        firstMap.put("tagName", "resultContentText");
        firstMap.put("viewName", "qrCodeResultContent");
        viewConfigMap.put(R.id.qrCodeResultContent, firstMap);


        //** web //

        firstMap = new HashMap<String, String>();
        firstMap.put("path", "web");
        firstMap.put("tagName", "webTitleText");
        firstMap.put("viewName", "webTitleText");
        // Last registration; the web title text resolves to the webTitleText text-color entry in
        // section web.
        viewConfigMap.put(R.id.webTitleText, firstMap);

    }


}
