/*
 * Installs the newest units found in a local p2 repository folder on a background job, and reports
 * the outcome through a callback. The job gets the provisioning agent from the OSGi service
 * registry and loads the repository. It then resolves an install operation limited to that site
 * and schedules the resulting provisioning job. When that job finishes, a listener edits the
 * launcher's ini file and then passes the job result on. Early exits report CANCEL_STATUS rather
 * than an error status.
 */
package com.jf.serialscreen.p2.util;

import com.jf.serialscreen.p2.Activator;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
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
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class InstallUtil {
	
	public static void execute(String repositoryPath,P2CommonCallBack<IStatus> callback) {
		// A fresh random UUID names the job, so concurrent calls get distinct job names.
		String uuidString = UUID.randomUUID().toString();
		Job job = Job.create(uuidString, new ICoreRunnable() {

			@Override
			public void run(IProgressMonitor monitor) throws CoreException {
				try {
					// If the plug-in is not started, getDefault returns null; the resulting
					// exception lands in the outer catch and is reported as a cancel.
					BundleContext bundleContext = Activator.getDefault().getBundle().getBundleContext();
					ServiceReference serviceReference = bundleContext.getServiceReference(IProvisioningAgent.SERVICE_NAME);
					if(serviceReference == null) {
						callback.callback(Status.CANCEL_STATUS);
						return;
					}
					IProvisioningAgent agent =  (IProvisioningAgent)bundleContext.getService(serviceReference);
					//2.获取元数据仓库管理器
					IMetadataRepositoryManager metadataRepositoryManager = (IMetadataRepositoryManager)agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
					// 3.获取更新地址
					URI siteUri = new File(repositoryPath).toURI();
					//4.从源加载仓库内容并执行查询操作
					IQueryResult<IInstallableUnit> queryResult = metadataRepositoryManager.loadRepository(siteUri, monitor)
							.query(QueryUtil.createLatestIUQuery(), monitor);
					//5.根据返回结果创建ProvisioningSession，用于从下载站点获取数据
					ProvisioningSession session = new ProvisioningSession(agent);
					//6.使用创建的session及查询到的Installable Unit列表创建InstallOperation
					InstallOperation installOperation = new InstallOperation(session,queryResult.toUnmodifiableSet());
					ProvisioningContext context = installOperation.getProvisioningContext();
					// Pointing both the artifact and the metadata repository lists at the one site
					// keeps resolution and downloads from consulting other known repositories.
					context.setArtifactRepositories(new URI[] {siteUri});
					context.setMetadataRepositories(new URI[] {siteUri});
					// Resolution runs synchronously on this job's thread, with the same monitor
					// used to load the repository.
					IStatus installStatus = installOperation.resolveModal(monitor);
					//根据安装解析结果判断是否有错误
					if(installStatus.getCode() == UpdateOperation.STATUS_NOTHING_TO_UPDATE) {
						callback.callback(Status.CANCEL_STATUS);
						return;
					}
					//根据安装解析结果创建ProvisioningJob
					ProvisioningJob provisioningJob = installOperation.getProvisioningJob(monitor);
					//没有ProvisioningJob时取消
					if(provisioningJob == null) {
						callback.callback(Status.CANCEL_STATUS);
						return;
					}
					//注册任务改变的事件
					provisioningJob.addJobChangeListener(new JobChangeAdapter() {
						@Override
						public void done(IJobChangeEvent event) {
							//安装结束后，若启动器ini第8行含有-startup，则删除从该行开始的四行
							try {
								String fileName = FilenameUtils.removeExtension(System.getProperty("eclipse.launcher"))+ ".ini";
								File file = new File(fileName);
								List<String> lines = FileUtils.readLines(file, StandardCharsets.UTF_8);
								// A file with fewer than eight lines makes this throw; the empty
								// catch swallows it, and the callback below still gets the job
								// result.
								String line = lines.get(7);
								if(line.contains("-startup")) {
									lines.remove(7);
									lines.remove(7);
									lines.remove(7);
									lines.remove(7);
								}
								FileUtils.writeLines(file, lines);
							} catch (Exception e) {
							}
							// Runs on whichever thread delivers the job-done event, not on the
							// display thread as in P2Util.
							callback.callback(event.getResult());
						}
					});
					provisioningJob.schedule();
				} catch (Exception e) {
					// Any failure from the repository load through scheduling reaches the caller
					// as a plain cancel.
					callback.callback(Status.CANCEL_STATUS);
					return;
				}
			}
		});
		job.schedule();
	}
}
