/*
 * Shows how long each CPU has spent at each frequency, and offline, as per-CPU histograms, a table
 * with a percentage and a bar per row, and a pie chart. While the activity is resumed, a Handler
 * rebuilds all of this about once a second from fresh time-in-state readings. The static reading
 * lists and the baseline set by the reset button are shared by every instance of the activity. A
 * click on a column cell only records the chosen column. The rows are reordered by that column on
 * the next rebuild.
 */
package ccc71.pmw.lib;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ccc71.newpmw.control.pmw_cpu_control;
import ccc71.pmw.data.pmw_system_details;
import ccc71.utils.ccc71_histogram_view;
import ccc71.utils.ccc71_piechartitem;
import ccc71.utils.ccc71_piechartview;
import ccc71.utils.ccc71_utils;

import java.util.ArrayList;

public class pmw_frequencies extends pmw_activity {
	/**
	 * Colour of the offline row and the base for the frequency colours. A frequency colour is this
	 * value plus a share of TOTAL_SHIFT.
	 */
	public static int BASE_COLOR = 0xFF5555FF;
	public static  int TOTAL_SHIFT = 0x888800;
	
    /**
     * View ids given to the cells of each column. A CPU column uses COL_CPUx plus the CPU index,
     * so COL_PERCENT sits below COL_CPUx and COL_PERCENT minus COL_CPUx is -2.
     */
    public static int COL_FREQS = 0x8000;
    public static int COL_CPUx = 0x8001;
    public static int COL_PERCENT = 0x7FFF;

	private int back_color;

	private float font_size;

	/**
	 * Baseline lists and latest per-CPU lists, indexed by CPU. Each entry is one int pair per
	 * state: index 0 feeds getMhz and index 1 is the time, which is scaled by 10 before display.
	 * Being static, both lists outlive a single activity instance.
	 */
	private static final ArrayList<ArrayList<int[]>> reset_cpu_state_times = new ArrayList<ArrayList<int[]>>();
	private static final ArrayList<ArrayList<int[]>> cpu_state_times = new ArrayList<ArrayList<int[]>>();
    /**
     * Uptime at the last reset and at the last refresh. The offline time of each CPU is derived
     * from the gap between them.
     */
    private static long reset_offline = 0;
    private static long offline = 0;
    
    private pmw_system_details system_details;
    
    private int selected_column = COL_FREQS;
	private pmw_cpu_control cpu_control;
	private String offlineText = "offline";
	private String frequenciesText = "frequencies";

	@Override
	protected int getShortcutName() { return R.string.activity_times; };
	@Override
	protected int getShortcutIcon() { return R.drawable.hires_times; };
	@Override
	protected Intent getShortCutIntent() {
		Intent result = new Intent();
		result.setClassName(getPackageName(), getPackageName() + ".pmw_tweaks");
		result.putExtra("ccc71.pmw.tweak_id", 3);
		return result;
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	if (isFinishing())
    		return;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The true flag rebuilds controls and layout and posts the first update with no delay.
		auto_refresh(true);
	}
	@Override
	protected void onPause() {
		stop_refresh();
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
    	// Restarting rather than just continuing rebuilds the content view for the new
    	// configuration.
    	stop_refresh();
    	auto_refresh(true);
	}
    
	//main loop
    private void auto_refresh(boolean now) {
    	//get all global settings
    	if (now) {
        	// Settings and helper objects are reloaded only on a full restart, not on the
        	// one-second ticks.
        	cpu_control = new pmw_cpu_control(this, true);
        	offlineText = getString(R.string.text_offline);
        	frequenciesText = getString(R.string.text_frequencies);
        	font_size = pmw_settings.getFontSize(this) - 2; 
        	system_details = new pmw_system_details();
        	back_color = pmw_settings.getBackColor(this);
        	//create table structure
        	prepareView();
    	}
    	else {
    		// A null refresher means stop_refresh ran, so the tick ends the chain instead of
    		// posting again.
    		if (refresher == null)
    			return;
    	}
    	
    	synchronized(handler) {
        	// The new Runnable is stored so that stop_refresh can remove it. The first post has no
        	// delay and each later one waits 1000 ms.
        	handler.postDelayed(refresher = new Runnable() {
        		@Override
        		public void run() {
        			//only refresh while the activity still has a window
        			if (getWindow() != null) {
        				// Each tick rebuilds the views and then posts the next tick, so ticks
        				// never overlap.
        				updateTimeInState();
        				auto_refresh(false);
        			}
        		}
        	}, now?0:1000);
    	}
    }

    private final Handler handler = new Handler();
	private Runnable refresher = null;
    
    private void stop_refresh() {
    	synchronized(handler) {
    		// Clearing refresher as well as removing the pending callback stops a tick that is
    		// already running from posting another.
    		if (refresher != null)
    			handler.removeCallbacks(refresher);
    		refresher = null;
    	}
	}
    
    void prepareView() {
        //construct layout and reset/restore buttons
        setContentView(R.layout.pmw_frequencies);
        // Reset copies the current per-CPU lists and uptime as the baseline, so later figures
        // count only time since the click. Restore clears that baseline.
        Button buttonClear = (Button) findViewById(R.id.button_reset);
        buttonClear.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
    			reset_cpu_state_times.clear();
    			// The baseline holds the list objects present at the click. Refreshes replace
    			// entries of cpu_state_times with set or add and never touch these lists.
    			reset_cpu_state_times.addAll(cpu_state_times);
    			reset_offline = offline;
				updateTimeInState();
			}
    		});
        Button buttonRestore = (Button) findViewById(R.id.button_restore);
    	buttonRestore.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
    			reset_cpu_state_times.clear();
    			// With no baseline entries, every row shows full totals and offline time counts
    			// from zero uptime.
    			reset_offline = 0;
				updateTimeInState();
			}
    		});
    }
    
    /**
     * Shared by header and data cells. A click on any cell picks the column given by its id.
     */
    View.OnClickListener OnSortClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int type = v.getId();
			// Only the header fonts change here. Row order follows selected_column on the next
			// updateTimeInState.
			selected_column = type;
			if (type == COL_FREQS) {
				((TextView) v).setTypeface(Typeface.defaultFromStyle((Typeface.BOLD)));
				TextView perc = (TextView) findViewById(COL_PERCENT);
				if (perc != null)
					perc.setTypeface(Typeface.defaultFromStyle((Typeface.NORMAL)));
				int cpu_id = 0;
				// Walks ids COL_CPUx, COL_CPUx+1 and so on until no view has the next id, and
				// resets each header text to CPUn.
				TextView cpu = (TextView) findViewById(COL_CPUx);
				while (cpu != null) {
					cpu.setText("CPU" + cpu_id);
					cpu_id += 1;
					cpu = (TextView) findViewById(COL_CPUx + cpu_id);
				}
			}
			else if (type == COL_PERCENT) {
				((TextView) v).setTypeface(Typeface.defaultFromStyle((Typeface.BOLD)));
				TextView freqs = (TextView) findViewById(COL_FREQS);
				freqs.setTypeface(Typeface.defaultFromStyle((Typeface.NORMAL)));
				int cpu_id = 0;
				TextView cpu = (TextView) findViewById(COL_CPUx);
				while (cpu != null) {
					cpu.setText("CPU" + cpu_id);
					cpu_id += 1;
					cpu = (TextView) findViewById(COL_CPUx + cpu_id);
				}
			}
			else if (type >= COL_CPUx) {
				((TextView) v).setTypeface(Typeface.defaultFromStyle((Typeface.BOLD)));
				// Any CPU column was chosen, so both fixed column headers go back to normal
				// weight.
				TextView freqs = (TextView) findViewById(COL_FREQS);
				freqs.setTypeface(Typeface.defaultFromStyle((Typeface.NORMAL)));
				TextView perc = (TextView) findViewById(COL_PERCENT);
				perc.setTypeface(Typeface.defaultFromStyle((Typeface.NORMAL)));
			}
		}
    	
    };

    /**
     * Rebuilds histograms, table, bars and pie chart from fresh readings, and relies on the view
     * built by prepareView.
     */
    void updateTimeInState() {
        final ccc71_piechartview pie_chart_view = (ccc71_piechartview) findViewById(R.id.pie_chart);
        ArrayList<ccc71_piechartitem> items = new ArrayList<ccc71_piechartitem>();
        
        // Uptime is read before the CPU times, and the offline column is this uptime minus time
        // spent in all states.
        offline = system_details.getUpTime();
        
    	int count = cpu_control.getCPUCount();
    	for (int cpu=0; cpu<count; cpu++) {
    		// A null reading keeps whatever list is already stored at this index. With none stored
    		// yet, the next non-null list is appended.
    		ArrayList<int[]> times = cpu_control.getTimeInState(cpu);
    		if (times != null) {
    			if (cpu_state_times.size() > cpu)
    				cpu_state_times.set(cpu, times);
    			else
    				cpu_state_times.add(times);
    		}
    	}
    	count = cpu_state_times.size();
    	// With no readings at all, the previous views stay as they were.
    	if (count == 0)
	    	return;
    	
    	//========================= HISTOGRAMS ===========================
		ViewGroup histograms = (ViewGroup) findViewById(R.id.histograms);
		histograms.removeAllViews();
	    	
		for (int cpu = 0; cpu < count; cpu++) {
			LinearLayout hist_layout = new LinearLayout(this);
			hist_layout.setOrientation(LinearLayout.HORIZONTAL);
			hist_layout.setPadding(5, 5, 5, 5);
			TextView cpu_text = new TextView(this);
			// With a single CPU the label is just "CPU" with no index.
			cpu_text.setText("CPU" + (count > 1? cpu:""));
			cpu_text.setTextSize(font_size+2);
    		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			hist_layout.addView(cpu_text, lp);
        
			ccc71_histogram_view hist_view = new ccc71_histogram_view(pmw_frequencies.this);
               
			// A CPU with a baseline gets it for comparison, and otherwise null is passed.
			if (reset_cpu_state_times.size() > cpu) {
				hist_view.setSingleTimes(cpu_state_times.get(cpu), reset_cpu_state_times.get(cpu));
			} else {
				hist_view.setSingleTimes(cpu_state_times.get(cpu), null);
			}
			lp = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			hist_layout.addView(hist_view, lp);
			lp = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			histograms.addView(hist_layout, lp);
		}		
		
		//========================= TABLE ================================
		
		TableLayout time_table = (TableLayout) findViewById(R.id.time_table);
		time_table.removeAllViews();		
		// Child order in the table is fixed: 0 header, 1 separator, 2 offline row, 3 its bar, then
		// each frequency row at 4+2i with its bar at 5+2i. The percentage and sort steps below
		// index by this layout.
		time_table.setColumnStretchable(0, true); //column 0 is freqs
    
		TextView textView;
        TableRow row = new TableRow(this);
    	
        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
        lp.setMargins(5, 0, 5, 0);
        // Weight 1 lets the frequency column take the spare width.
        TableRow.LayoutParams pl = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,TableRow.LayoutParams.WRAP_CONTENT, 1);
        pl.setMargins(5, 0, 5, 0);
        TableRow.LayoutParams al = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
        al.setMargins(10, 0, 10, 0);
    	
		textView = new TextView(this);
		textView.setText(frequenciesText);
		if (selected_column == COL_FREQS)
			textView.setTypeface(Typeface.defaultFromStyle((Typeface.BOLD)));
		else
			textView.setTypeface(Typeface.defaultFromStyle((Typeface.NORMAL)));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(font_size);
        // The header cells are added to the table first, so findViewById in OnSortClick reaches
        // them for each id.
        textView.setId(COL_FREQS);
        textView.setOnClickListener(OnSortClick);
        row.addView(textView, pl);
       
        for (int cpu=0; cpu<count; cpu++) {
            textView = new TextView(this);
            textView.setText("CPU" + (count > 1? cpu: ""));
    		// The header of the chosen column is bolded again on each rebuild, because the table
    		// is recreated every tick.
    		if (selected_column == COL_CPUx + cpu)
    			textView.setTypeface(Typeface.defaultFromStyle((Typeface.BOLD)));
    		else
    			textView.setTypeface(Typeface.defaultFromStyle((Typeface.NORMAL)));
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(font_size);
            textView.setId(COL_CPUx+cpu);
            textView.setOnClickListener(OnSortClick);
            row.addView(textView,lp);
        }

        textView = new TextView(this);
		textView.setText("%");
		if (selected_column == COL_PERCENT)
			textView.setTypeface(Typeface.defaultFromStyle((Typeface.BOLD)));
		else
			textView.setTypeface(Typeface.defaultFromStyle((Typeface.NORMAL)));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(font_size);
        textView.setId(COL_PERCENT);
        textView.setOnClickListener(OnSortClick);
        row.addView(textView,lp);
    	
        time_table.addView(row);

        //add a separator row
        View hr = new View(this);
        hr.setBackgroundResource(R.drawable.usage_gradient_sep);
        // The separator is 2 px high and counts as table child 1.
        time_table.addView(hr, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 2));
        
        // The number of rows comes from CPU 0. Every CPU list, and each baseline list, is indexed
        // up to this size.
        int time_size = cpu_state_times.get(0).size();
        		
        long total_time = 0;
        
        //we add a row with time spent offline
        row = new TableRow(this);
        textView = new TextView(this);
        textView.setText(offlineText);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(font_size);
        // Offline cells reuse the column ids, so clicking them selects a column too.
        textView.setId(COL_FREQS);
        textView.setOnClickListener(OnSortClick);
        row.addView(textView, pl);
        
        ccc71_piechartitem pcoffline = new ccc71_piechartitem();
        pcoffline.Color = BASE_COLOR;
        items.add(pcoffline); //first is offline
    	textView.setTextColor(pcoffline.Color);
        
        for (int cpu=0; cpu<count; cpu++) {
            
            // Offline time for one CPU is uptime since the reset minus its state times since the
            // reset, scaled by 10. Example: 60000 since reset minus states summing 5000 gives
            // 10000.
            long coff = offline-reset_offline;
        	for (int i=0; i < time_size; i++ ) {
        		int reset = 0;
        		if (reset_cpu_state_times.size() > cpu)
        			reset = reset_cpu_state_times.get(cpu).get(i)[1];
    			coff -= (cpu_state_times.get(cpu).get(i)[1] - reset)*10L; 
    		}
    		// Clamped because uptime and state counters are read at different moments.
    		if (coff < 0)
    			coff = 0;
    
    		textView = new TextView(this);
            textView.setText(ccc71_utils.getDurationMs(coff));
            textView.setGravity(Gravity.RIGHT);
            textView.setId(COL_CPUx+cpu);
            textView.setOnClickListener(OnSortClick);
            textView.setTextSize(font_size);
            lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
            lp.setMargins(10, 0, 10, 0);
            row.addView(textView,lp);
    		
            // The offline item adds up the offline time of every CPU, and total_time adds it into
            // the divisor for percentages.
            pcoffline.Count += coff; //sum for percentages
            
    		total_time += coff;
        }
        time_table.addView(row);
        
	    //add a progress bar
	    ProgressBar bar = new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
	    // Bars use a scale of 1000 so they can show tenths of a percent.
	    bar.setMax(1000);
	    
	    float scale = getResources().getDisplayMetrics().density;
	    // 4 dp converted to pixels, for example 8 px at density 2.0.
	    int dimensionInDp = (int) (4.0f * scale);
	
	    ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,dimensionInDp);
	    time_table.addView(bar,llp);
    	
        //now add rest of the data to the table
    	for (int i=0; i < time_size; i++ ) {
    		
    		ArrayList<int[]> times_all = cpu_state_times.get(0);

    		row = new TableRow(this);
    		// Even rows get the background colour. This striping is applied again after sorting.
    		if (i%2 == 0)
    			row.setBackgroundColor(back_color);
            
    		textView = new TextView(this);
            
            textView.setText(ccc71_utils.getMhz(times_all.get(i)[0]));
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(font_size);
            textView.setId(COL_FREQS);
            textView.setOnClickListener(OnSortClick);
            row.addView(textView,pl);

            ccc71_piechartitem pc = new ccc71_piechartitem();
            // Colours spread from BASE_COLOR toward BASE_COLOR+TOTAL_SHIFT. With time_size 4, row
            // 0 adds 0x222200 and row 3 adds the full 0x888800.
            pc.Color = BASE_COLOR + TOTAL_SHIFT*(i+1)/time_size;
            items.add(pc);
            textView.setTextColor(pc.Color);

            for (int cpu = 0; cpu < count; cpu++) {

	            ArrayList<int[]> times = cpu_state_times.get(cpu);
            		
		            // Durations are measured from the baseline when one exists for this CPU, and
		            // negative differences are clamped to zero.
		            if (reset_cpu_state_times.size() > cpu) {
		            	ArrayList<int[]> reset_times = reset_cpu_state_times.get(cpu);
		            	//time spent in this state since the reset
		            	textView = new TextView(this);
		            	long duration = (times.get(i)[1] - reset_times.get(i)[1])*10L;
		            	if (duration < 0)
		            		duration = 0;
		            	textView.setText(ccc71_utils.getDurationMs(duration));
		            	pc.Count += duration; //sum for percentages
	        			total_time += duration;
		            }
		            else { 
		        		textView = new TextView(this);
		        		// With no baseline for this CPU, the raw counter total is used.
		        		long duration = times.get(i)[1] * 10L;
		                textView.setText(ccc71_utils.getDurationMs(duration));
		            	pc.Count += duration; //sum for percentages
	        			total_time += duration;
		  		}
	                textView.setGravity(Gravity.RIGHT);
	                textView.setTextSize(font_size);
	                textView.setId(COL_CPUx+cpu);
	                textView.setOnClickListener(OnSortClick);
	                lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
	                lp.setMargins(10, 0, 10, 0);
		            row.addView(textView,lp);
            
           }
            
	        time_table.addView(row);
	        
            //add a progress bar
	        bar = new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
	        bar.setMax(1000);
	        llp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,dimensionInDp);
	        time_table.addView(bar,llp);
        }
        
        //add percentages now that we've summed all the times
        int pc_size = items.size();
    	// Walks items in order, so item 0, the offline entry, goes to child 2 and item k goes to
    	// child 2k+2, with each bar one child after its row.
    	for (int i=1; i<pc_size+1; i++) {
    		// Children that are not rows are skipped before the cast.
    		View child = time_table.getChildAt(i*2);
    		if (!TableRow.class.isInstance(child))
    			continue;
    		row = (TableRow) child;
    		ccc71_piechartitem pc = items.get(i-1);
    		// The value is in tenths of a percent: 250 of 1000 shows "25" and fills the bar a
    		// quarter of the way.
    		int perc = (int) (1000L*pc.Count/total_time);
    		textView = new TextView(this);
    		textView.setText(ccc71_utils.getPercentageInt(perc/10));
    		textView.setGravity(Gravity.CENTER);
    		textView.setTextSize(font_size);
    		textView.setId(COL_PERCENT);
    		textView.setOnClickListener(OnSortClick);
    		lp.setMargins(5, 0, 5, 0);
    		row.addView(textView,al);
    		
	        bar = (ProgressBar) time_table.getChildAt(i*2+1);
	        bar.setProgress(perc);
    	}
        // From here rows are moved only when a CPU or the percent column is chosen.
        int biggestColumn = selected_column;
        // The frequency rows keep the kernel's order under the frequencies column; under % or a
        // CPU they are sorted biggest first. Each row with its bar moves above the first sorted
        // row with a smaller value; the offline row stays on top.
        if (biggestColumn != COL_FREQS) {
        	// Negative for COL_PERCENT, which then sorts by the summed count of each row.
        	int cpu = biggestColumn - COL_CPUx;
        	ArrayList<Long> sorted = new ArrayList<Long>();
        	for (int i = 0; i < time_size; i++) {
        		// A CPU column sorts by raw counter difference from the baseline, clamped at zero
        		// and left unscaled, which keeps the same order.
        		long value = cpu < 0 ? items.get(i + 1).Count : Math.max(0, cpu_state_times.get(cpu).get(i)[1]
        				- (reset_cpu_state_times.size() > cpu ? reset_cpu_state_times.get(cpu).get(i)[1] : 0));
        		int j = 0;
        		// Insertion point is after every earlier value that is greater or equal, so ties
        		// keep kernel order. Example: values 3, 7, 5 give positions 0, 0, 1 and the final
        		// order 7, 5, 3.
        		while (j < i && sorted.get(j) >= value)
        			j++;
        		sorted.add(j, value);
        		// Rows after i have not moved yet, so row i still sits at 4+2i. Moving it to 4+2j
        		// with j no greater than i leaves the later rows in place.
        		View moved = time_table.getChildAt(4 + i*2);
        		bar = (ProgressBar) time_table.getChildAt(5 + i*2);
        		time_table.removeViews(4 + i*2, 2);
        		time_table.addView(moved, 4 + j*2);
        		time_table.addView(bar, 5 + j*2);
        	}
        	// Striping is redone because moving rows breaks the alternate colours set when each
        	// row was added.
        	for (int i = 0; i < time_size; i++)
        		time_table.getChildAt(4 + i*2).setBackgroundColor(i%2 == 0 ? back_color : 0);
        }
 		//update pie chart
        pie_chart_view.setData(items, false);
    }
}
