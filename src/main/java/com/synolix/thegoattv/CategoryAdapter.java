/*
 * Turns each category map into one white text row showing its category_name, and paints the row at
 * the shared Config.selectedCategoryPosition blue so the chosen category stays marked; callers set
 * that position and redraw the list.
 */
package com.synolix.thegoattv;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.synolix.thegoattv.util.Config;

import java.util.ArrayList;
import java.util.HashMap;

/** Category rows; the row at Config.selectedCategoryPosition is highlighted. */
public class CategoryAdapter extends ArrayAdapter<HashMap<String, String>> {

    public CategoryAdapter(Context context, ArrayList<HashMap<String, String>> categories) {
        super(context, android.R.layout.simple_list_item_1, categories);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).get("category_name"));
        row.setTextColor(Color.WHITE);
        // Every other row is set to transparent explicitly, because rows are recycled through
        // convertView and could otherwise keep an earlier highlight.
        row.setBackgroundColor(position == Config.selectedCategoryPosition ? Color.parseColor("#FF1565C0") : Color.TRANSPARENT);
        return row;
    }
}
