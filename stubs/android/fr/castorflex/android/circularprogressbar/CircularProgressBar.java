// Stand-in for the circular progress bar library (not served here): a plain ProgressBar that
// progressiveStop() hides and setIndeterminate(true) shows spinning again.
package fr.castorflex.android.circularprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CircularProgressBar extends ProgressBar {

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The bar hides at once; the library's bar winds its animation down instead.
     */
    public void progressiveStop() {
        setVisibility(GONE);
    }

    @Override
    public synchronized void setIndeterminate(boolean indeterminate) {
        super.setIndeterminate(indeterminate);
        if (indeterminate) {
            setVisibility(VISIBLE);
        }
    }
}
