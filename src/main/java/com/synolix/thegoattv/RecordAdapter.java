/*
 * Turns each recording map into one white line of a plain list row, reading the keys title, date,
 * status and length and appending " min" to the length.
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

/** Record rows: title, date, status and length in minutes. */
public class RecordAdapter extends ArrayAdapter<HashMap<String, String>> {

    public RecordAdapter(Context context, ArrayList<HashMap<String, String>> records) {
        super(context, android.R.layout.simple_list_item_1, records);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter reuses convertView or inflates simple_list_item_1, whose root is a
        // TextView, so the cast holds. A key missing from the map prints as "null" in the joined
        // text, for example "News  …  Recorded  null min".
        TextView row = (TextView) super.getView(position, convertView, parent);
        HashMap<String, String> record = getItem(position);
        row.setText(record.get("title") + "  " + record.get("date") + "  " + record.get("status") + "  " + record.get("length") + " min");
        row.setTextColor(Color.WHITE);
        return row;
    }
}
