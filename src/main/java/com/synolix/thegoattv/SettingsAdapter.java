/*
 * Shows each settings label as a centred white tile with its icon drawn above the text, taking the
 * icon from the array slot of the same position.
 */
package com.synolix.thegoattv;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/** Settings tiles: the icon above its label. */
public class SettingsAdapter extends ArrayAdapter<String> {
    /**
     * Drawable resource ids parallel to the labels; it must be at least as long as items, or
     * getView throws for the extra positions.
     */
    private final int[] icons;

    public SettingsAdapter(Context context, String[] items, int[] icons) {
        super(context, android.R.layout.simple_list_item_1, items);
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tile = (TextView) super.getView(position, convertView, parent);
        // Passing 0 for left, right and bottom leaves those sides without a drawable, so only the
        // top icon shows.
        tile.setCompoundDrawablesWithIntrinsicBounds(0, icons[position], 0, 0);
        tile.setGravity(Gravity.CENTER);
        tile.setTextColor(Color.WHITE);
        return tile;
    }
}
