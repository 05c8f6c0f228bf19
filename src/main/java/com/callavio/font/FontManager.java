package com.callavio.font;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Typefaces from the app's asset fonts, looked up by family name and style. The families come
 * from an xml resource:
 * <pre>
 * &lt;familyset&gt;
 *   &lt;family&gt;
 *     &lt;nameset&gt;&lt;name&gt;regular&lt;/name&gt;...&lt;/nameset&gt;
 *     &lt;fileset&gt;&lt;file&gt;fonts/Regular.ttf&lt;/file&gt;&lt;file&gt;fonts/Bold.ttf&lt;/file&gt;&lt;/fileset&gt;
 *   &lt;/family&gt;
 * &lt;/familyset&gt;
 * </pre>
 * The position of a file is the Typeface style it serves (NORMAL, BOLD, ITALIC, BOLD_ITALIC).
 */
public class FontManager {
    private static final String TAG = "FontManager";

    private static final FontManager sInstance = new FontManager();

    /** lower-case family name -> asset path per style, null where the style has no file */
    private final Map<String, String[]> mFamilies = new HashMap<String, String[]>();
    /** asset path + "#" + style -> typeface, so each font is created once */
    private final Map<String, Typeface> mTypefaces = new HashMap<String, Typeface>();
    private AssetManager mAssets;

    private FontManager() {}

    public static FontManager getInstance() {
        return sInstance;
    }

    /**
     * Reads the families of the xml resource, replacing any read before.
     */
    public synchronized void initialize(Context ctx, int xmlResId) throws XmlPullParserException, IOException {
        mFamilies.clear();
        mTypefaces.clear();
        mAssets = ctx.getAssets();
        XmlResourceParser parser = ctx.getResources().getXml(xmlResId);
        try {
            List<String> names = new ArrayList<String>();
            List<String> files = new ArrayList<String>();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if ("family".equals(parser.getName())) {
                        names.clear();
                        files.clear();
                    } else if ("name".equals(parser.getName())) {
                        names.add(parser.nextText().trim().toLowerCase(Locale.US));
                    } else if ("file".equals(parser.getName())) {
                        files.add(parser.nextText().trim());
                    }
                } else if (event == XmlPullParser.END_TAG && "family".equals(parser.getName()) && !files.isEmpty()) {
                    String[] styles = new String[4];
                    for (int i = 0; i < styles.length && i < files.size(); i++) {
                        styles[i] = files.get(i).length() > 0 ? files.get(i) : null;
                    }
                    for (String name : names) {
                        mFamilies.put(name, styles);
                    }
                }
            }
        } finally {
            parser.close();
        }
    }

    /**
     * Returns the typeface of family (ignoring case) in style (a Typeface style, -1 = NORMAL), or
     * null for a null or unknown family or a font that cannot be loaded. A style without a file
     * of its own is made from the family's first file.
     */
    public synchronized Typeface get(String family, int style) {
        if (family == null || mAssets == null) {
            return null;
        }
        String[] files = mFamilies.get(family.trim().toLowerCase(Locale.US));
        if (files == null || files[0] == null) {
            return null;
        }
        int s = (style >= Typeface.NORMAL && style <= Typeface.BOLD_ITALIC) ? style : Typeface.NORMAL;
        String path = files[s] != null ? files[s] : files[0];
        int synthetic = files[s] != null ? Typeface.NORMAL : s;
        String key = path + "#" + synthetic;
        Typeface tf = mTypefaces.get(key);
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(mAssets, path);
                if (synthetic != Typeface.NORMAL) {
                    tf = Typeface.create(tf, synthetic);
                }
                mTypefaces.put(key, tf);
            } catch (RuntimeException e) {
                Log.e(TAG, "Cannot load font " + path + ": " + e.getMessage());
                return null;
            }
        }
        return tf;
    }
}
