/*
 * Checks one repository URI for newer versions of what is already installed and applies them on a
 * background job, reporting the result through a callback. The outer job looks up the provisioning
 * agent, resolves an update operation restricted to that site, and schedules the provisioning job
 * it yields. Early exits report CANCEL_STATUS. The final job result is handed to the callback on
 * the SWT display thread.
 */
package com.jf.serialscreen.p2.util;

import com.jf.serialscreen.p2.Activator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.UUID;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ICoreRunnable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class P2Util {

	public static void execute(String repositoryUri, P2CommonCallBack<IStatus> callback) {
		String uuidString = UUID.randomUUID().toString();
		Job update = Job.create(uuidString, new ICoreRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException {
				BundleContext bundleContext = Activator.getDefault().getBundle().getBundleContext();
				ServiceReference serviceReference = bundleContext.getServiceReference(IProvisioningAgent.SERVICE_NAME);
				if (serviceReference == null) {
					callback.callback(Status.CANCEL_STATUS);
					return;
				}
				// 2.获取代理
				IProvisioningAgent agent = (IProvisioningAgent) bundleContext.getService(serviceReference);
				// 3.创建ProvisioningSession，用于从下载站点获取数据
				ProvisioningSession session = new ProvisioningSession(agent);
				// 4.创建UpdateOperation，用于查找可用的更新
				UpdateOperation updateOperation = new UpdateOperation(session);
				// The string is parsed as a URI rather than as a file path, so remote sites such
				// as http URLs work; a malformed string yields a cancel.
				URI site = null;
				try {
					site = new URI(repositoryUri);
				} catch (URISyntaxException e) {
					callback.callback(Status.CANCEL_STATUS);
					return;
				}
				// 5.解析可用更新
				ProvisioningContext context = updateOperation.getProvisioningContext();
				// Limiting both repository lists to this site means only it is searched for newer
				// versions.
				context.setArtifactRepositories(new URI[] { site });
				context.setMetadataRepositories(new URI[] { site });
				IStatus status = updateOperation.resolveModal(monitor);
				// When the site offers no newer version of any installed root, the caller gets a
				// cancel rather than success.
				if (status.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE) {
					callback.callback(Status.CANCEL_STATUS);
					return;
				}
				// 6.应用更新
				ProvisioningJob provisioningJob = updateOperation.getProvisioningJob(monitor);
				if (provisioningJob == null) {
					callback.callback(Status.CANCEL_STATUS);
					return;
				}
				provisioningJob.addJobChangeListener(new JobChangeAdapter() {
					@Override
					public void done(IJobChangeEvent event) {
						// asyncExec moves the callback onto the display thread so it can update
						// widgets, and the provisioning job's thread returns without waiting.
						Display.getDefault().asyncExec(() -> {
							callback.callback(event.getResult());
						});
					}
				});
				provisioningJob.schedule();
			}
		});
		// Returns at once; the caller learns the outcome only through the callback.
		update.schedule();
	}
}
