/*
 * Holds process-wide paths and the cloud base URL as mutable statics. The paths stay null until
 * some code assigns them, while Cloud_Path is chosen once at class load from the env property.
 */
package com.jf.serialscreen.rcp.constant;

public class AppConstant {
	/**
	 * 根路径
	 */
	public static String rootPath ;

	/**
	 * 工作空间路径
	 */
	public static String workspacePath  ;

	/**
	 * 缓存路径
	 */
	public static String cachePath;
	
	public static String projectPath;
	
	/**
	 * 产品id
	 */
	public static String projectId = "bin";
	
	public static String Cloud_Path ;
	static {
		String env = System.getProperty("env");
		if (env == null) {
			Cloud_Path = "http://www.upgrade-server.example/";
		} else {
			// Only dev and test are recognised; any other value gets the same host as an unset
			// env.
			switch (env) {
			case "dev":
				Cloud_Path = "http://203.0.113.10/";
				break;
			case "test":
				Cloud_Path = "http://test.fuel-service.example/";
				break;
			default:
				Cloud_Path = "http://www.upgrade-server.example/";
				break;
			}
		}
	}
	
}
