/*
 * Dispatches JavaScript calls by method name to registered Java handlers and turns every outcome
 * into an OperateStatus. A router is built with router() and chained registerSync/registerAsync
 * calls, which fill two separate name tables. routeSync looks only in the sync table and
 * routeAsync only in the async one. routeAsync blocks the caller until the handler reports through
 * its JSCallback or one minute passes.
 */
package com.jf.serialscreen.rcp.browser.router;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.status.OperateStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.cef.browser.CefBrowser;

/**
 * 路由注册器
 */
public class JSApiRouter {

    private final Map<String, JSSyncMethodHandler> syncRoutes = new HashMap<>();

    private final Map<String, JSAsyncMethodHandler> asyncRoutes = new HashMap<>();

    private JSApiRouter() {}

    /**
     * Each call returns a new router with empty tables, so handlers registered on one instance are
     * not seen by another.
     */
    public static JSApiRouter router() {
        return new JSApiRouter();
    }

    /**
     * Registering a name already present replaces the earlier handler; the same name can also sit
     * in both tables independently.
     */
    public JSApiRouter registerSync(String method, JSSyncMethodHandler handler) {
        syncRoutes.put(method, handler);
        return this;
    }

    public JSApiRouter registerAsync(String method, JSAsyncMethodHandler handler) {
        asyncRoutes.put(method, handler);
        return this;
    }

    public OperateStatus routeSync(CefBrowser browser, String method, JSONArray arguments) {
        JSSyncMethodHandler handler = syncRoutes.get(method);
        if (handler != null) {
            return handler.handle(browser, arguments);
        }
        // An unregistered name gives a failure, not an exception; e.g. routeSync for an
        // unregistered "ping" returns failure "Unknown sync ping".
        return OperateStatus.failure("Unknown sync " + method);
    }

    public OperateStatus routeAsync(CefBrowser browser, String method, JSONArray arguments) {
        JSAsyncMethodHandler handler = asyncRoutes.get(method);
        if (handler == null) {
            return OperateStatus.failure("Unknown async " + method);
        }

        // Whichever of success or failure runs first completes this future; CompletableFuture
        // ignores later completions.
        CompletableFuture<OperateStatus> future = new CompletableFuture<>();

        try {
            handler.handle(browser, arguments, new JSCallback() {
                @Override
                public void success(Object result) {
                    if (result instanceof OperateStatus) {
                        future.complete((OperateStatus) result);
                        return;
                    }
                    future.complete(OperateStatus.success(result));
                }
                @Override
                public void failure(Object error) {
                    if (error instanceof OperateStatus) {
                        future.complete((OperateStatus) error);
                        return;
                    }
                    if(error instanceof String){
                        future.complete(OperateStatus.failure((String) error));
                        return;
                    }
                    // Checked before the general Throwable case so a CoreException keeps its
                    // message instead of becoming the default failure.
                    if (error instanceof CoreException) {
                        future.complete(OperateStatus.failure(((CoreException) error).getMessage()));
                        return;
                    }
                    if(error instanceof Throwable){
                        future.complete(OperateStatus.defaultFailure());
                        return;
                    }
                    // Any other error object is serialized to JSON text and used as the failure
                    // message.
                    future.complete(OperateStatus.failure(JSONObject.toJSONString(error)));
                }

            });
            // 等待结果
            return future.get(1, TimeUnit.MINUTES);
        }catch (CoreException e){
            // Reached when handle itself throws a CoreException rather than reporting it through
            // the callback.
            return OperateStatus.failure(e.getMessage());
        }
        catch (Exception e) {
            // Covers a handler that never calls back within a minute (TimeoutException),
            // interruption and any other thrown exception.
            return OperateStatus.defaultFailure();
        }
    }
}
