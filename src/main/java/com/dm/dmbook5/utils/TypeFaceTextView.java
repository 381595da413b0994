/*
 * Draws its text as an outline only: draw renders the current text once with a stroke-style paint
 * in a fixed gray, instead of letting TextView paint it. A lone "i" gets one typeface from
 * MainActivity at 32 dp, and any other text gets another at 25 dp.
 */
package com.dm.dmbook5.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dm.dmbook5.R;
import com.dm.dmbook5.activity.MainActivity;

public class TypeFaceTextView extends TextView {
	
	private int strokeColor;
	private int strokeWidth = 1;
	private Context context;

	public TypeFaceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public TypeFaceTextView(Context context) {
		super(context);
		this.context = context;
	}
	
	@Override
	public void setText(CharSequence text, BufferType type) {
		// Kept as a plain String, as draw() reads it; null is shown as empty text.
		super.setText(
				text == null ? null : text.toString(), type);
	}
	
	@Override
	public void draw(Canvas canvas) {
		strokeColor = context.getResources().getColor(R.color.gray_list_color);
		
		final TextPaint paint = getPaint();
		final float scale = context.getResources().getDisplayMetrics().density;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeMiter(10);
		paint.setColor(strokeColor);
		paint.setStrokeWidth(strokeWidth);
		if(getText().equals("i")){
			paint.setTypeface(MainActivity.getFontSegoe());
			paint.setTextSize(32 * scale);
		}else {
			paint.setTypeface(MainActivity.getFontSegoeUI());
			paint.setTextSize(25 * scale);
		}
		// Text starts 1 px from the left with its baseline at 27 dp, scaled by density. On a
		// density-2.0 screen that is 54 px down, with 50 px text (64 px for "i"). The style is set
		// back to FILL afterwards because this paint is the TextView's own.
		canvas.drawText((String) getText(), 1, 27 * scale, paint);
		paint.setStyle(Paint.Style.FILL);

	}
	

}
