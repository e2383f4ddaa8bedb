/*
 * A UI-thread job that, while the given shell is still alive, shows an information dialog about a
 * zoom change with a restart-now button and a no button. Choosing restart asks the project manager
 * to close all tabs with a setting-type request carrying its current value. The static family
 * object lets callers find, wait for or cancel these jobs through the job manager.
 */
package com.jf.serialscreen.rcp.handler;

import com.jf.serialscreen.rcp.resources.RCPResources;
import com.jf.serialscreen.rcp.util.ProjectManage;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.progress.UIJob;

public class DisplayUIJob extends UIJob {
    public final static Object family = new Object();
    private Shell shell;
    private ProjectManage projectManage;

    public DisplayUIJob(Display jobDisplay, Shell shell, ProjectManage projectManage) {
		super(jobDisplay, "DisplayUIJob");
		this.shell = shell;
		this.projectManage = projectManage;
	}
    
    @Override
    public IStatus runInUIThread(IProgressMonitor monitor) {
	    	try {
	    		//shell已释放时不弹窗
	    		if (!shell.isDisposed()) {
	    			int open = MessageDialog.open(MessageDialog.INFORMATION, 
	            			shell,
	            			RCPResources.ZoomChanged,
	            			RCPResources.ZoomChangedInfo,
	            			SWT.NONE,
	            			RCPResources.RestartNow,
	            			RCPResources.No);
	    			// Index 0 is RestartNow, the first button label passed in; any other result
	    			// leaves the tabs open.
	    			if (open == 0) {
	    				projectManage.closeAllTabs(Map.of("type","setting","id",projectManage.accessValue()));
	    			}
	    		}
	        }catch (Exception e) {
	            e.printStackTrace();
	        }
	    	// Returns OK even when showing the dialog threw, because errors are only printed.
	    	return Status.OK_STATUS;
    }
    
    @Override
    public boolean belongsTo(Object family) {
        if(DisplayUIJob.family == family){
            return true;
        }
        return false;
    }
}
