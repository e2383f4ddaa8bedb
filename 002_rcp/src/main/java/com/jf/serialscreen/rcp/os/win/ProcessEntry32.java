/*
 * JNA mapping of PROCESSENTRY32W, filled by Process32First and Process32Next; the FieldOrder list
 * fixes the native layout, so fields must keep this order.
 */
package com.jf.serialscreen.rcp.os.win;

import com.sun.jna.Structure;
import com.sun.jna.platform.win32.BaseTSD.ULONG_PTR;
import com.sun.jna.platform.win32.WinDef.DWORD;
import com.sun.jna.platform.win32.WinDef.LONG;

/**
 * PROCESSENTRY32W
 */
@Structure.FieldOrder({"dwSize", "cntUsage", "th32ProcessID", "th32DefaultHeapID", "th32ModuleID", "cntThreads",
        "th32ParentProcessID", "pcPriClassBase", "dwFlags", "szExeFile"})
public class ProcessEntry32 extends Structure {

    // By-reference variant for signatures that take a pointer to the structure.
    public static class ByReference extends ProcessEntry32 implements Structure.ByReference {
    }

    public DWORD dwSize;
    public DWORD cntUsage;
    public DWORD th32ProcessID;
    public ULONG_PTR th32DefaultHeapID;
    public DWORD th32ModuleID;
    public DWORD cntThreads;
    public DWORD th32ParentProcessID;
    public LONG pcPriClassBase;
    public DWORD dwFlags;
    // Executable name in a fixed 260-char buffer, ended by a NUL.
    public char[] szExeFile = new char[260];

    public ProcessEntry32() {
        // Windows rejects the first Process32First call unless dwSize holds the structure size, so
        // every new entry presets it.
        dwSize = new DWORD(size());
    }
}
