/*
 * Build step that makes a target directory's .properties files follow an OEM directory, taken from
 * args[0] and args[1]. Target files with no same-named OEM file are deleted. Each OEM file is then
 * copied into the target, or appended after a marker when a target file with its name exists.
 * IOExceptions are printed, not rethrown.
 */
package com.jf.serialscreen.rcp.build;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public class MergeNls {
    public static void main(String[] args) {
        try {
            // Fewer than two arguments throws ArrayIndexOutOfBoundsException, which the
            // IOException handler does not catch.
            File oemDir = new File(args[0]);
			File targetDir = new File(args[1]);
			
			// A missing OEM directory, or one with no .properties files, ends the run without
			// touching the target.
			if(!oemDir.exists() || !oemDir.isDirectory()) return;
            File[] oemFilesArr = oemDir.listFiles((dir, name) -> name.endsWith(".properties"));
            if(oemFilesArr == null || oemFilesArr.length == 0) return;
			if(!targetDir.exists()) targetDir.mkdirs();
			
			Set<String> oemFileNames = Arrays.stream(oemFilesArr).map(File::getName).collect(Collectors.toSet());
			
			File[] targetFilesArr = targetDir.listFiles((dir, name) -> name.endsWith(".properties"));
			if(targetFilesArr != null) {
				for(File tFile: targetFilesArr) {
					// Matching is by file name only. For example, target messages_de.properties is
					// deleted unless the OEM directory also holds messages_de.properties.
					if(!oemFileNames.contains(tFile.getName())) {
						tFile.delete();
					}
				}
			}
			
			for(File oemFile: oemFilesArr) {
				File targetFile = new File(targetDir, oemFile.getName());
				String oemContent = Files.readString(oemFile.toPath(), StandardCharsets.UTF_8);
				if(targetFile.exists()) {
					StringBuilder sb = new StringBuilder();
					// The merge appends, so each later run on the same target adds another marker
					// and another OEM block.
					String targetContent = Files.readString(targetFile.toPath(), StandardCharsets.UTF_8);
					sb.append(targetContent);
					sb.append("\n");
					sb.append("\n");
					// after the target's own lines, so that the OEM values are the ones that load
					sb.append("### OEM PATCH ###\n");
					sb.append(oemContent);
					Files.writeString(targetFile.toPath(), sb.toString(), StandardCharsets.UTF_8);
				} else {
					// With no target file yet, the OEM content is written unchanged.
					Files.writeString(targetFile.toPath(), oemContent, StandardCharsets.UTF_8);
				}
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
