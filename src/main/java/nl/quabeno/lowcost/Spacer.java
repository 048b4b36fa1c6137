/*
 * A one-pixel-high view that fills its parent's width, used as a horizontal line in a TableLayout.
 * Its colour is either passed in or a fixed default, and getDefaultSpacer is a shortcut for that
 * default.
 */
package nl.quabeno.lowcost;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;

public class Spacer extends View {

	public Spacer(Context context, int color) {
		super(context);
		this.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, 1));
		this.setBackgroundColor(color);

	}

	public Spacer(Context context) {
		super(context);
		this.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, 1));
		this.setBackgroundColor(0xffaaaaaa);
	}

	/**
	 * This constructor lets the view be created from XML attributes, and it applies the same size
	 * and default colour.
	 */
	public Spacer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, 1));
		this.setBackgroundColor(0xffaaaaaa);
	}

	public static Spacer getDefaultSpacer(Context context) {
		
		return new Spacer(context, 0xffaaaaaa);
	
	}

}
