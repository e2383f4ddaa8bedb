/*
 * Message holder whose public String fields LanguageUtil fills from the properties keys of the
 * same name, cached per current language.
 */
package com.jf.serialscreen.core.lang;

/**
 * 核心模块的多语言文本（com/jf/serialscreen/core/lang/messages*.properties）
 */
public class Language {

    public String OperationSuccess;

    public String OperationFailure;

    public String ProjectInvalid;

    public String SessionInvalid;

    public static Language getInstance() {
        return LanguageUtil.getMessages(Language.class, "com.jf.serialscreen.core.lang.messages");
    }
}
