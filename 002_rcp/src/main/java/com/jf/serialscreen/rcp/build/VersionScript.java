/*
 * Command-line tool that writes a versionInfo.json file. It reads application.properties from
 * lib/zk-service.jar under the directory given as the second argument. It combines that file's
 * version and version code with the first argument as a numeric qualifier. The file is placed
 * under releng/repository next to the "bundles" directory that contains this class. Any error is
 * printed and the run ends.
 */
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
    public static final String VERSION_CODE = "versionCode";
    public static final String QUALIFIER = "qualifier";
    public static void main(String[] args){
        try {
            // 获取application.properties
            String rcp = args[1];
            try(JarFile jarFile = new JarFile(rcp+ File.separator+"lib"+File.separator+"zk-service.jar")) {
                try(InputStream fis = jarFile.getInputStream(jarFile.getEntry("application.properties"))) {
                    // 加载properties
                    Properties properties = new Properties();
                    properties.load(fis);

                    // 获取版本信息
                    String version = properties.getProperty("versioninfo.version","1.0.0");
                    String versionCode = properties.getProperty("versioninfo.ideVersionCode","1");
                    // versionCode is written as a JSON string and qualifier as a number, e.g.
                    // {"version":"1.0.0","versionCode":"1","qualifier":42}; a non-numeric first
                    // argument throws here.
                    String versionInfo = String.format("{\"%s\":\"%s\",\"%s\":\"%s\",\"%s\":%d}",VERSION,version,VERSION_CODE,versionCode,QUALIFIER,Long.valueOf(args[0]));

                    // 输出构建信息到releng/repository
                    URL resource = VersionScript.class.getResource("");
                    String file = resource.toURI().getPath();
                    // Cuts the class location at its last "bundles" segment to reach the project
                    // root; a path without that segment makes substring throw.
                    file = file.substring(0,file.lastIndexOf("bundles"));
                    File versionInfoFile = new File(file,"releng"+File.separator+"repository"+File.separator+VERSION_INFO);
                    if(!versionInfoFile.exists()){
                        versionInfoFile.createNewFile();
                    }
                    // FileWriter truncates any existing file, so earlier contents are fully
                    // replaced.
                    BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(versionInfoFile));
                    bufferedWriter.write(versionInfo);
                    bufferedWriter.close();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
