/*
 * Moves the table rows at the given positions to the end of a TableLayout and restripes the moved
 * rows. The thread itself only reads the background colour setting. All view changes are posted to
 * the handler, so they run on that handler's thread.
 */
package ccc71.pmw.lib;

import android.os.Handler;
import android.view.View;
import android.widget.TableLayout;

import java.util.ArrayList;

class RowColorThread extends Thread {
	private final TableLayout table;
	private final ArrayList positions;
	private final Handler msgHandler;
	
	RowColorThread(TableLayout table, ArrayList positions, Handler msgHandler) {
		super();
		this.table = table;
		this.positions = positions;
		this.msgHandler = msgHandler;
	}
	
	@Override
	public void run() {
		super.run();
		final int back_color = pmw_settings.getBackColor(table.getContext());
			
			// All views are collected before any are moved, because removing a child shifts the
			// indexes of the children after it.
			final ArrayList<View> views = new ArrayList<View>();
			
			final int N = positions.size();
			
			msgHandler.post(new Runnable() {

				@Override
				public void run() {
					for(int i = 0; i < N; i++)	{
						int pos = (Integer)positions.get(i);
						// Each entry spans two adjacent children, so position p maps to children
						// 2p and 2p+1; position 3 gives children 6 and 7.
						views.add(table.getChildAt(pos*2));
						views.add(table.getChildAt(pos*2+1));
					}
					
					int M = views.size();
					
					for(int i = 0; i < M; i++) {
						View v = views.get(i);
						
						// move the row to the end of the table
						table.removeView(v);
						table.addView(v);

			    		// Views 0 and 1 form row 0 and get the background colour; views 2 and 3
			    		// form row 1 and turn transparent.
			    		int row = i / 2;
			    		if (row%2 == 0) {
			    			v.setBackgroundColor(back_color);
			    		} else {
			    			v.setBackgroundColor(0x00000000);
			    		}
					}
				}
				
			});
			
	}
}
