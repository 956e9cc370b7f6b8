/*
 * Text view that always draws with the icon font bundled in the app assets, creating the Typeface
 * once and reusing it from a static LRU cache shared by all instances.
 */
package com.obtatec.lol.awesome;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.LruCache;

import androidx.appcompat.widget.AppCompatTextView;

public class TextAwesome extends AppCompatTextView {

    /**
     * Holds up to 12 entries, though this class only ever stores the one fixed key.
     */
    private static LruCache<String, Typeface> typefaceCache = new LruCache<String, Typeface>(12);

    public TextAwesome(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyTypeface();
    }

    public void applyTypeface() {
        String fontName = "FONTAWESOME";
        Typeface cachedTypeface = typefaceCache.get(fontName);
        if (null == cachedTypeface) {
            cachedTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/fontawesome-webfont.ttf");
            typefaceCache.put(fontName, cachedTypeface);
        }
        setTypeface(cachedTypeface);
    }

}
