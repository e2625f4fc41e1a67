/*
 * Holds boot settings for the CPU, the SD card, memory autokill and a frequency/voltage table, and
 * converts them to and from one underscore-separated string. toString writes seven fields in the
 * order governor, min, max, cache, limits, table, scheduler. The string constructor reads as many
 * fields as are present, so shorter strings still parse. The validity checks treat 0 and null as
 * unset.
 */
package ccc71.newpmw.control;

public class pmw_boot_control_data {
	public String governor;
	public int min_frequency;
	public int max_frequency;
	public int sd_read_cache_size;
	public String sd_io_scheduler = null;
	public String memory_autokill_limits;
	public int[][] frequency_voltage_table;
	
	public pmw_boot_control_data() {
		super();
	}
	
	public pmw_boot_control_data(String input) {
		if (input == null) return;
		if (input.length() == 0) return;
		String[] values = input.split("_");
		// Fewer than three fields leaves every field at its default, null or 0.
		if (values.length < 3) return;
		
		//CPU line
		governor = values[0];
		try {
			min_frequency = Integer.parseInt(values[1]);
			max_frequency = Integer.parseInt(values[2]);
		} catch (Exception e) {
			// A bad number in either frequency zeroes both, which isCpuValid then rejects.
			min_frequency = 0;
			max_frequency = 0;
		}
		
		if (values.length >= 5) {
			//SD & autokill limit line
			try {
				sd_read_cache_size = Integer.parseInt(values[3]);
				// The text "null" is how toString writes no limits.
				memory_autokill_limits = values[4].equals("null") ? null : values[4];
			} catch (Exception e) {
				sd_read_cache_size = 0;
				memory_autokill_limits = null;
			}
		}
		
		if (values.length >= 6) {
			// Frequency/voltage table
			int M = 0;
			int N = 0;
			// More than one x leaves the table null, since neither branch below matches.
			String[] freq_data = values[5].split("x");
			if (freq_data.length == 1) {
				// No dimension prefix: frequency/voltage pairs in a table of width 3
				M = 3;
				String[] freq_mV = values[5].split("=");
				// Example: "245760=1050=384000=1100" gives N=2, with rows {245760,1050,0} and
				// {384000,1100,0}; an odd trailing value is dropped by the integer division.
				N = freq_mV.length / 2;
				try {
					frequency_voltage_table = new int[N][M];
					for (int i=0; i<N; i++) {
						frequency_voltage_table[i][0] = Integer.parseInt(freq_mV[i*2 + 0]);
						frequency_voltage_table[i][1] = Integer.parseInt(freq_mV[i*2 + 1]);
					}
				} catch (Exception e) {
					frequency_voltage_table = null;
				}
			} else if (freq_data.length == 2) {
				// Dimension exist
				String[] freq_mV = freq_data[1].split("=");
				try {
					M = Integer.parseInt(freq_data[0]);
					// Example: "3x245760=1000=0=" splits into three values because split drops the
					// trailing empty one, so M=3 and N=1. A width of 0 throws on the division and
					// is caught, leaving the table null.
					N = freq_mV.length / M;
					frequency_voltage_table = new int[N][M];
					for (int i=0; i<N; i++) {
						for (int j=0; j<M; j++) {
							frequency_voltage_table[i][j] = Integer.parseInt(freq_mV[i*M + j]);
						}
					}
				} catch (Exception e) {
					frequency_voltage_table = null;
				}
			}
		}
		
        if (values.length >= 7) {
          // SD IO Scheduler
          sd_io_scheduler = values[6].equals("null") ? null : values[6];
        }

	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(governor);
		sb.append("_");
        sb.append(min_frequency);
		sb.append("_");
        sb.append(max_frequency);
		sb.append("_");
        sb.append(sd_read_cache_size);
		sb.append("_");
        sb.append(memory_autokill_limits);
		sb.append("_");
		// A null or empty table writes nothing here, giving "__"; parsing that back yields a
		// zero-row table rather than null.
		if (frequency_voltage_table != null && frequency_voltage_table.length != 0) {
			// Every row is written with the first row's width, which the parser reads back as M.
			int M = frequency_voltage_table[0].length;
			sb.append(M);
			sb.append("x");
			int N = frequency_voltage_table.length;
			for (int i=0; i<N; i++) {
				for (int j=0; j<M; j++) {
					sb.append(frequency_voltage_table[i][j]);
					sb.append("=");
				}
			}
		}
		sb.append("_");
        sb.append(sd_io_scheduler);
        return sb.toString();
	}
	
	public boolean isCpuValid() {
		return (governor != null
				&& min_frequency != 0
				&& max_frequency != 0);
	}

	public boolean isSDValid() {
		return (sd_read_cache_size != 0);
	}
	
    public boolean isIOValid() {
      return (sd_io_scheduler != null);
    }

	public boolean isMemoryValid() {
		return (memory_autokill_limits != null && memory_autokill_limits.length() != 0);
	}

}
