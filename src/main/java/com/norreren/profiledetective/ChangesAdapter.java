/*
 * Feeds a list view one row per friend-list change, reading five parallel string lists at the same
 * position. Each row shows the span from a previous date to a current date, the person's name, and
 * a colored label chosen by a change-type code from "1" to "4". The row count comes from the names
 * list alone, so every other list read here must be at least as long, or getView throws on an
 * out-of-range index.
 */
package com.norreren.profiledetective;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ChangesAdapter extends BaseAdapter{

    Context context;
    private ArrayList<String> previousDates;
    private ArrayList<String> currentDates;
    private ArrayList<String> names;
    private ArrayList<String> ids;
    private ArrayList<String> changeTypes;

    /**
     * Keeps the given lists themselves rather than copies, so the caller still shares them. In
     * this argument order, ids comes before names.
     */
    public ChangesAdapter(Context context, ArrayList<String> previousDates, ArrayList<String> currentDates, ArrayList<String> ids, ArrayList<String> names, ArrayList<String> changeTypes){
        this.previousDates = previousDates;
        this.currentDates = currentDates;
        this.ids = ids;
        this.names = names;
        this.changeTypes = changeTypes;
        this.context=context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Reuses the recycled row when the list offers one and inflates a new one only otherwise.
        // Inflating with a null parent means no parent layout params are applied to the root.
        if (vi == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.listview_changes, null);
        }
        // getItem returns the previous date, so the text has two lines: the localized "between"
        // text with the previous date, a CRLF, then the "and" text with the current date.
        String dateStr = context.getString(R.string.between) + getItem(position) + "\r\n" + context.getString(R.string.and) + getCurrentDate(position);
        String changeTypeStr = (String)getChangeType(position);
        String nameStr = String.valueOf(getName(position));
        TextView dateText = (TextView) vi.findViewById(R.id.textViewDate);
        TextView changeText = (TextView) vi.findViewById(R.id.textViewChange);
        TextView nameText = (TextView) vi.findViewById(R.id.textViewName);
        dateText.setText(dateStr);
        nameText.setText(nameStr);
        // With a literal digit, matches is an exact whole-string compare. A code outside 1 to 4
        // sets nothing, so a recycled row keeps the label and color of the row it showed before.
        if (changeTypeStr.matches("1")) {
            changeText.setTextColor(Color.RED);
            changeText.setText(R.string.lostfriend);
        } else if(changeTypeStr.matches("2")){
            changeText.setTextColor(Color.GREEN);
            changeText.setText(R.string.addedfriend);
        }else if(changeTypeStr.matches("3")){
            changeText.setTextColor(Color.GRAY);
            changeText.setText("Deactivated Profile");
        }else if(changeTypeStr.matches("4")){
            changeText.setTextColor(Color.YELLOW);
            changeText.setText("Reactivated Profile");
        }
        return vi;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return previousDates.get(position);
    }

    public Object getCurrentDate(int position) {
        return currentDates.get(position);
    }

    public Object getName(int position) {
        return names.get(position);
    }

    public Object getChangeType(int position) {
        return changeTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
