/*
 * Supplies a Gallery with one ImageView per asset image path added through addImage, in insertion
 * order. Each getView call opens and decodes the asset again, sizes the view to the configured
 * width and height, stretches the bitmap to fit and applies the background read from the styled
 * attribute.
 */
package com.teltetro.music.ride;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {

    private Context context;
    private int backgroundResource;
    private int imageWidth;
    private int imageHeight;
    private AssetManager assets;
    private ArrayList<String> assetPaths;

    public ImageAdapter(Context c) {
        context = c;
        // Index 0 of the HelloGallery attributes gives the background drawable, or 0 if it is not
        // set; the TypedArray is recycled as soon as it has been read.
        TypedArray a = context.obtainStyledAttributes(R.styleable.HelloGallery);
        backgroundResource = a.getResourceId(0, 0);
        a.recycle();
        assetPaths = new ArrayList<String>();
        assets = context.getAssets();
        imageWidth = 300;
        imageHeight = 300;
    }

    /**
     * Affects only views built after the call; the default is 300 by 300.
     */
    public void setImageSize(int w, int h) {
        imageWidth = w;
        imageHeight = h;
    }

    public void addImage(String path) {
        assetPaths.add(path);
    }

    @Override
    public int getCount() {
        return assetPaths.size();
    }

    @Override
    public Object getItem(int position) {
        return assetPaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView i;
        // A recycled view offered by the Gallery is reused, and the cast relies on it being an
        // ImageView built here.
        if (convertView == null) {
            i = new ImageView(context);
        } else {
            i=(ImageView)convertView;
        }
        Bitmap b = null;
        // A failed open leaves b null, so the view shows no image instead of the call failing.
        try {
            String path = assetPaths.get(position);
            InputStream is = assets.open(path);
            b = BitmapFactory.decodeStream(is);
            is.close();
        } catch(IOException e) { }
        i.setImageBitmap(b);
        i.setLayoutParams(new Gallery.LayoutParams(imageWidth, imageHeight));
        i.setScaleType(ImageView.ScaleType.FIT_XY);
        i.setBackgroundResource(backgroundResource);
        return i;
    }
}
