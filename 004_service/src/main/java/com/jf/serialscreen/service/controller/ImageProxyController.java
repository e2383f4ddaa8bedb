/*
 * Streams an image file from the current project's ui/images folder to an HTTP response. The
 * session id from the URL is stored through SessionUtil before the session is read, so the project
 * path comes from that session. Names that resolve outside the image folder and files that cannot
 * be opened produce a 404.
 */
package com.jf.serialscreen.service.controller;

import static com.jf.serialscreen.service.constant.FilePath.IMAGES;
import static com.jf.serialscreen.service.constant.FilePath.UI;

import com.jf.serialscreen.core.session.SessionUtil;
import com.jf.serialscreen.core.session.WebSession;
import com.jf.serialscreen.service.util.FileTypeUtil;

import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "工程图片代理控制器", description = "工程图片代理控制器")
@RestController
@RequestMapping("images")
public class ImageProxyController {
    private static final Logger logger = LoggerFactory.getLogger(ImageProxyController.class);

    @GetMapping("{sid}/images/{name}")
    public void getImage(@PathVariable String sid, @PathVariable String name, HttpServletResponse response) {
        // Must come before getSession so the session, and hence the project path, belongs to the
        // id given in the URL.
        SessionUtil.setSessionId(sid);
        WebSession session = SessionUtil.getSession();
        String projectPath = session.getProjectPath();
        File imageDir = new File(projectPath + File.separator + UI + File.separator + IMAGES);
        File imageFile = new File(imageDir, name);
        try {
            // Checked before opening, so a name such as ../x.png, which resolves to ui/x.png, is
            // answered with 404 and never read.
            if (!isInsideDirectory(imageDir, imageFile)) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            try (FileInputStream fs = new FileInputStream(imageFile)) {
                response.setContentType(FileTypeUtil.getContentType(name));
                ServletOutputStream os = response.getOutputStream();
                // Copies in 1 KB chunks until read returns -1; the content type is set from the
                // file name before any byte is written.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = fs.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                os.close();
            }
        } catch (IOException e) {
            logger.error("Proxy image resource failed:{}/images/{}", sid, name, e);
            // Only a file that cannot be opened sets 404; other I/O errors are just logged and
            // leave the status as it is.
            if (e instanceof FileNotFoundException) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. The trailing separator keeps
     * a sibling folder such as images2 from passing as inside images; the folder itself also
     * fails, since its own path lacks the separator.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }

}
