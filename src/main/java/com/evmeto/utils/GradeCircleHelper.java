/*
 * Shows a letter grade inside a TextView and sets the matching circle drawable as its background,
 * in a normal or a large variant. A string that parses as a number is first converted to a letter
 * through fixed thresholds. A string that matches none of the thirteen letter grades is still
 * shown as text, but the background is left unchanged.
 */
package com.evmeto.utils;

import android.widget.TextView;

import org.evvidor.android1.R;

public class GradeCircleHelper {
    /**
     * Comparisons ignore case, so "b+" selects grade_b_plus while the text keeps the caller's
     * "b+".
     */
    public static void setGrade(String grade, TextView circle){
        if(isNumeric(grade)){
            grade = numberToGrade(grade);
        }
        circle.setText(grade);
        if(grade.equalsIgnoreCase("A+")){      
            circle.setBackgroundResource(R.drawable.grade_a_plus);
        }else if(grade.equalsIgnoreCase("A")){      
            circle.setBackgroundResource(R.drawable.grade_a);
        }else if(grade.equalsIgnoreCase("A-")){      
            circle.setBackgroundResource(R.drawable.grade_a_minus);
        }else if(grade.equalsIgnoreCase("B+")){      
            circle.setBackgroundResource(R.drawable.grade_b_plus);
        }else if(grade.equalsIgnoreCase("B")){      
            circle.setBackgroundResource(R.drawable.grade_b);
        }else if(grade.equalsIgnoreCase("B-")){      
            circle.setBackgroundResource(R.drawable.grade_b_minus);
        }else if(grade.equalsIgnoreCase("C+")){      
            circle.setBackgroundResource(R.drawable.grade_c_plus);
        }else if(grade.equalsIgnoreCase("C")){      
            circle.setBackgroundResource(R.drawable.grade_c);
        }else if(grade.equalsIgnoreCase("C-")){      
            circle.setBackgroundResource(R.drawable.grade_c_minus);
        }else if(grade.equalsIgnoreCase("D+")){      
            circle.setBackgroundResource(R.drawable.grade_d_plus);
        }else if(grade.equalsIgnoreCase("D")){      
            circle.setBackgroundResource(R.drawable.grade_d);
        }else if(grade.equalsIgnoreCase("D-")){      
            circle.setBackgroundResource(R.drawable.grade_d_minus);
        }else if(grade.equalsIgnoreCase("F")){      
            circle.setBackgroundResource(R.drawable.grade_f);
        }
    }
    
    /**
     * Same mapping as setGrade, using the _large drawables.
     */
    public static void setLargeGrade(String grade, TextView circle){
        if(isNumeric(grade)){
            grade = numberToGrade(grade);
        }
        circle.setText(grade);
        if(grade.equalsIgnoreCase("A+")){      
            circle.setBackgroundResource(R.drawable.grade_a_plus_large);
        }else if(grade.equalsIgnoreCase("A")){      
            circle.setBackgroundResource(R.drawable.grade_a_large);
        }else if(grade.equalsIgnoreCase("A-")){      
            circle.setBackgroundResource(R.drawable.grade_a_minus_large);
        }else if(grade.equalsIgnoreCase("B+")){      
            circle.setBackgroundResource(R.drawable.grade_b_plus_large);
        }else if(grade.equalsIgnoreCase("B")){      
            circle.setBackgroundResource(R.drawable.grade_b_large);
        }else if(grade.equalsIgnoreCase("B-")){      
            circle.setBackgroundResource(R.drawable.grade_b_minus_large);
        }else if(grade.equalsIgnoreCase("C+")){      
            circle.setBackgroundResource(R.drawable.grade_c_plus_large);
        }else if(grade.equalsIgnoreCase("C")){      
            circle.setBackgroundResource(R.drawable.grade_c_large);
        }else if(grade.equalsIgnoreCase("C-")){      
            circle.setBackgroundResource(R.drawable.grade_c_minus_large);
        }else if(grade.equalsIgnoreCase("D+")){      
            circle.setBackgroundResource(R.drawable.grade_d_plus_large);
        }else if(grade.equalsIgnoreCase("D")){      
            circle.setBackgroundResource(R.drawable.grade_d_large);
        }else if(grade.equalsIgnoreCase("D-")){      
            circle.setBackgroundResource(R.drawable.grade_d_minus_large);
        }else if(grade.equalsIgnoreCase("F")){      
            circle.setBackgroundResource(R.drawable.grade_f_large);
        }
    }

    /**
     * Each check below overwrites result, so the last threshold reached wins. For example, 1.5
     * passes 1.45 ("B+") but not 1.85, giving "B+", and 4.1 gives "A+".
     */
    private static String numberToGrade(String number){
        String result = "F";
        Double grade = Double.parseDouble(number);

        // Anything below 0.01, negatives included, stays "F".
        if (grade >= 0.01) {
            result = "D-";
        }
        if (grade >= 0.15) {
            result = "D";
        }
        if (grade >= 0.35) {
            result = "D+";
        }
        if (grade >= 0.45) {
            result = "C-";
        }
        if (grade >= 0.65) {
            result = "C";
        }
        if (grade >= 0.85) {
            result = "C+";
        }
        if (grade >= 0.95) {
            result = "B-";
        }
        if (grade >= 1.15) {
            result = "B";
        }
        if (grade >= 1.45) {
            result = "B+";
        }
        if (grade >= 1.85) {
            result = "A-";
        }
        if (grade >= 2.45) {
            result = "A";
        }
        // 3.25 and above is the top grade; there is no upper bound.
        if (grade >= 3.25) {
            result = "A+";
        }

        return result;
    }

    /**
     * Any string Double.parseDouble accepts counts, including "NaN" and "Infinity". numberToGrade
     * then turns NaN into "F" and Infinity into "A+".
     */
    private static boolean isNumeric(String str)
    {
        boolean result = false;
        //"4.1" is a valid number
        try
        {
            Double.parseDouble(str);
            result = true;
        }
        catch (NumberFormatException e)
        {
            result = false;
        }
        return result;
    }
}
