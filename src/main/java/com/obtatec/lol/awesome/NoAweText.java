/*
 * Text view that takes its typeface from a font file given through setTFFile, loading it once into
 * a static cache shared by every instance.
 */
package com.obtatec.lol.awesome;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.io.File;

public class NoAweText extends AppCompatTextView {

    private static File fontFile;
    private static Typeface cachedTypeface;

    public NoAweText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyTypeface();
    }

    public static void setTFFile(File file) {
        fontFile = file;
    }

    public void applyTypeface() {
        // The typeface is created only on the first call where the file is set and exists; once
        // cached, a later setTFFile no longer changes it.
        if (null == cachedTypeface && null != fontFile && fontFile.exists()) {
            cachedTypeface = Typeface.createFromFile(fontFile);
        }
        if (null != cachedTypeface) {
            setTypeface(cachedTypeface);
        }
    }

}
