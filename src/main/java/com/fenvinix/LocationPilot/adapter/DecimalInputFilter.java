/*
 * Keeps a text field's content to an optional minus sign, digits and at most two decimal places,
 * testing the whole text an edit would produce.
 */
package com.fenvinix.LocationPilot.adapter;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {

    Pattern pattern;
    public  DecimalInputFilter() {
        pattern = Pattern.compile("-?[0-9]{0," + 100 + "}+((\\.[0-9]{0," + 2 + "})?)||(\\.)?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String toBeReplaced = source.subSequence(start,end).toString();// the text being inserted
        String tested = dest.subSequence(0,dstart).toString()+toBeReplaced+ dest.subSequence(dend,dest.length()).toString();
        // For example, with "1.23" shown, typing "4" makes "1.234", which fails, so the empty
        // return drops the keystroke; a failing deletion returns the removed span, restoring it.
        if(pattern.matcher(tested).matches()){
            return null;// null: accept the replacement as it is
        }else{
            if(TextUtils.isEmpty(source)){
                return dest.subSequence(dstart, dend);
            }else{
                return "";
            }
        }
    }
}
