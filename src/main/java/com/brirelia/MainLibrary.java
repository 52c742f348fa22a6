/*
 * Static helpers used across the app. They convert dates between Date, Calendar and text in
 * several fixed patterns, find spinner positions, copy, delete, read and Base64-encode files, pick
 * bitmap sample sizes and build MD5 hex digests. They also read and skip XML pull-parser elements,
 * build horizontal slide animations and handle small UI and string tasks. The class has no fields,
 * so calls can come in any order. Each string-to-date parser that guards against null or empty
 * text returns the current moment for such input. needSafetyCheck and AdjustToolbarButton reach
 * into the Database and ApplicationLibrary singletons.
 */
package com.brirelia;

import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.SpinnerAdapter;

import com.brirelia.database.Database;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MainLibrary {
	
	/**
	 * Scans rows in order and returns the first position whose item ID equals ID. When nothing
	 * matches, or the adapter is empty, it returns 0, so a miss looks the same as a match in the
	 * first row.
	 */
	public static int getIndexFromCombo(SpinnerAdapter spinnerData, long ID)
	{
		for (int i=0; i<spinnerData.getCount(); i++)
        {
            if (spinnerData.getItemId(i)==ID)
            {
                return i;
            }
        }
        return 0;
	}
	
	public static Date getDateFromPicker(DatePicker date)
	{
		Calendar calendar=Calendar.getInstance();
		// Only year, month and day are set, so hour, minute, second and millisecond keep the
		// current time of day from getInstance.
		calendar.set(date.getYear(), date.getMonth(), date.getDayOfMonth());
 		return calendar.getTime();
	}
	
	public static String getStringDateFromPicker(DatePicker date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar calendar=Calendar.getInstance();
		// The formatted text therefore carries the picked date with the clock time at the moment
		// of the call, not midnight.
		calendar.set(date.getYear(), date.getMonth(), date.getDayOfMonth());
		return sdf.format(calendar.getTime());
	}
	
	public static String getStringDate(Date date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar calendar=Calendar.getInstance();
		calendar.setTime(date);
		return sdf.format(calendar.getTime());
	}
	
	public static Date convertDate(String sDate)
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar calendar=Calendar.getInstance();
		if(sDate != null && sDate.length() > 0)
		{
			// parse reads from the start of the text and ignores any trailing characters after the
			// matched part.
			calendar.setTime(df.parse(sDate,new ParsePosition(0)));
		}
		return calendar.getTime();
	}
	
	public static Date convertDateWithTimeZone(String sDate)
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar calendar=Calendar.getInstance();
		if(sDate != null && sDate.length() > 0)
		{
			// Text is read in the device's default time zone, exactly as convertDate does.
			calendar.setTime(df.parse(sDate,new ParsePosition(0)));
		}
		return calendar.getTime();
	}
	
	public static Calendar convertToCalendar(String sDate)
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar calendar=Calendar.getInstance();
		if(sDate != null && sDate.length() > 0)
		{
			calendar.setTime(df.parse(sDate,new ParsePosition(0)));
		}
		// Returns the Calendar itself, so callers can go on adjusting fields; for null or empty
		// input it holds the current moment.
		return calendar;
	}
	
	public static Date stringToDate(String strDate)
	{
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		Calendar calendar=Calendar.getInstance();
		if(strDate != null && strDate.length() > 0)
		{
			calendar.setTime(df.parse(strDate,new ParsePosition(0)));
		}
		return calendar.getTime();
	}
	
	public static Date stringToTime(String strTime)
	{
		// The pattern uses a 12-hour clock with an AM/PM marker and no date, so the parsed Date
		// falls on the epoch day in the default time zone.
		SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
		Calendar calendar=Calendar.getInstance();
		if(strTime != null && strTime.length() > 0)
		{
			calendar.setTime(df.parse(strTime,new ParsePosition(0)));
		}
		return calendar.getTime();
	}
	
	public static Date stringToDateTime(String strDateTime)
	{
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
		Calendar calendar=Calendar.getInstance();
		if(strDateTime != null && strDateTime.length() > 0)
		{
			calendar.setTime(df.parse(strDateTime,new ParsePosition(0)));
		}
		return calendar.getTime();
	}
	
	public static String formatDate(Date inDate)
	{
		Calendar calendar=Calendar.getInstance();
		calendar.setTime(inDate);
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		return df.format(calendar.getTime());
	}
	
	public static String formatTime(Date inDate)
	{
		SimpleDateFormat df = new SimpleDateFormat("hh:mm a");
		String sTime = df.format(inDate);
		// A time of exactly midnight formats as "12:00 AM" and is treated as no time set. A
		// date-only value such as one from stringToDate therefore gives an empty string.
		if(sTime.equalsIgnoreCase("12:00 AM"))
		{
			sTime = "";
		}
		return sTime;
	}
	
	public static String formatDateTime(Date inDate)
	{
		Calendar calendar=Calendar.getInstance();
		calendar.setTime(inDate);
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
		return df.format(calendar.getTime());
	}
	
	public static String convertSQLDate(String sDate)
	{
		// Text with a space is read as day/month/year with 12-hour time, seconds and AM/PM. Text
		// without a space is read as a bare day/month/year. getStringDate then writes either one
		// as year-month-day in 24-hour time, so 02:07:09 PM comes out as 14:07:09.
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
		if(sDate.indexOf(" ") == -1)
		{
			df = new SimpleDateFormat("dd/MM/yyyy");
		}
		
		return MainLibrary.getStringDate(df.parse(sDate,new ParsePosition(0)));
	}
	
	public static String convertAPIDate(String sDate)
	{
		// The quoted T separates date from time as in ISO 8601 timestamps. Anything after the
		// seconds, such as a fraction or a zone offset, is not read.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		
		return MainLibrary.getStringDate(df.parse(sDate,new ParsePosition(0)));
	}
	
	public static Date getCurrentDateTime()
	{
		return Calendar.getInstance().getTime();
	}
	
	public static Date getLastMonthDateTime()
	{
		// add clamps the day when the earlier month is shorter, so the 31st goes back to the 30th
		// of a 30-day month.
		Calendar calendar=Calendar.getInstance();
		//		Set calendar to one month before current date
		calendar.add(Calendar.MONTH, -1);
		return calendar.getTime();
	}
	
	public static byte[] getImageBinary(String path)
	{
		// Stays null if opening or reading throws, since every exception is swallowed; callers
		// must handle a null result.
		byte[] photo = null;
		try {
			FileInputStream fis = new FileInputStream( path );
			BufferedInputStream bis = new BufferedInputStream(fis);
			photo = new byte[bis.available()];
			bis.read(photo);
			fis.close();
			bis.close();
		} catch (Exception e) {
		}
		return photo;
	}
	
	/**
	 * Only values below 10 get a leading zero, so 7 gives "07" and 12 stays "12".
	 */
	public static String padNumber(int number){
		// Add leading zero if value is one digit long
		return (number >= 10) ? String.valueOf(number) : "0" + String.valueOf(number);
	}
	
	public static Animation inFromRightAnimation(){
		// Values are fractions of the parent's size. Here the view starts one parent width to the
		// right and ends at its own place over 350 ms, speeding up as it goes. The other three
		// builders below follow the same scheme.
		Animation inFromRight=new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f
		);
		inFromRight.setDuration(350);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}


	public static Animation outToLeftAnimation(){
		// Moves from the view's own place to one parent width to the left, the opposite of
		// inFromRightAnimation.
		Animation outToLeft=new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				-1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f
		);
		outToLeft.setDuration(350);
		outToLeft.setInterpolator(new AccelerateInterpolator());
		return outToLeft;
	}


	public static Animation inFromLeftAnimation(){
		// Mirror of inFromRightAnimation: the view starts one parent width to the left.
		Animation inFromLeft=new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
				+0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f
		);
		inFromLeft.setDuration(350);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		return inFromLeft;
	}


	public static Animation outToRightAnimation(){
		// Mirror of outToLeftAnimation: the view leaves toward the right edge.
		Animation outToRight=new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				+1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f
		);
		outToRight.setDuration(350);
		outToRight.setInterpolator(new AccelerateInterpolator());
		return outToRight;
	}
	
	/**
	 * Decodes only the image header to get width and height, then picks a power-of-two sample
	 * size. The exponent is the log base 0.5 of maxSize divided by the larger side, rounded. For
	 * example, a 4000 px side with maxSize 1000 gives ratio 0.25, exponent 2 and size 4. A 1400 px
	 * side gives ratio 0.714, and exponent 0.49 rounds to 0, so size 1 leaves it above maxSize.
	 * When decoding fails, the reported sizes are -1, so the result is 1.
	 */
	public static int calculateSampleSize(int maxSize, String path) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// Calculate inSampleSize
		options.inSampleSize = 1;
		
		// only scale if necessary
		if (options.outHeight > maxSize || options.outWidth > maxSize) {
			
			double sizeRatio = (double) maxSize / Math.max(options.outHeight, options.outWidth);

			// power of 2 nearest to the factor needed to fit the larger side into maxSize
			options.inSampleSize = (int) Math.pow(2d, Math.round(Math.log(sizeRatio) / Math.log(0.5)));
		}
		return options.inSampleSize;
	}
		
	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
	 * characters, or an empty string when MD5 is not available.
	 */
	public static String md5(String in) {
        MessageDigest digest;
        String sResult = "";
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(in.getBytes());
            byte[] hash = digest.digest();
            int len = hash.length;
            // len << 1 sizes the builder for two hex characters per digest byte.
            StringBuilder sb = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                // Masking before the shift stops sign extension of negative bytes; byte -1 (0xFF)
                // gives digits 15 and 15, written "ff".
                sb.append(Character.forDigit((hash[i] & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(hash[i] & 0x0f, 16));
            }
            sResult = sb.toString();
        } catch (NoSuchAlgorithmException e) {
        	sResult = "";
        }
        return sResult;
    }
	
	/**
	 * Recursively mirrors src into dest. Each missing directory is made with mkdir, and each file
	 * is copied byte for byte in 1 KB chunks, overwriting any existing file at dest.
	 */
	public static void copyFolder(File src, File dest) throws IOException{
		 
    	if(src.isDirectory()){
    		//if directory not exists, create it
    		if(!dest.exists()){
    		   dest.mkdir();
    		}
    		
    		//list all the directory contents
    		String files[] = src.list();
    		
    		for (String file : files) {
    		   //construct the src and dest file structure
    		   File srcFile = new File(src, file);
    		   File destFile = new File(dest, file);
    		   //recursive copy
    		   copyFolder(srcFile,destFile);
    		}
    	}else{
    		//if file, then copy it
    		//Use bytes stream to support all file types
    		InputStream in = new FileInputStream(src);
    	    OutputStream out = new FileOutputStream(dest); 
 
    	    byte[] buffer = new byte[1024];
 
    	    int length;
    	    //copy the file content in bytes 
    	    while ((length = in.read(buffer)) > 0){
    	    	out.write(buffer, 0, length);
    	    }
 
    	    in.close();
    	    out.close();
    	}
    }
	
	/**
	 * Depth-first: children are removed before their directory, because File.delete does not
	 * remove a non-empty directory. A plain file skips the loop, and delete's boolean result is
	 * not passed back.
	 */
	public static void deleteDirectory(File dir) {
	    if (dir.isDirectory())
	        for (File child : dir.listFiles())
	            deleteDirectory(child);
	    dir.delete();
	}
	
	/**
	 * Must be called with the parser on the start tag named sName, and leaves it on the matching
	 * end tag. Returns sDefault when the element has i:nil="true" or yields no text.
	 */
	public static String getElementData(XmlPullParser parser, String sName, String sDefault) throws IOException, XmlPullParserException {
		String result = "";
		parser.require(XmlPullParser.START_TAG, null, sName);
		// The prefixed attribute name is matched as written, with an empty namespace.
		String attr = parser.getAttributeValue("", "i:nil");
		boolean isNil = (attr != null && attr.compareToIgnoreCase("true") == 0);
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			// nextTag moves past the text to the end tag, skipping whitespace, so the require
			// below can check it.
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, null, sName);

		result = (isNil || result == "") ? sDefault : result;

		return result;
	}
	
	/**
	 * Consumes the current element and all of its children. For <a><b/></a>, start b raises depth
	 * to 2, end b lowers it to 1 and end a lowers it to 0, leaving the parser on a's end tag. Text
	 * and other events leave depth unchanged.
	 */
	public static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
	        throw new IllegalStateException();
	    }
	    int depth = 1;
	    while (depth != 0) {
	        switch (parser.next()) {
	        case XmlPullParser.END_TAG:
	            depth--;
	            break;
	        case XmlPullParser.START_TAG:
	            depth++;
	            break;
	        }
	    }
	}
	
	/**
	 * Reads the whole file into memory and returns it Base64-encoded on one line. Any IOException
	 * is logged and gives an empty string, the same result an empty file gives.
	 */
	public static String convertFileToBase64(String strFilePath){
		try {
			FileInputStream inputStreamReader = new FileInputStream(strFilePath);
			try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];
			int len = 0;

			while ((len = inputStreamReader.read(buffer)) != -1) {
			  outputStream.write(buffer, 0, len);
			}
	
			return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
			} finally {
				// Closes the stream whether the encode returns or a read throws.
				inputStreamReader.close();
			}
		} catch (IOException e) {
			Log.w("DEBUG", e.getMessage());
		}
		
		return "";
	}
	
	/**
	 * True only for a positive job ID whose safety check for this job type, job and function is
	 * not recorded as completed; a jobId of 0 or below never needs one.
	 */
	public static boolean needSafetyCheck(int jobTypeId, int jobId, int nFunctionId) {
		boolean result = false;
		if(jobId > 0) {
			boolean bResult = Database.getInstance().jobSafetyCheck().isJobSafetyCheckCompleted(jobTypeId, jobId, nFunctionId);
			if(!bResult) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * The argument is treated as the color value itself, not a resource ID. Bytes come out highest
	 * first, so 0xFF112233 becomes "#112233": red, green, blue. Alpha is dropped.
	 */
	public static String  colorToHex(int resourceID) {
		int color = resourceID;
		String colorHex = "#";
	    for (int i=2;i>=0;i--) {
	    	// Each byte is written as its high nibble then its low nibble, so 0x2A gives indexes 2
	    	// and 10, "2A".
	    	colorHex += "0123456789ABCDEF".substring(((color>>(i*8))&0xFF)/16, (((color>>(i*8))&0xFF)/16)+1);
	    	colorHex += "0123456789ABCDEF".substring(((color>>(i*8))&0xFF)%16, (((color>>(i*8))&0xFF)%16)+1);
	    }
		return colorHex;
	}
	
	public static void AdjustToolbarButton(Button button) {
		button.getLayoutParams().height = LayoutParams.MATCH_PARENT;
		// Converts 30 dp to pixels, rounding by adding 0.5; density 2.0 gives 60 and density 1.5
		// gives 45.
		int dp = (int) (30 * ApplicationLibrary.getInstance().getActivity().getResources().getDisplayMetrics().density + 0.5f);
		button.setPadding(dp, 0, dp, 0);
		// Needed because the height was changed in place on the existing LayoutParams.
		button.requestLayout();
	}
	
	public static String getFileExtension(String strFile) {
		// Returns the extension with its dot, so "photo.jpg" gives ".jpg". A name without a dot
		// makes lastIndexOf return -1, and substring then throws StringIndexOutOfBoundsException.
		return strFile.substring(strFile.lastIndexOf("."));
	}
	
	/**
	 * Escapes backslashes, double quotes, newlines, carriage returns and tabs.
	 */
	public static String escapeJsonString(String strSource) {
		// Backslashes are replaced first; otherwise the backslashes added for the other characters
		// would be doubled.
		return strSource.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}
}
