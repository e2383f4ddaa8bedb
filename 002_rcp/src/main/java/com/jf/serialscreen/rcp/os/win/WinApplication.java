/*
 * Immutable holder for one parsed process row; pid and session number are ints, while memory use,
 * CPU time and the other columns stay strings.
 */
package com.jf.serialscreen.rcp.os.win;

/**
 * One row of "tasklist /v"
 */
public class WinApplication {

    public final String imageName;
    public final int pid;
    public final String sessionName;
    public final int sessionNum;
    public final String memUse;
    public final String status;
    public final String userName;
    public final String cpuTime;
    public final String windowTitle;

    public WinApplication(String imageName, int pid, String sessionName, int sessionNum, String memUse, String status,
            String userName, String cpuTime, String windowTitle) {
        this.imageName = imageName;
        this.pid = pid;
        this.sessionName = sessionName;
        this.sessionNum = sessionNum;
        this.memUse = memUse;
        this.status = status;
        this.userName = userName;
        this.cpuTime = cpuTime;
        this.windowTitle = windowTitle;
    }

    @Override
    public String toString() {
        // One-line form for logs, e.g. image app.exe, pid 42, session Console number 1 gives
        // "app.exe pid=42 session=Console#1 mem=..." followed by the remaining columns.
        return String.format("%s pid=%d session=%s#%d mem=%s status=%s user=%s cpu=%s title=%s", imageName, pid,
                sessionName, sessionNum, memUse, status, userName, cpuTime, windowTitle);
    }
}
