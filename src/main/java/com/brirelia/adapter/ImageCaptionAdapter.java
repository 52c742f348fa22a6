/*
 * Supplies gallery items that pair a photo file with a caption, both taken from parallel vectors
 * at the same position. Each item is inflated from imagecaption_item with the inflater of the
 * application's current activity. Photos are decoded downsampled for a 150-pixel target. The count
 * follows the photo vector, so captions need at least as many entries as photos.
 */
package com.brirelia.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirelia.ApplicationLibrary;
import com.brirelia.MainLibrary;
import com.brirelia.R;

import java.util.Vector;

public class ImageCaptionAdapter extends BaseAdapter 
{
    private int itemBackground;
    private Vector<String> mPhotos;
    /**
     * Parallel to mPhotos: caption i belongs to photo i.
     */
    private Vector<String> mCaptions;
    
    public ImageCaptionAdapter(Context c, Vector<String> photos, Vector<String> captions) 
    {
        mPhotos = photos;
        mCaptions = captions;

        // The passed context is used only to read the background attribute and is not kept.
        TypedArray a = c.obtainStyledAttributes(R.styleable.SurveyGallery);
        itemBackground = a.getResourceId(0,0);
        a.recycle();
    }
    
    public int getCount() 
    {
        return mPhotos.size();
    }

    public Object getItem(int position) 
    {
        return position;
    }

    public long getItemId(int position) 
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	ImageView imageView;
    	TextView caption;
    	View view;
    	
		if(convertView == null)
		{
			// With a null parent, the layout attributes on the item's root are not applied from a
			// parent.
			view = ApplicationLibrary.getInstance().getActivity().getLayoutInflater().inflate(R.layout.imagecaption_item, null);
			
			caption = (TextView) view.findViewById(R.id.caption);
			imageView = (ImageView) view.findViewById(R.id.image_icon);
            // The background is set only on new items; recycled ones keep it.
            imageView.setBackgroundResource(itemBackground);
		}
		else
		{
			view = convertView;
			
			imageView = (ImageView) convertView.findViewById(R.id.image_icon);
			// Drops the previous photo before the new one is decoded.
			imageView.setImageBitmap(null);
			
			caption = (TextView) convertView.findViewById(R.id.caption);
		}

        // Downsample the photo to keep memory use low
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = MainLibrary.calculateSampleSize(150, mPhotos.elementAt(position));
		
		Bitmap myBitmap = BitmapFactory.decodeFile(mPhotos.elementAt(position), options);
        imageView.setImageBitmap(myBitmap);
        // elementAt throws when the captions vector has no entry at this position.
        caption.setText(mCaptions.elementAt(position));
        
		return view; 
    }
}
