/*
 * Turns an array of drawable resource ids into list rows, each either an emoji view or an inflated
 * layout with an image and a text view. Rows are reused when one is passed in and are tagged with
 * their position.
 */
package com.evvinia.lib.shelfapps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public  class ImageChoiceAdapter extends ArrayAdapter<Integer> {

    public Integer[] images=new Integer[0];
    public boolean useEmojiView=false;

    public ImageChoiceAdapter(Context context,  Integer[] values, boolean useEmojiView) {
        // The layout id 0 is never used because getView builds every row itself.
        super(context, 0, values);
        images=values;
        this.useEmojiView=useEmojiView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView==null){
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (useEmojiView) {
                convertView=new ImageEmojiView(getContext());
            } else {
                convertView = inflater.inflate(LayoutIds.imageChoiceLayout, null);
            }
        }
        // The tag is set on every call, so a reused row always carries its current position.
        convertView.setTag(position);

        ImageView iview = (ImageView) convertView.findViewById(ResourceIds.imageViewId);
        TextView twview = (TextView) convertView.findViewById(ResourceIds.textViewId);

        // Emoji mode shows every position as an image, including 0, so position must be below
        // images.length.
        if (useEmojiView) {
            ImageEmojiView miview = (ImageEmojiView) convertView;
            miview.setImageResource(images[position]);
        } else {

            // position 0 and positions past the images show the text instead of an image
            if (position <= 0 || position >= images.length) {
                iview.setVisibility(View.GONE);
                twview.setVisibility(View.VISIBLE);
            } else {
                iview.setImageResource(images[position]);
                iview.setVisibility(View.VISIBLE);
                twview.setVisibility(View.GONE);
            }
        }
        return convertView;

    }

}
