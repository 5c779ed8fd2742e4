package com.solbera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

import com.solbera.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * EditText with the app's asset font (klipfont attribute, as in KlipTextView) and input filters
 * for names, usernames, passwords and a maximum length. Each filter is added to the filters
 * already installed.
 */
public class KlipEditText extends EditText {

    /**
     * Shared by all instances, so each font asset is loaded once.
     */
    private static final Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

    public KlipEditText(Context context) {
        super(context);
    }

    public KlipEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public KlipEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.KlipTextView);
        String id = a.getString(R.styleable.KlipTextView_klipfont);
        if (id != null && id.trim().length() > 0) {
            setCustomFont(id);
        }
        a.recycle();
    }

    public void setCustomFont(String fontFace) {
        if (!isInEditMode()) {
            Typeface tf;
            synchronized (typefaceCache) {
                tf = typefaceCache.get(fontFace);
                if (tf == null) {
                    tf = Typeface.createFromAsset(getContext().getAssets(), fontFace);
                    typefaceCache.put(fontFace, tf);
                }
            }
            setTypeface(tf);
            requestLayout();
        }
    }

    /**
     * Names keep letters, spaces, apostrophes and hyphens.
     */
    public void filterIllegalCharactersName() {
        addFilter(new AllowedCharactersFilter() {
            @Override
            boolean isAllowed(char c) {
                return Character.isLetter(c) || c == ' ' || c == '\'' || c == '-';
            }
        });
    }

    /**
     * Usernames keep ASCII letters, digits, underscores and dots.
     */
    public void filterIllegalCharactersUsername() {
        addFilter(new AllowedCharactersFilter() {
            @Override
            boolean isAllowed(char c) {
                return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                        || c == '_' || c == '.';
            }
        });
    }

    /**
     * Passwords keep printable ASCII characters without spaces.
     */
    public void filterIllegalCharactersPassword() {
        addFilter(new AllowedCharactersFilter() {
            @Override
            boolean isAllowed(char c) {
                return c > ' ' && c <= '~';
            }
        });
    }

    /**
     * Replaces any length limit set before (also android:maxLength) and keeps the other filters.
     */
    public void setMaxLength(int maxLength) {
        List<InputFilter> filters = new ArrayList<InputFilter>();
        for (InputFilter filter : getFilters()) {
            if (!(filter instanceof InputFilter.LengthFilter)) {
                filters.add(filter);
            }
        }
        filters.add(new InputFilter.LengthFilter(maxLength));
        setFilters(filters.toArray(new InputFilter[filters.size()]));
    }

    private void addFilter(InputFilter filter) {
        InputFilter[] current = getFilters();
        InputFilter[] filters = Arrays.copyOf(current, current.length + 1);
        filters[current.length] = filter;
        setFilters(filters);
    }

    /**
     * Drops the characters of the typed or pasted text that are not allowed.
     */
    private abstract static class AllowedCharactersFilter implements InputFilter {

        abstract boolean isAllowed(char c);

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder kept = null;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (isAllowed(c)) {
                    if (kept != null) {
                        kept.append(c);
                    }
                } else if (kept == null) {
                    kept = new StringBuilder(source.subSequence(start, i));
                }
            }
            // null accepts the source unchanged
            return kept;
        }
    }
}
