/*
 * Reads a CEF request's POST body as a JSON array of call arguments. The bytes of all post data
 * elements are joined in order and decoded as UTF-8. Any other method, a missing or blank body, or
 * a parse error gives an empty array.
 */
package com.jf.serialscreen.rcp.browser.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.cef.network.CefPostData;
import org.cef.network.CefPostDataElement;
import org.cef.network.CefRequest;

/**
 * {@link CefRequest} 工具类
 */
public class CefRequestUtils {
    private static final Log log = LogFactory.getLog(CefRequestUtils.class);

    public static JSONArray parseArguments(CefRequest request) {
        // GET and other methods carry no body here, so they fall through to the empty array.
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            CefPostData postData = request.getPostData();
            if (postData != null) {
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    Vector<CefPostDataElement> elements = new Vector<>();
                    postData.getElements(elements);

                    // Elements reporting zero bytes are skipped; the rest are appended in element
                    // order, so a body split across elements is rejoined before parsing.
                    for (CefPostDataElement el : elements) {
                        int numBytes = el.getBytesCount();
                        if (numBytes > 0) {
                            byte[] readBytes = new byte[numBytes];
                            el.getBytes(numBytes, readBytes);
                            baos.write(readBytes, 0, numBytes);
                        }
                    }

                    String payload = new String(baos.toByteArray(), StandardCharsets.UTF_8);
                    if (payload != null && !payload.trim().isEmpty()) {
                        return JSON.parseArray(payload);
                    }
                } catch (Exception e) {
                    // The error is only logged and the method still returns an empty array, so
                    // callers never receive null.
                    log.error("Failed to parse request", e);
                }
            }
        }
        return new JSONArray();
    }
}
