/*
 * Supplies grid cells that each show one photo file from a list of paths. Each photo is decoded
 * downsampled for a 300-pixel target and stretched to fill a 300 by 200 cell. The position serves
 * as both item and id, and the count is the number of paths.
 */
package com.brirelia.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brirelia.ApplicationLibrary;
import com.brirelia.MainLibrary;
import com.brirelia.R;

import java.util.Vector;

public class GridViewAdapter extends BaseAdapter 
{
    /**
     * Resource id read from the first attribute of the SurveyGallery styleable, or 0 when the
     * theme does not set it.
     */
    private int itemBackground;
    private Context context;
    private Vector<String> mPhotos;
    
    public GridViewAdapter(Context c, Vector<String> photos) 
    {
        context = c;
        mPhotos = photos;
        
        // The styled attributes come from the application's current activity rather than the
        // passed context, so that activity's theme decides the background.
        TypedArray a = ApplicationLibrary.getInstance().getActivity().obtainStyledAttributes(R.styleable.SurveyGallery);
        itemBackground = a.getResourceId(0,0);
        // A TypedArray must be recycled once its values are read.
        a.recycle();
    }
    
    public int getCount() 
    {
        return mPhotos.size();
    }

    public Object getItem(int position) 
    {
        // Items are known only by position; callers look up the paths themselves.
        return position;
    }

    public long getItemId(int position) 
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	ImageView imageView;
    	
		// New cells get their size, scaling and background once; recycled cells keep these and
		// only get a new bitmap.
		if(convertView == null)
		{
			imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(300, 200));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setBackgroundResource(itemBackground);
		}
		else
		{
            imageView = (ImageView) convertView;
		}

        // Downsample the photo to keep memory use low
        BitmapFactory.Options options = new BitmapFactory.Options();
        // calculateSampleSize receives the 300 target and the file path, and its result becomes
        // the decoder's inSampleSize.
        options.inSampleSize = MainLibrary.calculateSampleSize(300, mPhotos.elementAt(position));
		
		// The photo is decoded from disk on every getView call, once for each cell shown.
		Bitmap myBitmap = BitmapFactory.decodeFile(mPhotos.elementAt(position), options);
        imageView.setImageBitmap(myBitmap);
		
		return imageView; 
    }
}
