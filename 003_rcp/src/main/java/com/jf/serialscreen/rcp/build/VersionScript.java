package com.jf.serialscreen.rcp.build;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.jar.JarFile;

public class VersionScript {
	public static final String VERSION_INFO = "versionInfo.json";
	public static final String VERSION = "version";
	public static final String QUALIFIER = "qualifier";

	public static void main(String[] args) {
		String rcp = args[1];
		try(
			JarFile jar = new JarFile(rcp + File.separator + "lib" + File.separator + "zk-service.jar");
			InputStream fis = jar.getInputStream(jar.getEntry("application.properties"))
		) {
			Properties properties = new Properties();
			properties.load(fis);
			String version = properties.getProperty("versioninfo.version", "1.0.0");
			String versionInfo = String.format("{\"%s\":\"%s\",\"%s\":%d}", VERSION, version, QUALIFIER, Long.valueOf(args[0]));

			URL resource = VersionScript.class.getResource("");
			String file = resource.getFile();
			file = file.substring(0, file.lastIndexOf("bundles"));
			File versionInfoFile = new File(file, "releng" + File.separator + "repository" + File.separator + VERSION_INFO);
			if(!versionInfoFile.exists()) {
				versionInfoFile.createNewFile();
			}
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(versionInfoFile));
			bufferedWriter.write(versionInfo);			
			bufferedWriter.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
