/*
 * Holds one pie slice; ccc71_piechartview reads Color and Count to fill it and size it.
 */
package ccc71.utils;

public class ccc71_piechartitem {

	public int Color;
	public long Count;
	public float Percent;
	public String Label;
	
	public ccc71_piechartitem() {
	}
	
	public ccc71_piechartitem(int pColor) {
		Color = pColor;
	}
	
	public ccc71_piechartitem(int pColor, long pCount) {
		Color = pColor;
		Count = pCount;
	}
}
