/*
 * Limits typed or pasted text to an unsigned decimal with at most `digits` characters after the
 * point. The DigitsKeyListener filter runs first, and any edit that would push the fraction past
 * that limit is rejected by returning empty text.
 */
package com.brirelia.widget;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;

public class CurrencyFilter extends DigitsKeyListener {
	
	private int digits = 2;

	public CurrencyFilter(){
		super(false, true);
	}
	public void setDigits(int digits){
		this.digits = digits;
	}
	
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		CharSequence out = super.filter(source, start, end, dest, dstart, dend);
		
		if (out != null) {
            source = out;
            start = 0;
            end = out.length();
        }
		
		int len = end - start;
		
		// Deletions and input stripped to nothing have no fraction to check, so they pass through.
		if (len == 0) return source;
		
		int dlen = dest.length();
        for (int i = 0; i < dstart; i++) {
            if (dest.charAt(i) != '.') 
            	continue;
            
            i++;
            // With digits 2 and dest "12.5", typing "3" at the end gives 4 - 3 + 1 = 2, which is
            // accepted; typing another digit gives 3, which is blocked.
            if (dlen - i + len <= digits)
            	return new SpannableStringBuilder(source, start, end);
            else
            	return "";
        }
        
        for (int i = start; i < end; i++) {
            if (source.charAt(i) == '.') {
                i++;
            	// For a point inside the inserted text, count what follows it plus the dest text
            	// after dend.
            	if (dlen-dend + (end-i) <= digits) {
            		break;
                } else {
                	return "";
                }
            }
        }
        
        return new SpannableStringBuilder(source, start, end);		
	}

}
