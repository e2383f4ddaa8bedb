/*
 * Pairs a source path with a target path and normalises both once in the constructor, so the final
 * fields never change afterwards.
 */
package com.jf.serialscreen.service.vo;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class JarObjectVo {
    private final String source;
    private final String target;

    public JarObjectVo(String source, String target) {
        // Turns separators into forward slashes and drops one leading slash, so "\lib\a.jar" ends
        // as "lib/a.jar"; a null source stays null.
        source = FilenameUtils.separatorsToUnix(source);
        if (StringUtils.startsWith(source,"/")){
            source = source.substring(1);
        }
        this.source = source;

        // The target uses the running system's separator instead.
        target = FilenameUtils.separatorsToSystem(target);
        this.target = target;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }
}
