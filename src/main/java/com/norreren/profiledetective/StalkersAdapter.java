/*
 * Shows one row per ID with a numbered label. When showPictures is exactly "yes", it also shows
 * the profile picture, which Picasso loads from the Graph API picture address for that ID. Rows
 * are recycled with a ViewHolder kept in the view tag, so each inflated row looks up its two child
 * views once. The context must be an Activity, because its inflater is used.
 */
package com.norreren.profiledetective;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class StalkersAdapter extends BaseAdapter {

    Context context;
    private ArrayList<String> ids;
    private String showPictures;

    public StalkersAdapter(Context context, String showPictures, ArrayList<String> ids){
        this.showPictures = showPictures;
        this.ids = ids;
        this.context=context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Passing the parent with false applies the parent's layout params without attaching
            // the row, since the list attaches it itself.
            convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.listview_stalkers_layout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.image = (ImageView) convertView.findViewById(R.id.profileImage);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.textViewName);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The label is the localized prefix plus the 1-based position, so position 0 reads as
        // prefix + "1". The ID itself is never shown.
        String profileName = context.getString(R.string.stalker_view)+ String.valueOf(position + 1);
        viewHolder.nameView.setText(profileName);
        // When pictures are off, nothing clears the image view, so a recycled row keeps the
        // picture it showed before.
        if (showPictures.matches("yes")) {
            String url = "https://graph.facebook.com/" + ids.get(position) + "/picture?width=250&height=250";
            Picasso.get()
                    .load(url)
                    .into(viewHolder.image);
        }
        return convertView;
    }


    @Override
    public int getCount() {
        return ids.size();
    }

    @Override
    public Object getItem(int position) {
        return ids.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {
        TextView nameView;
        ImageView image;
    }
}
