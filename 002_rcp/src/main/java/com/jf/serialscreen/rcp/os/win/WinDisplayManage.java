/*
 * Implements the Windows side of display management through JNA calls. A hidden window, created
 * and pumped on a single executor thread, receives resolution and DPI change messages and passes
 * them to the inherited listeners; startDisplayChangeListener and stopDisplayChangeListener open
 * and close that thread. getDisplayInfos merges adapter names from EnumDisplayDevicesW with
 * monitor geometry and DPI from EnumDisplayMonitors, and getDisplayInfo picks the entry for a
 * shell's monitor. preventDuplicateInstance finds another running copy through tasklist and a
 * window search, brings its window forward and exits. killJcefHelpersProcess terminates the
 * descendants of this process found in a process snapshot, except in development mode.
 */
package com.jf.serialscreen.rcp.os.win;

import com.jf.serialscreen.rcp.os.DisplayInfo;
import com.jf.serialscreen.rcp.os.DisplayManage;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef.DWORD;
import com.sun.jna.platform.win32.WinDef.HMODULE;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinDef.LPARAM;
import com.sun.jna.platform.win32.WinDef.LRESULT;
import com.sun.jna.platform.win32.WinDef.WPARAM;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinNT.HANDLE;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.platform.win32.WinUser.HMONITOR;
import com.sun.jna.platform.win32.WinUser.WindowProc;
import com.sun.jna.ptr.IntByReference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Shell;

public class WinDisplayManage extends DisplayManage {

    private final Log log = LogFactory.getLog(WinDisplayManage.class);
    /**
     * Raw Windows message ids matched in handleMessage's switch.
     */
    private final int WM_DISPLAYCHANGE = 0x007E;
    private final int WM_DPICHANGED = 0x02E0;
    /**
     * The class is registered at the start of each messageLoop run and unregistered at its end, so
     * a second loop running at the same time would fail RegisterClassEx.
     */
    private final String WINDOW_CLASS_NAME = "DisplayChangeMonitorClass";
    /**
     * One thread owns the hidden window. GetMessage only returns messages for windows created by
     * the calling thread, so creating the window and pumping its messages must both stay inside
     * messageLoop. stopDisplayChangeListener shuts it down, so a later start makes a new one.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by messageLoop once the window exists and read by stopDisplayChangeListener on another
     * thread, hence volatile; it stays null if window creation fails.
     */
    private volatile HWND hwnd;
    /**
     * Guards against a double start or stop, and is checked again each time GetMessage returns
     * inside the loop.
     */
    private volatile boolean isRunning = false;

    @Override
    public void startDisplayChangeListener() {
        if (isRunning) {
            return;
        }

        // Set before the task is submitted so the loop's while condition sees true on its first
        // check.
        isRunning = true;
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }

        // Start monitoring in a dedicated thread
        executor.submit(this::messageLoop);
    }

    @Override
    public void stopDisplayChangeListener() {
        if (!isRunning) {
            return;
        }

        isRunning = false;

        // Post a quit message to the thread
        if (hwnd != null) {
            // Posting to hwnd matches the hwnd filter that messageLoop passes to GetMessage. The
            // window is destroyed there, on the thread that owns it.
            User32Extended.INSTANCE.PostMessage(hwnd, WinUser.WM_QUIT, new WPARAM(0), new LPARAM(0));
        }

        // shutdown does not interrupt the running loop or wait for it, so the loop still runs its
        // DestroyWindow and UnregisterClass cleanup.
        executor.shutdown();
    }

    private void messageLoop() {
        // GetModuleHandle(null) gives this process's executable module, used as hInstance for both
        // registration and creation so that UnregisterClass matches the registered class.
        HMODULE hmodule = com.sun.jna.platform.win32.Kernel32.INSTANCE.GetModuleHandle(null);

        WinUser.WNDCLASSEX wcx = new WinUser.WNDCLASSEX();
        wcx.cbSize = wcx.size();
        wcx.lpfnWndProc = new WindowProcImpl();
        wcx.hInstance = hmodule;
        wcx.lpszClassName = WINDOW_CLASS_NAME;

        if (User32Extended.INSTANCE.RegisterClassEx(wcx).intValue() == 0) {
            log.error("Failed to register window class.");
            return;
        }

        // A zero-size window with no style is never shown. With a null parent it is top-level
        // rather than message-only, so it receives broadcasts such as WM_DISPLAYCHANGE.
        hwnd = User32Extended.INSTANCE.CreateWindowEx(
                0,
                WINDOW_CLASS_NAME,
                "Display Change Monitor Window",
                0,
                0, 0, 0, 0,
                null, null, hmodule, null);

        if (hwnd == null) {
            log.error("Failed to create window.");
            return;
        }

        WinUser.MSG msg = new WinUser.MSG();
        // The hwnd filter pumps only this window's messages. After isRunning is cleared, the loop
        // ends when the next message arrives.
        while (isRunning && User32Extended.INSTANCE.GetMessage(msg, hwnd, 0, 0) != 0) {
            User32Extended.INSTANCE.TranslateMessage(msg);
            User32Extended.INSTANCE.DispatchMessage(msg);
        }

        // The order matters: a class cannot be unregistered while a window of that class still
        // exists.
        User32Extended.INSTANCE.DestroyWindow(hwnd);
        User32Extended.INSTANCE.UnregisterClass(WINDOW_CLASS_NAME, hmodule);
    }

    private class WindowProcImpl implements WindowProc {
        /**
         * Every message, handled or not, still goes to DefWindowProc, and its result is what
         * Windows gets back.
         */
        public LRESULT callback(HWND hWnd, int uMsg, WPARAM wParam, LPARAM lParam) {
            handleMessage(uMsg, wParam, lParam);
            return User32Extended.INSTANCE.DefWindowProc(hWnd, uMsg, wParam, lParam);
        }
    }

    /**
     * Runs on the message-loop thread, not the SWT UI thread, so listeners that touch widgets need
     * to switch threads themselves.
     */
    private void handleMessage(int uMsg, WPARAM wParam, LPARAM lParam) {
        switch (uMsg) {
            case WinUser.WM_DESTROY:
                // DestroyWindow after the loop leads here; the loop has already ended.
                User32Extended.INSTANCE.PostQuitMessage(0);
                break;
            case WM_DISPLAYCHANGE:
                // WM_DISPLAYCHANGE packs the width in lParam's low word and the height in its high
                // word; 0x04380780 gives 0x0780 = 1920 and 0x0438 = 1080.
                int newWidth = lParam.intValue() & 0xFFFF;
                int newHeight = (lParam.intValue() >> 16) & 0xFFFF;
                listeners.forEach(l -> l.onResolutionChanged(newWidth, newHeight));
                break;
            case WM_DPICHANGED: // Use the constant value for WM_DPICHANGED
                // The low word of wParam is the X DPI and the high word is the Y DPI; 0x00900090
                // gives 144 and 144.
                int dpiX = wParam.intValue() & 0xFFFF;
                int dpiY = (wParam.intValue() >> 16) & 0xFFFF;
                listeners.forEach(l -> l.onDpiChanged(dpiX, dpiY));
                break;
        }
    }

    /**
     * Runs tasklist /v in UTF-8 (code page 65001) filtered by image name, leaving out this process,
     * and parses only the first matching row. Returns null
     * when nothing matches, the table is short, or parsing throws.
     */
    private WinApplication getApplication(String imageName) {
        List<String> lines = new ArrayList<>();
        // chcp 65001 switches the console to UTF-8 so the reader decodes names correctly; the
        // second filter drops this process's own row.
        String[] cmdarray = {"cmd", "/c", "chcp 65001 >nul && tasklist /v /fi \"imagename eq " + imageName + "\" /fi \"pid ne " + ProcessHandle.current().pid() + "\""};

        try (BufferedReader br = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec(cmdarray).getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Blank lines are dropped, so index 0 is the header, 1 is the row of '=' runs and
                // 2 is the first process row.
                if (!line.trim().isEmpty()) {
                    lines.add(line);
                }
            }
            // Fewer than three lines means no process row came back, which ends in null.
            if (lines.size() > 2) {
                String dividerLine = lines.get(1);

                String dataLine = lines.get(2);

                List<int[]> columnRanges = new ArrayList<>();
                int start = -1;
                boolean inEquals = false;
                // Each run of '=' in the divider marks one column's span: '==== =====' yields
                // [0,4) and [5,10). Values with spaces, such as memory '12,345 K' or window
                // titles, are therefore sliced whole rather than split on spaces.
                for (int i = 0; i < dividerLine.length(); i++) {
                    char c = dividerLine.charAt(i);
                    if (c == '=') {
                        if (!inEquals) {
                            start = i;
                            inEquals = true;
                        }
                    } else {
                        if (inEquals) {
                            columnRanges.add(new int[]{start, i});
                            inEquals = false;
                        }
                    }
                }
                // A run that reaches the end of the line has no closing space, so it is closed
                // here.
                if (inEquals) {
                    columnRanges.add(new int[]{start, dividerLine.length()});
                }

                // Nine spans match tasklist /v's columns in order, from image name to window
                // title; any extra spans are ignored.
                if (columnRanges.size() >= 9) {
                    String[] cols = new String[columnRanges.size()];
                    for (int i = 0; i < columnRanges.size(); i++) {
                        int[] range = columnRanges.get(i);
                        // The clamp keeps the last column from reading past a row shorter than the
                        // divider. A row shorter than a span's start throws, which the catch turns
                        // into null.
                        int end = Math.min(range[1], dataLine.length());
                        cols[i] = dataLine.substring(range[0], end).trim();
                    }

                    String imgName = cols[0];
                    // Non-numeric PID or session text throws NumberFormatException, which is also
                    // caught and gives null.
                    int pid = Integer.parseInt(cols[1]);
                    String sessionName = cols[2];
                    int sessionNum = Integer.parseInt(cols[3]);
                    String memUse = cols[4];
                    String status = cols[5];
                    String userName = cols[6];
                    String cpuTime = cols[7];
                    String windowTitle = cols[8];

                    return new WinApplication(imgName, pid, sessionName, sessionNum, memUse, status, userName, cpuTime, windowTitle);
                } else {
                    System.err.println("⚠️ Tasklist output has fewer columns than expected. Columns detected: " + columnRanges.size());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks for a window of another process running the same launcher executable. Only the first
     * tasklist row of another process is used.
     */
    private HWND findWindowHandle() {
        // eclipse.launcher holds the launcher path; only its file name is used as tasklist's
        // image-name filter.
        String processFullName = FilenameUtils.getName(System.getProperty("eclipse.launcher"));

        WinApplication application = getApplication(processFullName);

        // The pid check also rejects a row for this process, with the pid read from the runtime
        // name's 'pid@host' form.
        if (application == null || application.pid == Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().split("@")[0])) {
            return null;
        }

        try {
            AtomicReference<HWND> atomicReference = new AtomicReference<>();
            // EnumWindows walks top-level windows. The callback returns false to stop at the first
            // visible, titled, non-console window of the other process, and true to keep looking.
            User32Extended.INSTANCE.EnumWindows((hwnd, userData) -> {
                IntByReference intByReference = new IntByReference();
                User32Extended.INSTANCE.GetWindowThreadProcessId(hwnd, intByReference);
                if (application.pid == intByReference.getValue()) {
                    if (!User32Extended.INSTANCE.IsWindowVisible(hwnd)) {
                        return true;
                    }
                    char[] classNameChars = new char[256];
                    User32Extended.INSTANCE.GetClassName(hwnd, classNameChars, 256);
                    String className = com.sun.jna.Native.toString(classNameChars);
                    if("ConsoleWindowClass".equals(className)){
                        return true;
                    }
                    int length = User32Extended.INSTANCE.GetWindowTextLength(hwnd);
                    if (length == 0) {
                        return true;
                    }
                    atomicReference.set(hwnd);
                    return false;
                }
                return true;
            }, null);

            HWND windowHandle = atomicReference.get();

            // Prefer a real window when available.
            if (windowHandle == null && StringUtils.isNotBlank(application.windowTitle)) {
                // The fallback looks up a window by the title tasklist reported, and accepts it
                // only when it is visible and not a console window.
                HWND fallbackHandle = User32Extended.INSTANCE.FindWindow(null, application.windowTitle);
                if (fallbackHandle != null && User32Extended.INSTANCE.IsWindowVisible(fallbackHandle)) {
                    char[] classNameChars = new char[256];
                    User32Extended.INSTANCE.GetClassName(fallbackHandle, classNameChars, 256);
                    if (!"ConsoleWindowClass".equals(com.sun.jna.Native.toString(classNameChars))) {
                        windowHandle = fallbackHandle;
                    }
                }
            }

            return windowHandle;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private List<ProcessEntry32> getProcessList() {
        List<ProcessEntry32> processes = new ArrayList<>();
        // 获取进程快照句柄
        DWORD TH32CS_SNAPPROCESS = new DWORD(2);
        // TH32CS_SNAPPROCESS (2) snapshots all processes; the process id argument is ignored for
        // this flag.
        HANDLE snapshot = Kernel32.INSTANCE.CreateToolhelp32Snapshot(TH32CS_SNAPPROCESS, new DWORD(0));
        if (snapshot == null || snapshot.getPointer() == null) {
            log.error("Unable to create process snapshot, error code:" + Kernel32.INSTANCE.GetLastError());
        }
        // 获取第一个进程
        try {
            ProcessEntry32.ByReference pe = new ProcessEntry32.ByReference();
            pe.dwSize = new DWORD(pe.size());
            // Process32First has to come before Process32Next, and the loop ends when
            // Process32Next reports no further entry.
            if (Kernel32.INSTANCE.Process32First(snapshot, pe)) {
                do {
                    processes.add(pe);
                    // 每次都创建新对象，避免被覆盖
                    pe = new ProcessEntry32.ByReference();
                    pe.dwSize = new DWORD(pe.size());
                } while (Kernel32.INSTANCE.Process32Next(snapshot, pe));
            }
        } finally {
            // The snapshot handle is closed even if enumeration throws.
            Kernel32.INSTANCE.CloseHandle(snapshot);
        }
        return processes;
    }

    private void killProcessByPid(int pid) {
        // 打开目标进程的句柄，指定 PROCESS_TERMINATE 权限
        DWORD PROCESS_TERMINATE = new DWORD(0x0001);
        // Only terminate rights are requested. If the process cannot be opened, for example
        // because it is already gone, the failure is logged and the pid is skipped.
        WinNT.HANDLE hProcess = Kernel32.INSTANCE.OpenProcess(PROCESS_TERMINATE, false, new DWORD(pid));
        if (hProcess == null) {
            log.error("Unable to open process, PID: " + pid + ", error code:" + Kernel32.INSTANCE.GetLastError());
            return;
        }

        // The process handle is closed in finally whether termination succeeds or not; a
        // terminated target exits with code 1.
        try {
            // 终止进程
            if (!Kernel32.INSTANCE.TerminateProcess(hProcess, 1)) {
                log.error("Process termination failed, PID: " + pid + ", error code:" + Kernel32.INSTANCE.GetLastError());
            }
        } finally {
            Kernel32.INSTANCE.CloseHandle(hProcess);
        }
    }

    private void killProcess(List<Integer> pids) {
        // Development mode skips killing, the same check that killJcefHelpersProcess makes.
        if (Platform.inDevelopmentMode()) {
            return;
        }
        // Pids arrive parent before child, so walking backwards ends each descendant before its
        // ancestor. With this process 10, child 11 and grandchild 12 collected as [11, 12], 12
        // goes first.
        for (int i = pids.size() - 1; i >= 0; i--) {
            int pid = pids.get(i);
            try {
                killProcessByPid(pid);
                log.info("Kill process success " + pid);
            } catch (Exception e) {
                log.error("Kill process error " + pid, e);
            }
        }
    }

    @Override
    public void killJcefHelpersProcess() {
        if (Platform.inDevelopmentMode()) {
            return;
        }
        List<Integer> pids = new ArrayList<>();
        try {
            int currentPid = com.sun.jna.platform.win32.Kernel32.INSTANCE.GetCurrentProcessId();
            List<ProcessEntry32> processes = getProcessList();
            // Indexing the snapshot by parent pid lets the recursion find each process's children
            // with a single map lookup.
            Map<Integer, List<ProcessEntry32>> parentToChildren = new HashMap<>();
            // 第一步：构建 parentId -> [childProcesses] 的映射
            for (ProcessEntry32 pe : processes) {
                int parentPid = pe.th32ParentProcessID.intValue();
                parentToChildren.computeIfAbsent(parentPid, k -> new ArrayList<>())
                        .add(pe);
            }
            // Starting from this process's own pid collects its whole subtree, not the process
            // itself.
            collectAllDescendants(currentPid, parentToChildren, pids);

        } catch (Exception e) {
            log.error("Failed to map and find child processes", e);
        }
        // Runs even after an exception, with whatever pids were gathered before the exception.
        killProcess(pids);
    }

    /**
     * Depth-first preorder: each child pid is added before its own children, which is the order
     * that killProcess walks in reverse.
     */
    private void collectAllDescendants(int parentPid, Map<Integer, List<ProcessEntry32>> parentToChildren, List<Integer> targetPids) {
        List<ProcessEntry32> children = parentToChildren.get(parentPid);
        if (children == null || children.isEmpty()) {
            return;
        }
        for (ProcessEntry32 child : children) {
            int childPid = child.th32ProcessID.intValue();
            targetPids.add(childPid);
            // 继续递归：找出子进程的子进程
            collectAllDescendants(childPid, parentToChildren, targetPids);
        }
    }

    @Override
    public void preventDuplicateInstance() {
        // When another instance's window is found, it is surfaced and this JVM exits with status
        // 0; otherwise the call returns with no effect.
        HWND windowHandle = findWindowHandle();
        // A maximized window is left as it is, because SW_RESTORE would shrink it; a minimized or
        // normal window is restored first.
        if (windowHandle != null) {
            if (User32Extended.INSTANCE.IsZoomed(windowHandle) != 1) { // 检查窗口是否处于最大化状态
                User32Extended.INSTANCE.ShowWindow(windowHandle, WinUser.SW_RESTORE);
            }
            User32Extended.INSTANCE.SetForegroundWindow(windowHandle);
            System.exit(0);
        }
    }

    @Override
    public List<DisplayInfo> getDisplayInfos() {
        // Keyed by adapter name such as \\.\DISPLAY1, which is also what GetMonitorInfoW reports
        // in szDevice, so both passes meet on that key.
        Map<String, DisplayInfo> displayInfoMap = new HashMap<>();

        // 第一步：通过 EnumDisplayDevices 获取设备名称
        DISPLAY_DEVICE adapterDevice = new DISPLAY_DEVICE();
        int adapterNum = 0;

        // The outer call walks adapters until EnumDisplayDevicesW returns false. Passing an
        // adapter name to the inner call lists that adapter's monitors, so an adapter with no
        // monitor adds no entry.
        while (User32Extended.INSTANCE.EnumDisplayDevicesW(null, adapterNum, adapterDevice, 0)) {
            DISPLAY_DEVICE monitorDevice = new DISPLAY_DEVICE();
            int monitorNum = 0;
            // Monitors under one adapter share its name, so a later one replaces the earlier map
            // entry.
            while (User32Extended.INSTANCE.EnumDisplayDevicesW(adapterDevice.getDeviceName(), monitorNum, monitorDevice, 0)) {
                String deviceName = adapterDevice.getDeviceName(); // 例如 \\.\DISPLAY1

                // 创建并预填 DisplayInfo 对象
                DisplayInfo info = new DisplayInfo();
                info.deviceName = deviceName;
                // Non-digits are stripped, so \\.\DISPLAY1 gives 1; a name with no digits would
                // make parseInt throw.
                info.windowsScreenNumber = Integer.parseInt(deviceName.replaceAll("[^0-9]", ""));
                info.deviceString = new String(monitorDevice.DeviceString).trim();
                info.deviceId = new String(monitorDevice.DeviceID).trim();

                displayInfoMap.put(deviceName, info);
                monitorNum++;
            }
            adapterNum++;
        }

        // 第二步：枚举显示器以获取坐标和主显示器信息
        MonitorEnumProc proc = (hMonitor, hdcMonitor, monitor, dwData) -> {
            // 获取显示器信息
            MONITOR_INFO infoEx = new MONITOR_INFO();
            User32Extended.INSTANCE.GetMonitorInfoW(hMonitor, infoEx);

            // 获取设备名称
            String monitorDeviceName = new String(infoEx.szDevice).trim();

            // 查找对应的 DisplayInfo 对象并更新坐标信息
            if (displayInfoMap.containsKey(monitorDeviceName)) {
                DisplayInfo info = displayInfoMap.get(monitorDeviceName);

                // 计算屏幕坐标和尺寸
                info.x = infoEx.rcMonitor.left;
                info.y = infoEx.rcMonitor.top;
                // Sizes come from the RECT edges: left 1920 and right 3840 give width 1920. rcWork
                // is the monitor area minus taskbars and similar bars.
                info.width = infoEx.rcMonitor.right - infoEx.rcMonitor.left;
                info.height = infoEx.rcMonitor.bottom - infoEx.rcMonitor.top;
                info.workX = infoEx.rcWork.left;
                info.workY = infoEx.rcWork.top;
                info.workWidth = infoEx.rcWork.right - infoEx.rcWork.left;
                info.workHeight = infoEx.rcWork.bottom - infoEx.rcWork.top;

                // 检查是否为主显示器
                info.isPrimary = (infoEx.dwFlags & WinUser.MONITORINFOF_PRIMARY) == WinUser.MONITORINFOF_PRIMARY;

                // 保存显示器句柄以供后续使用
                info.hMonitor = hMonitor;

                // Get DPI for accurate scale
                IntByReference dpiX = new IntByReference();
                IntByReference dpiY = new IntByReference();
                // GetDpiForMonitor returns 0 on success. Only the X DPI feeds scale, so 144 DPI
                // gives 144 / 96 = 1.5.
                if (ShCoreExtended.INSTANCE.GetDpiForMonitor(hMonitor, 0, dpiX, dpiY) == 0) {
                    // MDT_EFFECTIVE_DPI = 0
                    float scalePercent = (dpiX.getValue() / 96.0f) * 100f; // DPI 96 = 100%
                    info.scale = scalePercent / 100.0f;
                } else {
                    info.scale = 1.0f; // Fallback
                }
            }
            // Returning true keeps EnumDisplayMonitors going through every monitor.
            return true;
        };

        // A null device context and null clip rectangle enumerate all monitors. The returned list
        // follows HashMap order, not screen number.
        User32Extended.INSTANCE.EnumDisplayMonitors(null, null, proc, new LPARAM(0));

        // 转换为 List 并返回
        return new ArrayList<>(displayInfoMap.values());
    }

    /**
     * Reads SWT's public handle field by reflection, then matches the monitor handle against a
     * freshly built getDisplayInfos list.
     */
    public DisplayInfo getDisplayInfo(Shell shell) {
        try {
            // 在 SWT 中，Shell 的窗口句柄可以通过反射或其他方式获取
            long handle = shell.getClass().getField("handle").getLong(shell); // SWT内部字段
            HWND shellHWND = new HWND(new Pointer(handle));

            // 获取窗口所在的显示器句柄
            HMONITOR hMonitor = User32Extended.INSTANCE.MonitorFromWindow(shellHWND, WinUser.MONITOR_DEFAULTTONULL);

            // With MONITOR_DEFAULTTONULL, a window outside every monitor gives null; that case, no
            // match and any reflection failure all end in null.
            if (hMonitor != null) {
                List<DisplayInfo> displayInfos = getDisplayInfos();
                for (DisplayInfo info : displayInfos) {
                    if (hMonitor.equals(info.hMonitor)) {
                        return info;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Prints the display list and the tasklist parse for a fixed image name, so this class can be
     * run on its own.
     */
    public static void main(String[] args) throws IOException {
        WinDisplayManage winDisplayManage = new WinDisplayManage();
        System.out.println("Initial Display Information:");
        List<DisplayInfo> infos = winDisplayManage.getDisplayInfos();
        infos.forEach(System.out::println);

        System.err.println(winDisplayManage.getApplication("EasyAccomplish.exe"));
    }
}
