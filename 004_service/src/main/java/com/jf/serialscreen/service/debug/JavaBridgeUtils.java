/*
 * Generates JavaScript glue so that scripts can reach Java host functions, and so that the runner
 * can later call named functions a script defines.
 */
package com.jf.serialscreen.service.debug;

import io.roastedroot.quickjs4j.core.Builtins;
import io.roastedroot.quickjs4j.core.HostFunction;
import io.roastedroot.quickjs4j.core.Runner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class JavaBridgeUtils {

    public static void injectHostFunctions(Runner quickjsRunner, Builtins builtins) {
        StringBuilder bridge = new StringBuilder();
        String moduleName = builtins.moduleName();
        Collection<HostFunction> functions = builtins.functions();
        for (HostFunction function : functions) {
            String javaFunctionName = function.name();
            // For a host function log in module M with parameter types int and String[], the loop
            // below emits globalThis.$Log = (arg0, ...arg1) => M.log(arg0, arg1); only a final
            // array parameter becomes a rest parameter, so scripts can pass it as separate
            // arguments while Java still receives one array.
            String javaScriptFunction = "$" + StringUtils.capitalize(javaFunctionName);
            List<String> jsDeclParams = new ArrayList<>();
            List<Class> classes = function.paramTypes();
            for (int i = 0; i < classes.size(); i++) {
                Class<?> type = classes.get(i);
                if (i == classes.size() - 1 && type.isArray()) {
                    jsDeclParams.add("..." + "arg" + i);
                } else {
                    jsDeclParams.add("arg" + i);
                }
            }
            String jsParams = String.join(", ", jsDeclParams);
            String javaParams = jsParams.replace("...", "");
            bridge.append(String.format("globalThis.%s = (%s) => %s.%s(%s);\n",
                    javaScriptFunction,
                    jsParams,
                    moduleName,
                    javaFunctionName,
                    javaParams
            ));
        }
        quickjsRunner.compileAndExec(bridge.toString());
    }

    public static void injectUserScript(Runner quickjsRunner, String script, String... exportFunctions) {
        StringBuilder finalScript = new StringBuilder(script);
        for (String func : exportFunctions) {
            // Each listed function is copied onto globalThis only if the script defined it, so a
            // script without execInput still loads.
            finalScript.append(String.format("if (typeof %1$s === 'function') { globalThis.%1$s = %1$s; }\n", func));
        }
        quickjsRunner.compileAndExec(finalScript.toString());
    }
}
