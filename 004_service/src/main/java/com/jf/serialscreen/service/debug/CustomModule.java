/*
 * Runs a user's JavaScript rules inside a QuickJS engine and reports progress through an
 * EngineController. start builds the engine with host functions from ScriptCallJava, injects
 * bridge wrappers and the script, and then calls the script's init; execInput later calls the
 * script's execInput. Every task runs on one single-thread executor, so tasks run one at a time in
 * submission order, and an input submitted after start is handled only once initialization has
 * finished. shutdown interrupts that executor and closes the engine asynchronously; the instance
 * cannot run scripts afterwards, because its executor then rejects new tasks.
 */
package com.jf.serialscreen.service.debug;

import com.alibaba.fastjson.JSON;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.service.lang.Language;

import io.roastedroot.quickjs4j.core.Builtins;
import io.roastedroot.quickjs4j.core.Engine;
import io.roastedroot.quickjs4j.core.Runner;

import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import run.endive.wasm.WasmEngineException;

@RequiredArgsConstructor
public class CustomModule {

    private final Logger logger = LoggerFactory.getLogger(CustomModule.class);

    private final EngineController ctrl;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Written on the executor thread and read by shutdown on another thread, hence volatile; null
     * before start and after shutdown.
     */
    private volatile Engine quickjsEngine;

    private volatile Runner quickjsRunner;

    private String resolveErrorMessage(Throwable e) {
        // A stack overflow inside the WASM interpreter also stops the whole engine through the
        // controller, and is reported with the localized stack-overflow text instead of the raw
        // message.
        if (e instanceof WasmEngineException && e.getCause() instanceof StackOverflowError) {
            ctrl.shutdown();
            return Language.getInstance().StackOverflowError;
        }
        return e.getMessage();
    }

    public void start(String script, String settings, int outCount) {
        CompletableFuture.runAsync(() -> {
            ScriptCallJava callJava = new ScriptCallJava(outCount, ctrl);

            Builtins builtins = ScriptCallJava_Builtins.toBuiltins(callJava);
            // 初始化 Engine
            quickjsEngine = Engine.builder()
                    .addBuiltins(builtins)
                    .build();
            // 初始化 Runner
            logger.info("QuickJS[{}] engine initialized successfully.", String.format("0x%08x", System.identityHashCode(quickjsEngine)));
            quickjsRunner = Runner.builder().withEngine(quickjsEngine).build();
            logger.info("QuickJS[{}] runner initialized successfully.", String.format("0x%08x", System.identityHashCode(quickjsRunner)));
            
            // 注入方法
            JavaBridgeUtils.injectHostFunctions(quickjsRunner, builtins);
            JavaBridgeUtils.injectUserScript(quickjsRunner, script, "init", "execInput");
            // 执行 init 方法
            execInit(settings);
        }, executor).exceptionally(e -> {
            // Failures arrive here wrapped in a CompletionException, so the cause is unwrapped
            // before its message is resolved.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            String message = resolveErrorMessage(cause);
            message = MessageFormat.format(Language.getInstance().InitProgramFailed, message);
            ctrl.logError("System", message);
            throw new CoreException(message);
        });
    }

    private void execInit(String settings) {
        ctrl.logInfo("System", MessageFormat.format(Language.getInstance().ExecFunction, "execInit"));
        try {
            // settings is spliced in as literal script text, so it must already be a valid
            // JavaScript expression: {"a":1} gives init({"a":1}). An exception thrown by init is
            // logged here and does not reach the exceptionally handler in start.
            quickjsRunner.compileAndExec(String.format("init(%s)", settings));
            ctrl.logInfo("System", MessageFormat.format(Language.getInstance().ExecFunctionSuccess, "init"));
        } catch (Exception e) {
            String message = resolveErrorMessage(e);
            ctrl.logError("System", MessageFormat.format(Language.getInstance().ExecFunctionFailure, "init", message));
        }
    }

    public void execInput(int index, List<Parameter> params) {
        CompletableFuture.runAsync(() -> {
            String paramsStr = params == null ? "null" : JSON.toJSONString(params);
            // MessageFormat first fills the localized template with the function name and the
            // literal text "%d, %s", and String.format then replaces those with the index and the
            // JSON parameters.
            String execInput = String.format(MessageFormat.format(Language.getInstance().ExecFunctionIndex, "execInput", "%d, %s"), index, paramsStr);
            ctrl.logInfo("System", execInput);
            // With index 2 and null params this evaluates execInput(2,null); a non-null list is
            // sent as its JSON array.
            quickjsRunner.compileAndExec(String.format("execInput(%d,%s)", index, paramsStr));
            ctrl.logInfo("System", MessageFormat.format(Language.getInstance().ExecFunctionSuccess, "execInput"));
        }, executor).exceptionally(e -> {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            String message = resolveErrorMessage(cause);
            ctrl.logError("System", MessageFormat.format(Language.getInstance().ExecFunctionFailure, "execInput", message));
            return null;
        });
    }

    public void shutdown() {
        // 打断执行的规则代码
        if (!executor.isShutdown()) {
            // shutdownNow interrupts the worker thread running a script and discards queued tasks.
            executor.shutdownNow();
        }
        // 关闭 WASM 解释器
        Engine engine = quickjsEngine;
        Runner runner = quickjsRunner;
        // 异步关闭
        CompletableFuture.runAsync(() -> {
            try {
                // 关闭 Runner 和 Engine
                if (runner != null) {
                    String runnerId = String.format("0x%08x", System.identityHashCode(runner));
                    runner.close();
                    logger.info("QuickJS[{}] runner closed successfully.", runnerId);
                }
                if (engine != null) {
                    String engineId = String.format("0x%08x", System.identityHashCode(engine));
                    engine.close();
                    logger.info("QuickJS[{}] engine closed successfully.", engineId);
                }
            } catch (Exception e) {
                logger.error("Close QuickJS engine failed: ", e);
            }
        });
        quickjsRunner = null;
        quickjsEngine = null;
    }
}
