/*
 * Holds string keys for tab and link colours as public constants, with no methods or state. Each
 * value is the constant's own name after the shared prefix org-eclipse-ui-workbench-. Renaming a
 * constant therefore leaves its key unchanged, and the key text has to be edited separately.
 */
package com.jf.serialscreen.rcp.window.util;

public class ThemeHelper {
	/**
	 * The inactive group has nine keys: the unselected-tab gradient start and end, the tab
	 * background start and end, the outer and inner keylines, the outline, and the unselected and
	 * selected text colours.
	 */
	public static final String INACTIVE_UNSELECTED_TABS_COLOR_START = "org-eclipse-ui-workbench-INACTIVE_UNSELECTED_TABS_COLOR_START";
	public static final String INACTIVE_UNSELECTED_TABS_COLOR_END = "org-eclipse-ui-workbench-INACTIVE_UNSELECTED_TABS_COLOR_END";
	public static final String INACTIVE_TAB_BG_START = "org-eclipse-ui-workbench-INACTIVE_TAB_BG_START";
	public static final String INACTIVE_TAB_BG_END = "org-eclipse-ui-workbench-INACTIVE_TAB_BG_END";
	public static final String INACTIVE_TAB_OUTER_KEYLINE_COLOR = "org-eclipse-ui-workbench-INACTIVE_TAB_OUTER_KEYLINE_COLOR";
	public static final String INACTIVE_TAB_INNER_KEYLINE_COLOR = "org-eclipse-ui-workbench-INACTIVE_TAB_INNER_KEYLINE_COLOR";
	public static final String INACTIVE_TAB_OUTLINE_COLOR = "org-eclipse-ui-workbench-INACTIVE_TAB_OUTLINE_COLOR";
	public static final String INACTIVE_TAB_UNSELECTED_TEXT_COLOR = "org-eclipse-ui-workbench-INACTIVE_TAB_UNSELECTED_TEXT_COLOR";
	public static final String INACTIVE_TAB_SELECTED_TEXT_COLOR = "org-eclipse-ui-workbench-INACTIVE_TAB_SELECTED_TEXT_COLOR";
	/**
	 * The active group matches the inactive group name for name, with ACTIVE in place of INACTIVE.
	 */
	public static final String ACTIVE_UNSELECTED_TABS_COLOR_START = "org-eclipse-ui-workbench-ACTIVE_UNSELECTED_TABS_COLOR_START";
	public static final String ACTIVE_UNSELECTED_TABS_COLOR_END = "org-eclipse-ui-workbench-ACTIVE_UNSELECTED_TABS_COLOR_END";
	public static final String ACTIVE_TAB_BG_START = "org-eclipse-ui-workbench-ACTIVE_TAB_BG_START";
	public static final String ACTIVE_TAB_BG_END = "org-eclipse-ui-workbench-ACTIVE_TAB_BG_END";
	public static final String ACTIVE_TAB_OUTER_KEYLINE_COLOR = "org-eclipse-ui-workbench-ACTIVE_TAB_OUTER_KEYLINE_COLOR";
	public static final String ACTIVE_TAB_INNER_KEYLINE_COLOR = "org-eclipse-ui-workbench-ACTIVE_TAB_INNER_KEYLINE_COLOR";
	public static final String ACTIVE_TAB_OUTLINE_COLOR = "org-eclipse-ui-workbench-ACTIVE_TAB_OUTLINE_COLOR";
	public static final String ACTIVE_TAB_UNSELECTED_TEXT_COLOR = "org-eclipse-ui-workbench-ACTIVE_TAB_UNSELECTED_TEXT_COLOR";
	public static final String ACTIVE_TAB_SELECTED_TEXT_COLOR = "org-eclipse-ui-workbench-ACTIVE_TAB_SELECTED_TEXT_COLOR";
	
	/**
	 * There are only three no-focus keys: the background start, the background end and the
	 * selected text colour. This state has no keyline, outline or unselected-text entries.
	 */
	public static final String ACTIVE_NOFOCUS_TAB_BG_START = "org-eclipse-ui-workbench-ACTIVE_NOFOCUS_TAB_BG_START";
	public static final String ACTIVE_NOFOCUS_TAB_BG_END = "org-eclipse-ui-workbench-ACTIVE_NOFOCUS_TAB_BG_END";
	public static final String ACTIVE_NOFOCUS_TAB_SELECTED_TEXT_COLOR = "org-eclipse-ui-workbench-ACTIVE_NOFOCUS_TAB_SELECTED_TEXT_COLOR";
	
	/**
	 * LINK_COLOR stands apart from the tab keys and has no active or inactive variant.
	 */
	public static final String LINK_COLOR = "org-eclipse-ui-workbench-LINK_COLOR";
}
