/*
 * Plain holder for the values used to draw one widget: the owning widget, the icon, label and
 * action settings, what to show at each edge, centre and corner, the percent flag, and the theme,
 * background and text colour.
 */
package ccc71.pmw.lib;

///////////////////////////////////////////////////////////////////////
// Helper class - contains all the data required to draw a widget
///////////////////////////////////////////////////////////////////////

public class pmw_widget_data {
	public pmw_widget pw;
	public int icon;
	public int icon_top;
	public int show_label;
	public int action_label;
	public boolean show_label_bg;
	public int action;
	public int top;
	public int left;
	public int bottom;
	public int right;
	public int center;
	public int top_left;
	public int top_right;
	public int bottom_left;
	public int bottom_right;
	public boolean show_percent;
	public int theme;
	public int bg_type;
	public int text_color;
} ;
