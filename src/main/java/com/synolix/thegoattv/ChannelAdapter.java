/*
 * Shows each item map as one white text row of its number and name, so one adapter serves every
 * right-hand list whatever other keys the maps carry.
 */
package com.synolix.thegoattv;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/** Channel, movie, series, episode or programme rows: the number, if any, and the name. */
public class ChannelAdapter extends ArrayAdapter<HashMap<String, String>> {

    public ChannelAdapter(Context context, ArrayList<HashMap<String, String>> channels) {
        super(context, android.R.layout.simple_list_item_1, channels);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        String num = getItem(position).get("num");
        // A missing or empty num drops the prefix: num "12" with name "News" gives "12  News",
        // while episode and programme rows, which have no num, show only their name.
        row.setText((num == null || num.isEmpty() ? "" : num + "  ") + getItem(position).get("name"));
        row.setTextColor(Color.WHITE);
        return row;
    }
}
