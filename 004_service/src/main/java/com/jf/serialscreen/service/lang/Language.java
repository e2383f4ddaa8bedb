/*
 * Holds the service's localized texts. getInstance asks LanguageUtil.getMessages to fill these
 * public String fields from the messages bundle named in the call. The services and utilities here
 * read one field per case, as in Language.getInstance().FileExists, and pass it to
 * OperateStatus.failure or CoreException.
 */
package com.jf.serialscreen.service.lang;

import com.jf.serialscreen.core.lang.LanguageUtil;

/**
 * 服务的多语言文本（com/jf/serialscreen/service/lang/messages*.properties）
 */
public class Language {

    public String AccountNotBound;

    public String BadRequest;

    public String DeviceNotBound;

    public String DeviceOffline;

    public String UnsupportedFeature;

    public String Network;

    public String NetworkCode;

    public String DownloadNetworkUnreachable;

    public String DownloadProjectSourceFailed;

    public String NoDownloadProjectSource;

    public String CustomModuleConversionError;

    public String CustomModuleDuplicateName;

    public String CustomModuleInvalid;

    public String CustomModuleVersionIncompatible;

    public String CustomModuleHigherVersionIncompatible;

    public String FileError;

    public String FileExists;

    public String FilePathExist;

    public String NoAccess;

    public String NotOpen;

    public String VersionIncompatible;

    public String HigherVersionIncompatible;

    public String ExecFunction;

    public String ExecFunctionSuccess;

    public String ExecFunctionFailure;

    public String ExecFunctionIndex;

    public String InitProgramFailed;

    public String StackOverflowError;

    public String IncorrectHex;

    public String InvalidNo;

    public String InvalidParameter;

    public String ParameterString;

    public String SyntaxError;

    /**
     * LanguageUtil decides whether the returned object is cached or rebuilt. Callers shown here
     * call this method again at each use instead of keeping a reference.
     */
    public static Language getInstance() {
        return LanguageUtil.getMessages(Language.class, "com.jf.serialscreen.service.lang.messages");
    }
}
