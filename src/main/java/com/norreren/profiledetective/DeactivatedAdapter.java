/*
 * Backs a list view with one text row per entry in the given names list, which it keeps by
 * reference. A recycled row is reused, and the deactivated-list layout is inflated only when none
 * is offered. Both the row count and the row text come from that one list.
 */
package com.norreren.profiledetective;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class DeactivatedAdapter extends BaseAdapter{

    Context context;
    private ArrayList<String> names;

    public DeactivatedAdapter(Context context, ArrayList<String> names){
        this.names = names;
        this.context=context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.listview_deactivated, null);
        }
        // String.valueOf turns a null entry into the text "null" rather than throwing.
        String nameStr = String.valueOf(getItem(position));
        TextView nameText = (TextView) vi.findViewById(R.id.textViewName);
        nameText.setText(nameStr);
        return vi;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
