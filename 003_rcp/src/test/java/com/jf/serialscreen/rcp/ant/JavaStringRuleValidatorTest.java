/*
 * Tests the Java string literal validator.
 */
package com.jf.serialscreen.rcp.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jf.serialscreen.core.status.OperateStatus;

import org.junit.jupiter.api.Test;

class JavaStringRuleValidatorTest {

    @Test
    void validEscapesAreUnescaped() {
        OperateStatus status = JavaStringRuleValidator.validate("a\\tb\\n\\u0041\\101\\\\\\\"");
        assertTrue(status.isSuccess());
        assertEquals("a\tb\nAA\\\"", status.getData());
    }

    @Test
    void invalidEscapesAndBareQuotesAreSyntaxErrors() {
        for (String value : new String[]{"\\x", "\\u12", "a\"b", "end\\"}) {
            assertFalse(JavaStringRuleValidator.validate(value).isSuccess(), value);
        }
    }
}
