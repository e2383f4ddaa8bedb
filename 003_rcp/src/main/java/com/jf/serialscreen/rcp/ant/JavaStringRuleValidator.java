package com.jf.serialscreen.rcp.ant;

import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.rcp.resources.RCPResources;

import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;

/**
 * 校验 Java 字符串字面量的转义规则：反斜杠后只能是 b t n f r s " ' \、一到三位八进制数或 uXXXX
 */
public class JavaStringRuleValidator {

	private static final Pattern VALID = Pattern.compile("(?:[^\\\\\"\\r\\n]|\\\\(?:[btnfrs\"'\\\\]|[0-7]{1,3}|u+[0-9a-fA-F]{4}))*");

	/**
	 * @return 成功时 data 为转义后的文本，否则为语法错误
	 */
	public static OperateStatus validate(String value) {
		if (value == null || !VALID.matcher(value).matches()) {
			return OperateStatus.failure(RCPResources.SyntaxError);
		}
		return OperateStatus.success(StringEscapeUtils.unescapeJava(value.replace("\\s", " ")));
	}
}
