package com.jf.serialscreen.rcp.communication;

import com.jf.serialscreen.core.status.OperateStatus;

/**
 * 升级服务器的应答 {status, msg, data}，status 为 0 表示成功
 */
public class UpgradeOperateStatus extends OperateStatus {
}
