/*
 * Declares kernel32 process functions through JNA. A process list comes from
 * CreateToolhelp32Snapshot, then Process32First and Process32Next stepping over one
 * ProcessEntry32. A process is ended with OpenProcess and TerminateProcess, and the handles from
 * both paths are released with CloseHandle.
 */
package com.jf.serialscreen.rcp.os.win;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef.DWORD;
import com.sun.jna.platform.win32.WinNT.HANDLE;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * kernel32.dll: the process functions used to list and end processes, with DWORD arguments
 */
public interface Kernel32 extends StdCallLibrary {

    Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class, W32APIOptions.DEFAULT_OPTIONS);

    HANDLE CreateToolhelp32Snapshot(DWORD dwFlags, DWORD th32ProcessID);

    boolean Process32First(HANDLE hSnapshot, ProcessEntry32 lppe);

    boolean Process32Next(HANDLE hSnapshot, ProcessEntry32 lppe);

    HANDLE OpenProcess(DWORD dwDesiredAccess, boolean bInheritHandle, DWORD dwProcessId);

    boolean TerminateProcess(HANDLE hProcess, int uExitCode);

    boolean CloseHandle(HANDLE hObject);

    int GetLastError();
}
