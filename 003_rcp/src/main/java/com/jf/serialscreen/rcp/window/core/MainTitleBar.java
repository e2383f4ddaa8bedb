/*
 * Runs the main window's title bar. It holds a menu button on the left, a row of project tabs, a
 * button that asks listeners to open a project, and the inherited bar buttons on the right. Docked
 * tabs and detached SimplePanel windows together count toward a cap of five projects, and the open
 * button is hidden once that cap is reached. Dragging a tab out of the tab strip tears it off into
 * a SimplePanel that follows the cursor through a self-rescheduling timer, and addTitleItem docks
 * such a panel back in at the cursor position. Each tab carries a recency index, kept compact by
 * updateTitleItems, which close and detachTab use to reselect the previously used tab; menu,
 * select, close and open requests are forwarded to the registered WindowBarListeners, which can
 * veto a close.
 */
package com.jf.serialscreen.rcp.window.core;

import com.jf.serialscreen.rcp.resources.ImageService;
import com.jf.serialscreen.rcp.resources.MenuService;
import com.jf.serialscreen.rcp.resources.RCPResources;
import com.jf.serialscreen.rcp.util.LanguageProvider;
import com.jf.serialscreen.rcp.window.listener.WindowBarListener;
import com.jf.serialscreen.rcp.window.vo.MenuEntity;
import com.jf.serialscreen.rcp.window.vo.MenuItemEntity;
import com.jf.serialscreen.rcp.window.vo.MenuItemModel;
import com.jf.serialscreen.rcp.window.vo.ProjectRecords;
import com.jf.serialscreen.rcp.window.vo.WindowConstant;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class MainTitleBar extends WindowTitleBar {

	/**
	 * Cached display used by the cursor-following timer below.
	 */
	private Display display = this.getDisplay();
	
	private MenuButton menuButton;
	
	private Point menuBarSize;
	
	private CrossButton crossButton;
	
	private Point crossButtonSize;
	
	/**
	 * Cap on open projects; it counts both docked tabs and detached panels, see getProjectSize.
	 */
	private static final int projectMaximum = 5;
	
	/**
	 * Docked project tabs in left-to-right order; the layout places them in this order and
	 * addTitleItem inserts into it by cursor position.
	 */
	private List<TitleItem> projectItems = new ArrayList<TitleItem>(projectMaximum);
	
	/**
	 * Offset from the cursor to the dragged panel's top-left corner; (-1, -1) means it has not
	 * been captured for the current drag, and titleItemDragExit resets it to that.
	 */
	private Point control = new Point(-1, -1);
	
	/**
	 * Recently opened projects shown under the Recent menu; this class only reads it, so callers
	 * fill it through getRecents.
	 */
	private List<ProjectRecords> recents = new ArrayList<ProjectRecords>(projectMaximum);
	
	/**
	 * Panel being dragged after a tear-off, or null when no drag is in progress; the timer below
	 * keeps running only while it is set and not disposed.
	 */
	private SimplePanel currentSimplePanel;
	
	/**
	 * Detached project windows; simplePanelDisposeListener removes each one when its panel is
	 * disposed.
	 */
	private List<SimplePanel> simplePanels = new ArrayList<SimplePanel>(projectMaximum -1);
	
	/**
	 * Orders tabs by recency index, highest first, so updateTitleItems can renumber them from the
	 * top down.
	 */
	private Comparator<TitleItem> comparator = new Comparator<TitleItem>() {
		
		@Override
		public int compare(TitleItem o1, TitleItem o2) {
			int index1 = o1.getIndex();
			int index2 = o2.getIndex();
			return index1 > index2 ? -1 : 1;
		}
	};
	
	/**
	 * Keeps simplePanels in step with disposal and frees a project slot, so the open button can
	 * reappear when a detached panel closes.
	 */
	Listener simplePanelDisposeListener = event -> {
		switch (event.type) {
		case SWT.Dispose:
			if(simplePanels.contains(event.widget)) {
				simplePanels.remove(event.widget);
				// The open button may already be gone when the whole bar is being disposed.
				if (!crossButton.isDisposed()) {
					crossButton.setVisible(!isProjectFull());
					layout();
				}
			}
			break;
		default:
			break;
		}
	};
	
	/**
	 * Moves the dragged panel to follow the cursor at the captured offset and reschedules itself
	 * with zero delay, so it runs on each pass of the event loop; clearing or disposing
	 * currentSimplePanel ends the loop.
	 */
	Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			if(currentSimplePanel != null && !currentSimplePanel.isDisposed()) {
				Point p = display.getCursorLocation();
				currentSimplePanel.setLocation(p.x - control.x, p.y - control.y);
				display.timerExec(0, runnable);
			}
		}
	};
	
	/**
	 * Handles drag, drop and close for every tab; createTitleItem registers it for these events.
	 */
	Listener titleListener = event -> {
		switch (event.type) {
		case SWT.MouseUp:
			// Only a left-button release ends a drag.
			if (event.button != 1) { return; }
			titleItemDragExit(event);
		break;
		case SWT.MouseMove:
			if(!this.isProgramBlocked()) {
				// A lone tab is not torn off, so the main window keeps at least one docked tab
				// through a drag.
				if(projectItems.size() > 1) {
					if ((event.stateMask & SWT.BUTTON1) != 0) {
						// The offset is captured on the first move of a drag and reused until
						// titleItemDragExit resets it.
						control.x = control.x == -1 ? event.x + spacing : control.x;
						control.y = control.y == -1 ? event.y + spacing : control.y;
						Point cursorLocation = event.display.getCursorLocation();
						// Tear-off happens once per drag, and only after the cursor leaves the
						// docked tab strip, compared in display coordinates.
						if(currentSimplePanel == null && !getItemRectangle(false).contains(cursorLocation)) {
							TitleItem barItem = (TitleItem) event.widget;
							// The dirty flag is read before detaching so the panel's own tab can
							// show the same unsaved state.
							boolean dirty = barItem.isDirty();
							currentSimplePanel = new SimplePanel(shell, this.getBackground());
							currentSimplePanel.createContent((E4WindowPanel) shell.getData(E4WindowPanel.class.getSimpleName()), barItem);
							currentSimplePanel.addListener(SWT.Dispose, simplePanelDisposeListener);
							SimpleTitleBar simpleTitleBar = currentSimplePanel.getAdapter(SimpleTitleBar.class);
							if(!maxBarButton.isMaximized()) {
								updateShellBounds();
							}
							// The detached title bar reports to the same listeners, so its menu,
							// close and open requests still reach the application.
							for(WindowBarListener listener : windowBarListeners) {
								simpleTitleBar.addWindowBarListener(listener);
							}
							// When the main window is maximized, the panel takes the stored
							// controlPoint size instead.
							if(maxBarButton.isMaximized() && controlPoint != null) {
								currentSimplePanel.setSize(controlPoint.width, controlPoint.height);
							}
							
							if(dirty) {
								TitleItem adapter = currentSimplePanel.getAdapter(TitleItem.class);
								adapter.setDirty(dirty);
							}
							
							// The panel is registered before detachTab, so the project count, and
							// with it the open button, stays the same during the move.
							simplePanels.add(currentSimplePanel);
							detachTab(barItem);
							currentSimplePanel.setLocation(cursorLocation.x - control.x, cursorLocation.y - control.y);
							currentSimplePanel.open();
							// Starts the cursor-following loop in runnable.
							event.display.timerExec(0, runnable);
							event.doit = false;
						}
					}
				}
			}
			break;
		case SWT.MouseExit:
			titleItemDragExit(event);
			break;
		case SWT.Close:
			// Every listener sees the same event, and any of them may clear doit to keep the tab
			// open.
			WindowBarEvent e = new WindowBarEvent(this);
			e.widget = this;
			e.time = event.time;
			e.item = event.widget;
			e.doit = true;
			for(WindowBarListener listener : windowBarListeners) {
				listener.close(e);
			}
			
			if(e.doit) {
				close((TitleItem) event.widget);
			}
			break;
		default:
			break;
		}
	};
	
	MainTitleBar(Shell shell, Composite parent, int style) {
		super(shell, parent, style);
	}
	
	@Override
	public void createControl(int style, Color normalColor) {
		
		// Menu button and open button are sized to contentHeight so they match the tab row.
		menuButton = new MenuButton(this);
		menuButton.addListener(TitleItem.MENU_SELECTION, listener);
		menuBarSize = menuButton.computeSize(SWT.DEFAULT, contentHeight);
		
		int iconSize = 15;
		crossButton = new CrossButton(this, iconSize, contentHeight);
		crossButtonSize = crossButton.computeSize(SWT.DEFAULT, contentHeight);
		crossButton.setBackground(normalColor);
		crossButton.addListener(SWT.Selection, listener);
		
		menuButton.setLocation(spacing, spacing);
		
		// Tabs start right of the menu button, with one spacing on each side of it.
		int itemx = menuBarSize.x + spacing + spacing;
		
		int itemy = spacing;
		
		ImageConstant.createImage(shell.getDisplay(), style, normalColor, iconSize, menuBarSize.y + spacing * 2);
		
		// Each layout pass recomputes every position: bar buttons from the right edge, tabs from
		// itemx, then the open button after the last tab.
		setLayout(new Layout() {
			
			@Override
			protected void layout(Composite composite, boolean flushCache) {
				
				Point windowTitleBarSize = composite.getSize();
				
				int x = itemx;
				int y = itemy;
				
				int barButtonx = windowTitleBarSize.x;
				int barButtony = 0;
				// Bar buttons are stacked leftward from the right edge in fixed 50-pixel steps,
				// the last button outermost.
				for(int i = barButtons.size()-1; i >= 0; i--) {
					TitleButton titleButton = barButtons.get(i);
					titleButton.setLocation(barButtonx - 50, barButtony);
					barButtonx = barButtonx - 50;
				}
				
				int projectItemLength = projectItems.size();
				
				// 150 pixels on the right are held back from the tab row.
				int remainingWidth = windowTitleBarSize.x - x - 150;
				
				boolean projectFull = isProjectFull();
				
				if(projectItemLength != 0) {
					
					// Worked example: bar width 1000 and itemx 40 leave 810; with 3 tabs, spacing
					// 4 and an open button 30 wide, (810 - 30 - 16) / 3 = 254, then capped at
					// maxProjectWidth. Negative room is clamped to 0, so tabs shrink to zero width
					// instead of overlapping the buttons.
					int allSpacing = (projectItemLength + 1) * spacing;
					
					/*剩余宽度平分给各项目标签，最大maxProjectWidth*/
					int currentProjectWidth = Math.min(Math.max(
							remainingWidth - (projectFull ? 0 : crossButtonSize.x) - allSpacing, 0)/ projectItemLength, maxProjectWidth);
					
					for(int i = 0; i < projectItemLength; i++) {
						TitleItem titleItem = projectItems.get(i);
						titleItem.setBounds(x, y, currentProjectWidth, menuBarSize.y);
						x = x + currentProjectWidth + spacing;
					}
				}
				
				// This layout only ever hides the button; callers show it again through
				// crossButton.setVisible(!isProjectFull()).
				if (!projectFull) {
					crossButton.setLocation(x, (windowTitleBarSize.y-crossButtonSize.y)/2);
				}else {
					crossButton.setVisible(false);
				}
			}
			
			@Override
			protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
				// Delegates to this bar's computeSize override, which also resizes the children.
				return composite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			}
		});
		
		// The layout is installed before the superclass finishes building the bar.
		super.createControl(style, normalColor);
	}
	
	@Override
	public void selectionListener(WindowBarEvent e, Event event) {
		
		// Routes selection events from the bar's own controls; e is prepared by the caller.
		if (event.widget == crossButton) {
			for(WindowBarListener listener : windowBarListeners) {
				listener.open(e);
			}
			return;
		}
		
		if(event.widget == menuButton) {
			e.data = event.data;
			for(WindowBarListener listener : windowBarListeners) {
				listener.menu(e);
			}
			return;
		}
		
		// Listeners hear of the click before the tab is selected; focus moves to the tab's
		// PanelComposite only when the selection actually changed.
		if (event.widget instanceof TitleItem) {
			for(WindowBarListener listener : windowBarListeners) {
				listener.select(e);
			}
			
			e.doit = true;
			TitleItem titleItem = (TitleItem) event.widget;
			if(selection(titleItem)) {
				PanelComposite dataComposite = (PanelComposite)titleItem.getData();
				dataComposite.setFocus();
			}
		}
	}
	
	/**
	 * Returns, in display coordinates, the docked tab strip (full false) or the whole space
	 * between the menu button and the bar buttons (full true); positions start from the shell
	 * location, so the bar is taken to sit at the shell's top-left. Example: three tabs 100 wide
	 * with spacing 4 give width 3 * 104 - 4 = 308. With no tabs the rectangle is empty, so any
	 * cursor counts as outside it.
	 */
	public Rectangle getItemRectangle(boolean full) {
		
		Rectangle rectangle = new Rectangle(0, 0, 0, 0);
		
		Point location = shell.getLocation();
		
		int menuWidth = menuBarSize.x + spacing * 2;
		
		if(full) {
			
			Point size = shell.getSize();
			
			int barButtonsWidth = 0;
			for(TitleButton titleButton : barButtons) {
				barButtonsWidth = barButtonsWidth + titleButton.getSize().x;
			}
			
			rectangle.width = size.x - menuWidth - spacing - barButtonsWidth;
			
			rectangle.height = contentHeight;
		}else {
			if(!projectItems.isEmpty()) {
				for(TitleItem item : projectItems) {
					Point size = item.getSize();
					rectangle.width = rectangle.width + size.x + spacing;
				}

				rectangle.height = contentHeight;
				
				rectangle.width = rectangle.width - spacing;
			}else {
				rectangle.height = 0;
				rectangle.width = 0;
			}
		}
		
		rectangle.x = location.x + menuWidth;
		rectangle.y = location.y + spacing;
		
		return rectangle;
	}
	
	/**
	 * Fires SWT.Selection on the bar even when the tab is already current, then returns true only
	 * if the selection changed, after updating tab flags and recency indices.
	 */
	public boolean selection(TitleItem item) {
		
		Event evt = new Event();
		evt.widget = this;
		evt.item = item;
		this.notifyListeners(SWT.Selection, evt);
		
		if(isSelection(item)) {
			return false;
		}
		
		updateTitleItems(item);
		
		return true;
	}
	
	private boolean isSelection(TitleItem barItem) {
		if(barItem == null) {
			return false;
		}
		
		TitleItem selection = getSelection();
		
		return barItem.equals(selection);
	}
	
	/**
	 * Returns the first tab flagged as selected, or null when none is.
	 */
	public TitleItem getSelection() {
		
		if(projectItems.isEmpty()) {
			return null;
		}
		
		Optional<TitleItem> optional = projectItems.stream().filter(item->item.isSelect()).findFirst();
		
		if(optional.isPresent()) {
			return optional.get();
		}
		
		return null;
	}
	
	/**
	 * Makes selectItem the only selected tab and renumbers every index by recency, from 0 for the
	 * least recent up to size - 1 for selectItem. Example: A=0, B=1, C=2 and A is selected: A gets
	 * 3, the descending order is A, C, B, so A=2, C=1, B=0.
	 */
	private void updateTitleItems(TitleItem selectItem) {
		int index = 0;
		int size = projectItems.size();
		for(int i = 0; i < size; i++) {
			TitleItem item = projectItems.get(i);
			index = Math.max(item.getIndex(), index);
			if(item.equals(selectItem)) {
				item.select(true);
			}else if(item.isSelect()) {
				item.select(false);
			}
		}
		
		// One above the current maximum puts selectItem first in the descending sort.
		selectItem.setIndex(index + 1);
		
		List<TitleItem> list = new ArrayList<>(projectItems);
		list.sort(comparator);
		
		for(TitleItem item : list) {
			size--;
			item.setIndex(size);
		}
	}
	
	public List<TitleItem> getProjectItems(){
		return projectItems;
	}
	
	/**
	 * Removes a torn-off tab from the strip and hides it instead of disposing it, then reselects
	 * if needed and relayouts.
	 */
	private void detachTab(TitleItem barItem) {
		
		if(projectItems.contains(barItem)) {
			projectItems.remove(barItem);
		}
		
		// With no docked tabs left, listeners are asked to show the home page.
		if(projectItems.isEmpty()) {
			WindowBarEvent e = new WindowBarEvent(this);
			e.widget = this;
			e.doit = true;
			for(WindowBarListener listener : windowBarListeners) {
				listener.showHome(e);
			}
		}
		
		// After updateTitleItems the selected tab holds the top index, so index - 1 is the
		// previously used tab.
		int index = barItem.getIndex() - 1;
		
		boolean selection = barItem.isSelect();

		barItem.setVisible(false);
		
		crossButton.setVisible(!isProjectFull());
		
		if(projectItems.isEmpty()) {
			layout();
			return;
		}
		
		if(selection) {
			if(!projectItems.isEmpty()) {
				// Searches downward from that index for the most recently used remaining tab; tabs
				// removed earlier can leave gaps, hence the loop over lower values.
				outerFor:for(int i = index; i >= 0; i--) {
					for(int j = 0; j < projectItems.size(); j++) {
						TitleItem item = projectItems.get(j);
						if(item.getIndex() == i) {
							// Reselects through selection() rather than through the tab's own
							// Selection listener, as close does.
							selection(item);
							break outerFor;
						}
					}
				}
			}else if(!simplePanels.isEmpty()) {
				simplePanels.get(0).setActive();
			}
		}
		layout();
	}
	
	/**
	 * Closes a tab once listeners allow it: removes and disposes it, reselects the previously used
	 * tab, relayouts, then refreshes the hover state of whichever tab ends up under the cursor.
	 */
	public void close(TitleItem barItem) {
		
		if(projectItems.contains(barItem)) {
			projectItems.remove(barItem);
		}
		
		if(projectItems.isEmpty()) {
			WindowBarEvent e = new WindowBarEvent(this);
			e.widget = this;
			e.doit = true;
			for(WindowBarListener listener : windowBarListeners) {
				listener.showHome(e);
			}
		}
		
		int index = barItem.getIndex() - 1;
		
		boolean selection = barItem.isSelect();
		
		// Bounds are kept before disposal to tell whether another tab slid into the same place.
		Rectangle bounds = barItem.getBounds();

		barItem.dispose();
		
		crossButton.setVisible(!isProjectFull());
		
		if(projectItems.isEmpty()) {
			layout();
			return;
		}
		
		if(selection) {
			if(!projectItems.isEmpty()) {
				outerFor:for(int i = index; i >= 0; i--) {
					for(int j = 0; j < projectItems.size(); j++) {
						TitleItem item = projectItems.get(j);
						if(item.getIndex() == i) {
							// Unlike detachTab, reselection goes through the tab's Selection
							// listener, the same path a click takes.
							item.notifyListeners(SWT.Selection, null);
							break outerFor;
						}
					}
				}
			}else if(!simplePanels.isEmpty()) {
				simplePanels.get(0).setActive();
			}
		}
		layout();
		
		// Tabs shift after the relayout, so the tab now under the cursor gets a MouseMove to
		// update its hover display without a real mouse move.
		Control cursorControl = shell.getDisplay().getCursorControl();

		if(cursorControl != null) {
			Point cursorLocation = shell.getDisplay().getCursorLocation();
			
			// the tabs' bounds are in this title bar's coordinates
			Point control = toControl(cursorLocation);

			for(int i = 0; i < projectItems.size(); i++) {
				TitleItem titleItem = projectItems.get(i);
				if(!titleItem.isDisposed()) {
					Rectangle rectangle = titleItem.getBounds();
					if(rectangle.contains(control)) {
						// A tab that took exactly the closed tab's bounds gets an event whose data
						// is true; others get a plain notification.
						if(rectangle.equals(bounds)) {
							Event event = new Event();
							event.type = SWT.MouseMove;
							event.data = true;
							titleItem.notifyListeners(event.type, event);
						}else {
							titleItem.notifyListeners(SWT.MouseMove,null);
						}
					}
				}
				
			}
		}
	}
	
	/**
	 * Detached panels count too, so tearing off a tab frees no slot.
	 */
	public int getProjectSize() {
		return projectItems.size() + simplePanels.size();
	}
	
	public boolean isProjectFull() {
		if(this.getProjectSize() >= projectMaximum) {
			return true;
		}
		return false;
	}
	
	/**
	 * Appends the new tab at the end.
	 */
	public TitleItem createTitleItem(ProjectRecords projectRecords) {
		return createTitleItem(projectRecords, -1);
	}
	
	/**
	 * An index of -1 appends; any other index inserts there, shifting later tabs right. The new
	 * tab becomes selected and most recent without firing Selection.
	 */
	public TitleItem createTitleItem(ProjectRecords projectRecords, int index) {
		TitleItem titleItem = new TitleItem(this, projectRecords);
		titleItem.setFont(WindowConstant.font);
		titleItem.setBackground(this.getBackground());
		titleItem.addListener(SWT.Selection, listener);
		
		// The shared titleListener drives close, drag and drop.
		titleItem.addListener(SWT.Close, titleListener);
		
		titleItem.addListener(SWT.MouseMove, titleListener);
		titleItem.addListener(SWT.MouseExit, titleListener);
		titleItem.addListener(SWT.MouseUp, titleListener);
		
		if(index == -1) {
			projectItems.add(titleItem);
		}else {
			projectItems.add(index, titleItem);
		}
		
		updateTitleItems(titleItem);
		
		layout();

		// Runs after projectItems grows, so the open button hides when this tab reaches the cap.
		crossButton.setVisible(!isProjectFull());
		
		return titleItem;
	}
	
	/**
	 * Ends a drag on mouse-up or mouse-exit. If a panel was torn off, the source tab's title is
	 * disposed and the mouse-up goes to the panel's title bar; currentSimplePanel is cleared
	 * first, which also stops the following loop.
	 */
	private void titleItemDragExit(Event event) {
		control.x = control.y = -1;
		if(currentSimplePanel != null && !currentSimplePanel.isDisposed()) {
			((TitleItem)event.widget).disposeTitle();
			SimpleTitleBar simpleTitleBar = currentSimplePanel.getAdapter(SimpleTitleBar.class);
			currentSimplePanel = null;
			simpleTitleBar.onMouseUp(event);
		}
		currentSimplePanel = null;
	}
	
	/**
	 * Docks a detached panel back: moves its PanelComposite into the main panel, inserts a new tab
	 * at the cursor, links tab and content both ways, selects it and disposes the panel.
	 */
	public void addTitleItem(SimplePanel simplePanel, Point cursorLocation) {
		TitleItem item = simplePanel.getAdapter(TitleItem.class);
		E4WindowPanel windowPanel = (E4WindowPanel) shell.getData(E4WindowPanel.class.getSimpleName());
		PanelComposite control = (PanelComposite) item.getData();
		MainPanel mainPanel = windowPanel.getAdapter(MainPanel.class);
		control.setParent(mainPanel);
		
		boolean dirty = item.isDirty();
		
		ProjectRecords projectRecords = item.getProjectRecords();
		if(!projectItems.isEmpty()) {
			
			int index = -1;
			
			// Tab locations are relative to the bar; adding the shell location lets them be
			// compared with the cursor in display coordinates.
			Point shellLocation = shell.getLocation();
			
			for(int i = 0; i < projectItems.size(); i++) {
				TitleItem titleItem = projectItems.get(i);
				
				Point location = titleItem.getLocation();
				
				Point size = titleItem.getSize();
				Rectangle bounds = new Rectangle(location.x, location.y, size.x, size.y);
				bounds.x += shellLocation.x;
				bounds.y += shellLocation.y;

				try {
					if(bounds.contains(cursorLocation)) {
						// Within a tab, the left half inserts before it and the right half after
						// it. Example: tab at display x 140, width 100, cursor x 200: 200 is not
						// below 190, so the index is i + 1.
						index = cursorLocation.x < (bounds.x + bounds.width/2) ? i : i + 1;
						break;
					}else if(bounds.x > cursorLocation.x) {
						index = i;
						break;
					}
				} catch (Exception e) {
					index = -1;
					break;
				}
			}
			
			item = createTitleItem(projectRecords, index);
		}else {
			item = createTitleItem(projectRecords);
		}

		if(dirty) {
			item.setDirty(dirty);
		}
		
		item.setData(control);
		control.setData(item);
		
		mainPanel.select(control);
		
		// Block-once is switched off only for the disposal of the panel and switched on again
		// right after.
		control.setBlockOnce(false);
		
		// Disposing the panel fires simplePanelDisposeListener, which drops it from simplePanels
		// and recomputes the open button, since createTitleItem still counted it.
		simplePanel.dispose();
		
		control.setBlockOnce(true);
		
		shell.setActive();
	}
	
	/**
	 * With both hints default, sizes each tab, the menu button and the open button at
	 * contentHeight and applies those sizes, adds one spacing between and around them, then adds
	 * the bar buttons' widths. Example: two tabs make four controls and five spacings. Otherwise
	 * wHint is the width; the height is always the bar's height.
	 */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		int width = 0;
		if(wHint == SWT.DEFAULT && hHint == SWT.DEFAULT) {
			List<Control> titleItems = new ArrayList<>(projectItems);
			titleItems.add(menuButton);
			titleItems.add(crossButton);
			
			int size = titleItems.size();
			for(int i = 0; i < size; i++) {
				Control control = titleItems.get(i);
				Point computeSize = control.computeSize(SWT.DEFAULT, contentHeight);
				control.setSize(computeSize);
				width = width + computeSize.x;
			}
			
			width = width + spacing * (size + 1);
			
			for(int i = 0; i < barButtons.size(); i++) {
				TitleButton barButton = barButtons.get(i);
				Point barSize = barButton.computeSize(SWT.DEFAULT, height);
				barButton.setSize(barSize);
				width = width + barSize.x;
			}
		}else {
			width = wHint;
		}
		return new Point(width, height);
	}
	
	private MenuItemEntity createImageEntity(MenuItemModel model, String text, String image) {
		return new MenuItemEntity(model, text, ImageService.getInstance().getImage(image));
	}
	
	private MenuItemEntity createImageEntity(MenuItemModel model, String text, String image, Object data) {
		return new MenuItemEntity(model, text, ImageService.getInstance().getImage(image), data);
	}
	
	private MenuItemEntity createEntity(MenuItemModel model, String text, String data) {
		return new MenuItemEntity(model, text, data);
	}
	
	/**
	 * Builds the main menu in the order MenuService gives, keeping only ids handled here; some
	 * entries appear only conditionally, and listeners may edit the list before it is returned.
	 */
	public List<MenuItemEntity> getMenuItemEntitys(){
		List<MenuItemEntity> items = new ArrayList<>();
		List<MenuEntity> menus = MenuService.getInstance().getMenus();
		int size = menus.size();
		for(int i = 0; i < size; i++) {
			MenuEntity menu = menus.get(i);
			MenuItemModel id = menu.getId();
			switch (id) {
			case SPACE:
				items.add(new MenuItemEntity(MenuItemModel.SPACE));
				break;
			case NEW:
				MenuItemEntity addEntity = createImageEntity(MenuItemModel.NEW, RCPResources.New,"add.png");
				// Only NEW_PROJECT and NEW_MODULE children are kept; other child ids are dropped.
				List<MenuEntity> menuEntities = menu.getItems();
				for(MenuEntity menuEntity : menuEntities) {
					switch (menuEntity.getId()) {
						case NEW_PROJECT:
							addEntity.addChildren(createEntity(MenuItemModel.NEW_PROJECT, RCPResources.NewProject, null));
							break;
						case NEW_MODULE:
							addEntity.addChildren(createEntity(MenuItemModel.NEW_MODULE, RCPResources.NewModule, null));
							break;
						default:
							break;
					}
				}
				items.add(addEntity);
				break;
			case OPEN:
				items.add(createImageEntity(MenuItemModel.OPEN, RCPResources.Open, "open.png"));
				break;
			case RECENT:
				// Recent appears only when there are records; each child carries the project path
				// as its data.
				if(!recents.isEmpty()) {
					MenuItemEntity recentEntity = createImageEntity(MenuItemModel.RECENT, RCPResources.OpenRecent, "recent.png");
					for(ProjectRecords records : recents) {
						MenuItemEntity projectEntity = createEntity(MenuItemModel.PROJECT, records.getName(), records.getPath());
						recentEntity.addChildren(projectEntity);
					}
					items.add(recentEntity);
				}
				break;
			case AI_CONFIG:
				items.add(createImageEntity(MenuItemModel.AI_CONFIG, RCPResources.AiConfig, "ai_config.png"));
				break;
			case DOWNLOAD:
				items.add(createImageEntity(MenuItemModel.DOWNLOAD, RCPResources.DownloadProject, "download.png"));
				break;
			case EXPORT:
				// Export and Save As need at least one docked tab.
				if(!projectItems.isEmpty()) {
					items.add(createImageEntity(MenuItemModel.EXPORT, RCPResources.ExportProject, "export.png"));
				}
				break;
			case SAVEAS:
				if(!projectItems.isEmpty()) {
					items.add(createImageEntity(MenuItemModel.SAVEAS, RCPResources.SaveAs, "saveas.png"));
				}
				break;
			case AUTHCODE:
				items.add(createImageEntity(MenuItemModel.AUTHCODE, RCPResources.Authorization, "authorization.png"));
				break;
			case IR_LEARNING:
				items.add(createImageEntity(MenuItemModel.IR_LEARNING, RCPResources.IRLearning, "ir_learning.png"));
				break;
			case CONTROL_DRIVERS:
				// Drivers and templates pass the menu's value on as data.
				items.add(createImageEntity(MenuItemModel.CONTROL_DRIVERS, RCPResources.Drivers, "drivers.png", menu.getValue()));
				break;
			case CONTROL_TEMPLATES:
				items.add(createImageEntity(MenuItemModel.CONTROL_TEMPLATES, RCPResources.Templates, "templates.png", menu.getValue()));
				break;
			case SYSTEM:
				MenuItemEntity systemEntity = createImageEntity(MenuItemModel.SYSTEM, RCPResources.System, "system.png");
				List<MenuEntity> menuEntities2 = menu.getItems();
				for(MenuEntity menuEntity : menuEntities2) {
					switch (menuEntity.getId()) {
						case HELP:
							systemEntity.addChildren(createEntity(MenuItemModel.HELP, RCPResources.SystemHelp, null));
							break;
						case CHECK_UPDATE:
							systemEntity.addChildren(createEntity(MenuItemModel.CHECK_UPDATE, RCPResources.CheckUpdate, null));
							break;
						case OFFLINE_UPGRADE:
							systemEntity.addChildren(createEntity(MenuItemModel.OFFLINE_UPGRADE, RCPResources.OfflineUpgrade, null));
							break;
						case ABOUT:
							systemEntity.addChildren(createEntity(MenuItemModel.ABOUT, RCPResources.About, null));
							break;
						default:
							break;
					}
				}
				items.add(systemEntity);
				break;
			case NL:
				// The language menu appears only when more than one locale is available.
				if(LanguageProvider.locales.size() > 1) {
					MenuItemEntity langEntity = createImageEntity(MenuItemModel.NL, RCPResources.Lang, "lang.png");
					
					// 从 osgi.nl 系统属性获取当前语言
					String osgiNl = System.getProperty("osgi.nl", "en");
					// English is checked when no available locale matches.
					Locale activeLocale = Locale.ENGLISH;
					boolean foundMatch = false;
					
					for (Locale l : LanguageProvider.locales) {
						if (l.toString().equals(osgiNl)) {
							activeLocale = l;
							foundMatch = true;
							break;
						}
					}
					
					// 如果没有完全匹配，根据前缀匹配
					if (!foundMatch) {
						// Example: osgi.nl zh_CN with locales en, zh, zh_TW: no exact match; zh is
						// a prefix and both are simplified, so zh becomes active.
						for (Locale l : LanguageProvider.locales) {
							String nl = l.toString();
							if (osgiNl.startsWith(nl)) {
								activeLocale = l;
								// 特殊处理：如果是中文，需系统语言与候选语言的繁简一致
								if ("zh".equals(nl)) {
									boolean isSystemTraditional = osgiNl.contains("TW") || osgiNl.contains("HK");
									boolean isLocaleTraditional = l.getCountry().equals("TW") || l.getCountry().equals("HK");
									// On a script mismatch the scan continues, but activeLocale
									// keeps this candidate unless a later prefix matches.
									if (isSystemTraditional == isLocaleTraditional) {
										break;
									}
								} else {
									break;
								}
							}
						}
					}
					
					for (Locale locale : LanguageProvider.locales) {
						String displayName = getLocaleLabel(locale);
						String localeCode = getLocaleCode(locale);
						// Child data is the code from getLocaleCode, so a plain zh locale is
						// reported as zh_CN.
						MenuItemEntity itemEntity = createEntity(MenuItemModel.LANG, displayName, localeCode);
						if(locale.equals(activeLocale)) {
							itemEntity.setCheck(true);
						}
						langEntity.addChildren(itemEntity);
					}
					
					items.add(langEntity);
				}
				break;
			case EXIT:
				items.add(createImageEntity(MenuItemModel.EXIT, RCPResources.Exit, "logout.png"));
				break;
			default:
				break;
			}
		}
		
		// Listeners get the same list object that is returned, so entries they add or remove
		// appear in the result.
		WindowBarEvent e = new WindowBarEvent(this);
		e.widget = this;
		e.doit = true;
		e.data = items;
		for(WindowBarListener listener : windowBarListeners) {
			listener.filterMenu(e);
		}
		return items;
	}
	
	/**
	 * 获取 Locale 对应的显示名称
	 * 例如：zh -> 简体中文标签, zh_TW -> 繁体中文标签, 其他 -> 英文标签
	 * @param locale Locale 对象
	 * @return 语言显示名称
	 */
	private String getLocaleLabel(Locale locale) {
		String code = locale.toString();
		
		// 简体中文
		if ("zh".equals(code) || "zh_CN".equals(code)) {
			return RCPResources.Lang_ZH_CN;
		}
		// 繁体中文
		else if ("zh_TW".equals(code)) {
			return RCPResources.Lang_ZH_TW;
		}
		// 英文
		else if ("en".equals(code) || "en_US".equals(code)) {
			return RCPResources.Lang_EN;
		}
		
		return RCPResources.Lang_EN;
	}
	
	/**
	 * 将 Locale 转换为语言代码
	 * 例如：zh -> zh_CN, 其他保持原样
	 * @param locale Locale 对象
	 * @return 语言代码字符串
	 */
	private String getLocaleCode(Locale locale) {
		String code = locale.toString();
		
		// 简体中文
		if ("zh".equals(code) || "zh_CN".equals(code)) {
			return "zh_CN";
		}
		
		// 保持原始格式
		return code;
	}
	
	public int getProjectMaximum() {
		return projectMaximum;
	}
	
	public List<SimplePanel> getSimplePanels() {
		return simplePanels;
	}
	
	public List<ProjectRecords> getRecents() {
		return recents;
	}
	
	/**
	 * Returns the home page first, then the content of each live docked tab, skipping disposed
	 * content; detached panels' content is not included.
	 */
	@Override
	public List<PanelComposite> getControls(){
		
		E4WindowPanel windowPanel = (E4WindowPanel) shell.getData(E4WindowPanel.class.getSimpleName());
		
		MainPanel mainPanel = windowPanel.getAdapter(MainPanel.class);
		
		PanelComposite homePage = mainPanel.getHomePage();
		
		List<PanelComposite> controls = new ArrayList<>();
		controls.add(homePage);
		
		for(int i = 0; i < this.projectItems.size(); i++) {
			
			TitleItem projectItem = this.projectItems.get(i);
			
			if(projectItem != null && !projectItem.isDisposed()) {
				
				PanelComposite panelComposite = (PanelComposite)projectItem.getData();
				
				if(panelComposite.isDisposed()) {
					continue;
				}
				controls.add(panelComposite);
			}
		}
		
		return controls;
	}
}
