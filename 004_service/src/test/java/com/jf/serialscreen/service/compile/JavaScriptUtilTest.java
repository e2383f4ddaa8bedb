/*
 * Checks JavaScriptUtil's validation of expressions and function bodies. Expressions arrive as a
 * list of text pieces plus a list of numbers. A boolean check returns false when the result is not
 * boolean, and each syntax error surfaces as a CoreException whose message starts with the
 * localized SyntaxError text.
 */
package com.jf.serialscreen.service.compile;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jf.serialscreen.core.exception.CoreException;

import java.util.List;

import org.junit.jupiter.api.Test;

class JavaScriptUtilTest {

    @Test
    void expressionsAndFunctionsAreChecked() {
        assertTrue(JavaScriptUtil.checkBoolExpression(0, List.of("", " > 3 && ", " < 9"), List.of(1, 2)));
        assertFalse(JavaScriptUtil.checkBoolExpression(0, List.of("", " + 3"), List.of(1)));
        assertDoesNotThrow(() -> JavaScriptUtil.checkOperateExpression(1, List.of("", " + 'x'"), List.of(1)));
        assertDoesNotThrow(() -> JavaScriptUtil.checkFunction("return params.length;"));
    }

    @Test
    void syntaxErrorsEndInTheSyntaxErrorMessage() {
        // Removing the {0} placeholder leaves the fixed head of the message, so the check holds
        // whatever detail the parser appends after it.
        String prefix = com.jf.serialscreen.service.lang.Language.getInstance().SyntaxError.replace("{0}", "");
        for (Runnable check : List.<Runnable>of(
                () -> JavaScriptUtil.checkBoolExpression(0, List.of("", " >> > 3"), List.of(1)),
                () -> JavaScriptUtil.checkOperateExpression(0, List.of("(", " + 1"), List.of(1)),
                () -> JavaScriptUtil.checkFunction("return )"))) {
            CoreException e = assertThrows(CoreException.class, check::run);
            assertTrue(e.getMessage().startsWith(prefix), e.getMessage());
        }
    }
}
