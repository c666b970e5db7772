/*
 * A vertical number picker that gives a chosen typeface to its EditText children and steps its
 * value one at a time within bounds it keeps itself. Each addView overload lets the superclass add
 * the child first, then hands the child to updateView. setMaxValue and setMinValue store their
 * bound both in the superclass and in the fields that increment and decrement check.
 */
package ru.caltano.nascreen.persiandatepicker.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import ru.caltano.nascreen.controls.NumberPicker;

public class PersianNumberPicker extends NumberPicker {
	public PersianNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOrientation(LinearLayout.VERTICAL);
	}

    @Override
    public void addView(View child) {
        super.addView(child);
        updateView(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        updateView(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        updateView(child);
    }

    /**
     * Only children added after setTypeFace has been called get the face, because setTypeFace does
     * not go back over existing children. A null face leaves the child as it was.
     */
    private void updateView(View view) {
        if (view instanceof EditText) {
            if(typeFace!=null)
                ((EditText)view).setTypeface(typeFace);
        }
    }

    private Typeface typeFace;
	public void setTypeFace(Typeface typeFace) {
		this.typeFace = typeFace;
        super.invalidate();
	}

    private int maximum;
    private int minimum;
    public void setMaxValue(int max){
        super.setMaximum(max);
        this.maximum = max;
	}
    public void setMinValue(int min){
        super.setMinimum(min);
        this.minimum = min;
    }

    @Override
	public void increment() {
    	// With maximum 10, a value of 9 becomes 10 and is passed to setValue, while a value of 10
    	// is left as is. Both bounds are 0 until they are set.
    	if((value) < this.maximum){
            value = (value+1);
            if (value > maximum) {
                value = maximum;
            }
    	    setValue(value);
        }
	}

	@Override
	public void decrement() {
	    if ((value) > this.minimum) {
            value = (value-1);
            if (value < minimum) {
                value = minimum;
            }
            setValue(value);
        }
	}
}
