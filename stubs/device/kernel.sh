# Stand-in for the phone kernel's side of the /sys files whose reading differs from what is
# written to them. The shell of the device's su sources this file (BASH_ENV) and, before each
# command and on exit, gives those files what the kernel would:
#  - /sys/block/mmcblk0|1/queue/scheduler: a scheduler name written becomes the bracketed choice
#    of "noop deadline cfq"; any other text leaves the previous choice;
#  - cpu0/cpufreq/UV_mV_table: the offsets written, one per row of frequency_voltage_table in its
#    order, set that table's current voltage to its stock voltage less the offset.
# What the kernel last accepted is kept in $DEVICE_STANDIN/kernel.
export -n BASH_ENV
_device_kernel() {
	local s=$? b w l k=$DEVICE_STANDIN/kernel f=/sys/devices/system/cpu/cpu0/cpufreq
	[ -d "$k" ] || return $s
	for b in mmcblk0 mmcblk1; do
		[ -e /sys/block/$b/queue/scheduler ] || continue
		read -r w < /sys/block/$b/queue/scheduler
		read -r l < "$k/$b"
		[ "$w" = "$l" ] && continue
		l=" noop deadline cfq "
		[[ $l == *" $w "* ]] && l=${l/ $w / [$w] } && l=${l# } && echo "${l% }" > "$k/$b"
		cat "$k/$b" > /sys/block/$b/queue/scheduler
	done
	[ -e $f/UV_mV_table ] || return $s
	read -r w < $f/UV_mV_table
	read -r l < "$k/uv"
	if [ "$w" != "$l" ]; then
		local o=($w) i=0 fr st cu
		while read -r fr st cu; do
			echo "$fr $st $((st - ${o[i]:-$((st - cu))}))"
			i=$((i + 1))
		done < $f/frequency_voltage_table > "$k/table"
		cat "$k/table" > $f/frequency_voltage_table
		echo "$w" > "$k/uv"
	fi
	return $s
}
trap _device_kernel DEBUG EXIT
