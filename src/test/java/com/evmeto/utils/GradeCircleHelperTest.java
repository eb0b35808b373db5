/*
 * Checks how GradeCircleHelper turns a score or a letter into the text and background of a circle
 * view. Each case uses a fresh view, so a background left by one case cannot affect the next.
 */
package com.evmeto.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.evvidor.android1.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GradeCircleHelperTest {

    private static TextView circle() {
        return new TextView(RuntimeEnvironment.getApplication());
    }

    @Test
    public void numbersTurnIntoLettersAtEachThreshold() {
        // Pairs sit on either side of each boundary, and lower bounds are inclusive: 0.149 stays
        // D-, 0.15 becomes D. Anything below 0.01, negatives included, is F; 3.25 and above is A+.
        String[][] cases = { { "-1", "F" }, { "0.009", "F" }, { "0.01", "D-" }, { "0.149", "D-" }, { "0.15", "D" },
                { "0.35", "D+" }, { "0.45", "C-" }, { "0.65", "C" }, { "0.85", "C+" }, { "0.95", "B-" },
                { "1.15", "B" }, { "1.45", "B+" }, { "1.849", "B+" }, { "1.85", "A-" }, { "2.45", "A" },
                { "3.249", "A" }, { "3.25", "A+" }, { "4", "A+" } };
        for (String[] c : cases) {
            TextView view = circle();
            GradeCircleHelper.setGrade(c[0], view);
            // The input is the assertion message, so a failure names the score.
            assertEquals(c[0], c[1], view.getText().toString());
        }
    }

    @Test
    public void lettersPickTheirDrawableInEitherCaseAndUnknownOnesKeepTheBackground() {
        int[][] cases = { { R.drawable.grade_a_plus, R.drawable.grade_a_plus_large },
                { R.drawable.grade_b_minus, R.drawable.grade_b_minus_large },
                { R.drawable.grade_d, R.drawable.grade_d_large }, { R.drawable.grade_f, R.drawable.grade_f_large } };
        // Letters in mixed case, matched by index to the small and large drawables above.
        String[] letters = { "a+", "B-", "d", "F" };
        for (int i = 0; i < letters.length; i++) {
            TextView small = circle();
            TextView large = circle();
            GradeCircleHelper.setGrade(letters[i], small);
            GradeCircleHelper.setLargeGrade(letters[i], large);
            assertEquals(letters[i], cases[i][0], shadowOf(small.getBackground()).getCreatedFromResId());
            assertEquals(letters[i], cases[i][1], shadowOf(large.getBackground()).getCreatedFromResId());
        }
        TextView unknown = circle();
        GradeCircleHelper.setGrade("Z", unknown);
        assertEquals("Z", unknown.getText().toString());
        // An unknown letter still becomes the text, but no background is set.
        assertEquals(null, unknown.getBackground());
    }
}
