/*
 * Orders pmw_process_details objects according to the sortBy bit flags. Null entries sort last,
 * and SortNone orders by descending pid. Otherwise each set flag is tried in a fixed order, no
 * matter how the flags were combined, and the first nonzero difference decides.
 */
package ccc71.pmw.data;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class pmw_process_comparator<K> implements Comparator<K> {
	public final static int SortNone 				= 0;
	public final static int SortUsage 				= 0x01;
	public final static int SortService 			= 0x02;
	public final static int SortImportance 			= 0x04;
	public final static int SortTotalUsage 			= 0x08;
	public final static int SortStartTime			= 0x10;
	public final static int SortTotalConsumption 	= 0x20;
	public final static int SortMemory				= 0x40;
	public final static int SortName 				= 0x80;

	public pmw_system_details systemDetails = null;
	public long up_time = 0; // time since last boot
	public int sortBy = SortNone;
	private Collator stringComparator = Collator.getInstance(Locale.getDefault());

	@Override
	public int compare(K object0, K object1) {
		pmw_process_details pmd0 = (pmw_process_details)object0;
		pmw_process_details pmd1 = (pmw_process_details)object1;
		int diff = 0;

		if (pmd0 == null && pmd1 == null)
			return 0;
		if (pmd0 == null)
			return 1;
		if (pmd1 == null)
			return -1;


		if (sortBy == SortNone)
			return pmd1.int_pid - pmd0.int_pid;

		if ((sortBy & SortService) != 0) {
			// services first
			diff = (pmd1.service?1:0) - (pmd0.service?1:0);
			if (diff != 0)
				return diff;
		}
		if ((sortBy & SortImportance) != 0) {
			// Importance sorts ascending; usage, total usage, consumption and memory below sort
			// descending, and start time ascending.
			diff = pmd0.importance - pmd1.importance;
			if (diff != 0)
				return diff;
		}	
		if ((sortBy & SortUsage) != 0) {
			diff = (int)(pmd1.new_time - pmd0.new_time);
			if (diff != 0)
				return diff;
		}
		if ((sortBy & SortTotalUsage) != 0) {
			diff = (int)(pmd1.total_time - pmd0.total_time);
			if (diff != 0)
				return diff;
		}
		if ((sortBy & SortStartTime) != 0) {
			diff = (int)(pmd0.start_time - pmd1.start_time);
			if (diff != 0)
				return diff;
		}
		if ((sortBy & SortTotalConsumption) != 0) {
			// Consumption scales total_time by 10000 over the time since start: total_time 50,
			// start 500 and up_time 1000 give 50*10000/500 = 1000. The step is skipped when either
			// start time equals up_time, which avoids dividing by zero.
			if (up_time != pmd0.start_time && up_time != pmd1.start_time) {
				int val0 = (int)((pmd0.total_time*10000)/(up_time-pmd0.start_time));
				int val1 = (int)((pmd1.total_time*10000)/(up_time-pmd1.start_time));
				diff = val1-val0;
				if (diff != 0) {
					return diff;
				}
			}
		}
		if ((sortBy & SortMemory) != 0) {
			// memory use in descending order
			diff = pmd1.memory_total - pmd0.memory_total;
			if (diff != 0)
				return diff;
		}
		// Reached whether or not SortName is set: it compares the locale-aware friendly name
		// first, then the raw name as a tie-break.
		diff = stringComparator.compare(pmd0.friendly_name, pmd1.friendly_name);
		if (diff == 0)
			diff = pmd0.name.compareTo(pmd1.name);
		return diff;
	}
}
