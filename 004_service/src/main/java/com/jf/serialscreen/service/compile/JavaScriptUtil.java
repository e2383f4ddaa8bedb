/*
 * Validates user-written JavaScript by running it in a QuickJS runner. The two expression checks
 * first call getRealExpression, which turns a split expression (literal text pieces plus parameter
 * indexes) into a declaration script and one expression, then run both together in a fresh runner
 * that is closed after each call. checkFunction instead wraps a function body in a declaration.
 * Every failure, including bad input lists, is rethrown as a CoreException carrying the localized
 * syntax-error message.
 */
package com.jf.serialscreen.service.compile;

import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.lang.LanguageUtil;
import com.jf.serialscreen.service.lang.Language;

import io.roastedroot.quickjs4j.core.Runner;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class JavaScriptUtil {
    /**
     * Returns true only when the runner prints exactly true, that is when the expression yields a
     * boolean for the dummy parameter values; a number or string result gives false rather than an
     * exception.
     */
    public static boolean checkBoolExpression(int type, List<String> constants, List<Integer> matchers) {
        try {
            String[] data = getRealExpression(type, constants, matchers);
            // Prints whether the expression evaluates to a boolean and reads it back from stdout.
            try (Runner runner = Runner.builder().build()) {
                String script = data[0] + "\nconsole.log(typeof (" + data[1] + ") === 'boolean');";
                runner.compileAndExec(script);
                String output = runner.stdout().trim();
                return Boolean.parseBoolean(output);
            }
        } catch (Exception e) {
            throw new CoreException(LanguageUtil.format(Language.getInstance().SyntaxError, new Object[]{e.getMessage()}));
        }
    }

    public static void checkOperateExpression(int type, List<String> constants, List<Integer> matchers) {
        try {
            String[] data = getRealExpression(type, constants, matchers);
            // Assigns the expression so that it is evaluated; syntax errors surface as exceptions.
            try (Runner runner = Runner.builder().build()) {
                String script = data[0] + "\nvar result = " + data[1] + ";";
                runner.compileAndExec(script);
            }
        } catch (Exception e) {
            throw new CoreException(LanguageUtil.format(Language.getInstance().SyntaxError, new Object[]{e.getMessage()}));
        }
    }

    /**
     * Returns {declarations, expression}, and constants must hold at least one element or get(0)
     * throws. Each matcher becomes a variable set to 1 when type is 0, else to the string '1'.
     * Text pieces and params references alternate, and matchers beyond the pieces are appended at
     * the end: constants ["", " > 5"] with matchers [2] and type 0 give "var params2=1;" and
     * "params2 > 5".
     */
    public static String[] getRealExpression(int type, List<String> constants, List<Integer> matchers) {
        StringBuilder paramStr = new StringBuilder();
        for (Integer matcher : matchers) {
            paramStr.append("var params").append(matcher);
            if (type == 0) {
                paramStr.append("=1;");
            } else {
                paramStr.append("='1';");
            }
        }
        StringBuilder realExpression = new StringBuilder(constants.get(0));
        int i;
        for (i = 1; i < constants.size(); i++) {
            if (i - 1 < matchers.size()) {
                int index = matchers.get(i - 1);
                realExpression.append("params").append(index);
            }
            realExpression.append(constants.get(i));
        }
        for (int j = i - 1; j < matchers.size(); j++) {
            int index = matchers.get(j);
            realExpression.append("params").append(index);
        }
        return new String[]{paramStr.toString(), realExpression.toString()};
    }

    /**
     * Blank content is accepted without a check; the body is only declared and never called, so
     * only errors raised while compiling surface.
     */
    public static void checkFunction(String content) {
        if (StringUtils.isBlank(content)) {
            return;
        }
        try {
            String script = "function func(params){\r\n"
                    + content + "\r\n"
                    + "}";
            try (Runner runner = Runner.builder().build()) {
                runner.compileAndExec(script);
            }
        } catch (Exception e) {
            throw new CoreException(LanguageUtil.format(Language.getInstance().SyntaxError, new Object[]{e.getMessage()}));
        }
    }
}
