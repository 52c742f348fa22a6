/*
 * Supplies gallery items that each show one photo from a list of file paths, 150 pixels wide and
 * as tall as the gallery, decoded downsampled for a 150-pixel target. The styled background
 * attribute is read from the passed context.
 */
package com.brirelia.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.brirelia.MainLibrary;
import com.brirelia.R;

import java.util.Vector;

public class ImageAdapter extends BaseAdapter 
{
    private int itemBackground;
    private Context context;
    private Vector<String> mPhotos;
    
    public ImageAdapter(Context c, Vector<String> photos) 
    {
        context = c;
        mPhotos = photos;
        
        TypedArray a = c.obtainStyledAttributes(R.styleable.SurveyGallery);
        // Background resource from SurveyGallery's first attribute, or 0 if unset; the array is
        // recycled right after.
        itemBackground = a.getResourceId(0,0);
        a.recycle();
    }
    
    public int getCount() 
    {
        return mPhotos.size();
    }

    public Object getItem(int position) 
    {
        // Items are known only by position; the path lookup happens in getView.
        return position;
    }

    public long getItemId(int position) 
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	ImageView imageView;
    	
		if(convertView == null)
		{
			imageView = new ImageView(context);
            // A height of -1 is MATCH_PARENT, so each image fills the gallery height at a width of
            // 150.
            imageView.setLayoutParams(new Gallery.LayoutParams(150, -1));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setBackgroundResource(itemBackground);
		}
		else
		{
			imageView = (ImageView) convertView;
			// The previous photo is released before the next one is decoded, so this view does not
			// hold both at once.
			imageView.setImageBitmap(null);
		}
		
        // Downsample the photo to keep memory use low
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = MainLibrary.calculateSampleSize(150, mPhotos.elementAt(position));
		
		Bitmap myBitmap = BitmapFactory.decodeFile(mPhotos.elementAt(position), options);
        imageView.setImageBitmap(myBitmap);
		
		return imageView; 
    }
}
