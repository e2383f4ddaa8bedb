package com.jf.serialscreen.rcp.os.win;

import com.jf.serialscreen.rcp.os.DisplayInfo;
import com.jf.serialscreen.rcp.os.DisplayManage;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinDef.HMODULE;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinDef.LPARAM;
import com.sun.jna.platform.win32.WinDef.LRESULT;
import com.sun.jna.platform.win32.WinDef.WPARAM;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinNT.HANDLE;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.platform.win32.WinUser.HMONITOR;
import com.sun.jna.platform.win32.WinUser.MSG;
import com.sun.jna.platform.win32.WinUser.WNDCLASSEX;
import com.sun.jna.ptr.IntByReference;

import java.io.BufferedReader;
import java.io.File;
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

    // 消息常量
    private final int WM_DISPLAYCHANGE = 0x007E;
    private final int WM_DPICHANGED = 0x02E0;

    // 窗口类名
    private final String WINDOW_CLASS_NAME = "DisplayChangeMonitorClass";

    // 消息循环线程
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile HWND hwnd;
    private volatile boolean isRunning = false;

    // 启动监控
    @Override
    public void startDisplayChangeListener() {
        if (isRunning) return;
        isRunning = true;

        executor.submit(this::messageLoop);
    }

    // 停止监控
    @Override
    public void stopDisplayChangeListener() {
        if (!isRunning) return;
        isRunning = false;

        if (hwnd != null) {
            // 使用扩展接口发送 WM_QUIT
            User32Extended.INSTANCE.PostMessage(hwnd, 0x12, new WPARAM(0), new LPARAM(0));
            User32Extended.INSTANCE.DestroyWindow(hwnd);
        }

        executor.shutdown();
    }

    // 消息循环
    private void messageLoop() {
        HMODULE hInstance = com.sun.jna.platform.win32.Kernel32.INSTANCE.GetModuleHandle(null);

        // 注册窗口类

        WNDCLASSEX wcx = new WNDCLASSEX();
        wcx.cbSize = wcx.size();
        wcx.lpfnWndProc = new WindowProcImpl();
        wcx.hInstance = hInstance;
        wcx.lpszClassName = WINDOW_CLASS_NAME;

        // 使用扩展接口注册类
        if (0 == User32Extended.INSTANCE.RegisterClassEx(wcx).intValue()) {
            log.error("Failed to register window class.");
            return;
        }

        // 创建消息窗口 - 使用扩展接口

        hwnd = User32Extended.INSTANCE.CreateWindowEx(
                0, WINDOW_CLASS_NAME, "Display Change Monitor Window",
                0, 0, 0, 0, 0, null, null, hInstance, null);

        if (hwnd == null) {
            log.error("Failed to create window.");
            return;
        }

        MSG msg = new MSG();
        while (isRunning && User32Extended.INSTANCE.GetMessage(msg, hwnd, 0, 0) != 0) {
            User32Extended.INSTANCE.TranslateMessage(msg);
            User32Extended.INSTANCE.DispatchMessage(msg);
        }

        // 清理资源 - 使用扩展接口
        User32Extended.INSTANCE.UnregisterClass(WINDOW_CLASS_NAME, hInstance);
    }

    // 窗口过程回调实现
    private class WindowProcImpl implements WinUser.WindowProc {
        @Override
        public LRESULT callback(HWND hWnd, int uMsg, WPARAM wParam, LPARAM lParam) {
            switch (uMsg) {
                case WM_DISPLAYCHANGE:
                    int newWidth = lParam.intValue() & 0xFFFF;
                    int newHeight = (lParam.intValue() >> 16) & 0xFFFF;
                    listeners.forEach(l -> l.onResolutionChanged(newWidth, newHeight));
                    break;

                case WM_DPICHANGED:
                    int dpiX = wParam.intValue() & 0xFFFF;
                    int dpiY = (wParam.intValue() >> 16) & 0xFFFF;
                    listeners.forEach(l -> l.onDpiChanged(dpiX, dpiY));
                    break;

                case WinUser.WM_DESTROY:
                    // 使用扩展接口
                    User32Extended.INSTANCE.PostQuitMessage(0);
                    break;
            }
            // 使用扩展接口
            return User32Extended.INSTANCE.DefWindowProc(hWnd, uMsg, wParam, lParam);
        }
    }


    /**
     * 根据镜像名（imageName）去查询对应的进程列表
     */
    private WinApplication getApplication(String imageName) {
        List<String> lines = new ArrayList<>();
        String[] cmdarray = new String[]{"cmd", "/c", "tasklist /v /fi \"imagename eq " + imageName + "\""};
        try {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec(cmdarray).getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    if (!line.trim().isEmpty()) {
                        lines.add(line);
                    }
                }

                // 查找分隔线和数据起始行
                if (lines.size() > 2) {
                    String dividerLine = lines.get(1);
                    String dataLine = lines.get(2);

                    // 检测列边界
                    List<int[]> columnRanges = new ArrayList<>();
                    boolean inEquals = false;
                    int start = 0;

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
                    if (inEquals) {
                        columnRanges.add(new int[]{start, dividerLine.length()});
                    }

                    // 校验列数
                    if (columnRanges.size() >= 9) {
                        String[] cols = new String[columnRanges.size()];
                        for (int i = 0; i < columnRanges.size(); i++) {
                            int[] r = columnRanges.get(i);
                            int end = Math.min(r[1], dataLine.length());
                            cols[i] = dataLine.substring(r[0], end).trim();
                        }

                        String imgName = cols[0];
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
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 获取别的程序的句柄
     */
    private HWND findWindowHandle() {
        String imageName = FilenameUtils.getName(System.getProperty("eclipse.launcher"));

        WinApplication application = getApplication(imageName);

        if (application == null || application.pid == Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().split("@")[0])) {
            return null;
        }

        try {
            AtomicReference<HWND> atomicReference = new AtomicReference<>();
            //根据PID获取句柄  枚举获取句柄
            User32Extended.INSTANCE.EnumWindows((hwnd, userData) -> {
                IntByReference intByReference = new IntByReference();
                User32Extended.INSTANCE.GetWindowThreadProcessId(hwnd, intByReference);
                if (application.pid == intByReference.getValue()) {
                    if (!User32Extended.INSTANCE.IsWindowVisible(hwnd)) {
                        return true;
                    }

                    /* 排除控制台窗口：通过窗口类名 */
                    char[] classNameChars = new char[256];
                    User32Extended.INSTANCE.GetClassName(hwnd, classNameChars, 256);
                    String className = Native.toString(classNameChars);
                    if ("ConsoleWindowClass".equals(className)) {
                        return true; // 跳过控制台程序窗口
                    }

                    // 跳过无标题窗口
                    int length = User32Extended.INSTANCE.GetWindowTextLength(hwnd);
                    if (length == 0) {
                        return true;
                    }

                    // 保存找到的窗口句柄
                    atomicReference.set(hwnd);
                    return false; // 返回 false 以停止枚举
                }
                return true;//表示继续枚举
            }, null);

            HWND windowHandle = atomicReference.get();

            // 如果未找到，尝试通过窗口标题
            if (windowHandle == null && StringUtils.isNotBlank(application.windowTitle)) {
                HWND fallbackHandle = User32Extended.INSTANCE.FindWindow(null, application.windowTitle);
                if (fallbackHandle != null && User32Extended.INSTANCE.IsWindowVisible(fallbackHandle)) {
                    // 再次检查以排除可能的控制台窗口
                    char[] classNameChars = new char[256];
                    User32Extended.INSTANCE.GetClassName(fallbackHandle, classNameChars, 256);
                    String className = Native.toString(classNameChars);
                    if (!"ConsoleWindowClass".equals(className)) {
                        windowHandle = fallbackHandle;
                    }
                }
            }

            if (windowHandle != null) {
                return windowHandle;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private List<ProcessEntry32> getProcessList() {
        List<ProcessEntry32> processes = new ArrayList<>();

        // 创建进程快照
        WinDef.DWORD TH32CS_SNAPPROCESS = new WinDef.DWORD(0x00000002L);
        HANDLE snapshot = Kernel32.INSTANCE.CreateToolhelp32Snapshot(TH32CS_SNAPPROCESS, new WinDef.DWORD(0));

        if (snapshot == null || snapshot.getPointer() == null) {
            log.error("Unable to create process snapshot, error code:" + Kernel32.INSTANCE.GetLastError());
        }

        try {
            ProcessEntry32.ByReference pe = new ProcessEntry32.ByReference();
            pe.dwSize = new WinDef.DWORD(pe.size());

            // 遍历进程列表
            if (Kernel32.INSTANCE.Process32First(snapshot, pe)) {
                do {
                    processes.add(pe);
                    pe = new ProcessEntry32.ByReference(); // 重置结构体
                    pe.dwSize = new WinDef.DWORD(pe.size());
                } while (Kernel32.INSTANCE.Process32Next(snapshot, pe));
            }

        } finally {
            Kernel32.INSTANCE.CloseHandle(snapshot);
        }

        return processes;
    }

    private void killProcessByPid(int pid) {
        // 打开目标进程
        WinDef.DWORD PROCESS_TERMINATE = new WinDef.DWORD(0x0001);
        HANDLE hProcess = Kernel32.INSTANCE.OpenProcess(PROCESS_TERMINATE, false, new WinDef.DWORD(pid));

        if (hProcess == null) {
            log.error("Unable to open process, error code:" + Kernel32.INSTANCE.GetLastError());
        }
        try {
            // 终止进程
            if (!Kernel32.INSTANCE.TerminateProcess(hProcess, 1)) {
                log.error("Process termination failed, error code:" + Kernel32.INSTANCE.GetLastError());
            }
        } finally {
            Kernel32.INSTANCE.CloseHandle(hProcess);
        }
    }

    private String getProcessPathByPid(int pid) throws IOException {
        Kernel32 kernel32 = Kernel32.INSTANCE;
        // 尝试用最小权限打开进程
        WinNT.HANDLE hProcess = kernel32.OpenProcess(
                Kernel32.PROCESS_QUERY_LIMITED_INFORMATION, false, new WinDef.DWORD(pid)
        );

        if (hProcess == null) {
            // 回退到旧权限
            hProcess = kernel32.OpenProcess(
                    Kernel32.PROCESS_QUERY_INFORMATION, false, new WinDef.DWORD(pid)
            );

            if (hProcess == null) {
                log.error("Unable to open process, error code:" + kernel32.GetLastError());
            }
        }

        try {
            // 1. 分配 MAX_PATH 大小的缓冲区
            byte[] pathBuffer = new byte[260]; // MAX_PATH
            IntByReference bufferSize = new IntByReference(pathBuffer.length);

            // 2. 使用ANSI版本的API
            boolean success = kernel32.QueryFullProcessImageNameA(
                    hProcess,
                    new WinDef.DWORD(0), // 0=使用Win32路径格式
                    pathBuffer,      // 缓冲区
                    bufferSize       // 缓冲区大小（输入/输出）
            );

            if (!success) {
                // 3. 处理缓冲区不足的情况
                if (kernel32.GetLastError() == WinError.ERROR_INSUFFICIENT_BUFFER) {
                    // 按返回的大小重新分配缓冲区
                    pathBuffer = new byte[bufferSize.getValue()];
                    success = kernel32.QueryFullProcessImageNameA(
                            hProcess, new WinDef.DWORD(0), pathBuffer, bufferSize
                    );
                }

                if (!success) {
                    log.error("Failed to obtain path, error code:" + kernel32.GetLastError());
                }
            }

            // 4. 去除尾部空字符
            return Native.toString(pathBuffer).trim();
        } finally {
            kernel32.CloseHandle(hProcess);
        }
    }


    private void killProcess(List<Integer> pids) {

        if (Platform.inDevelopmentMode()) {
            return;
        }

        for (int i = 0; i < pids.size(); i++) {
            int pid = pids.get(i);
            try {
                killProcessByPid(pid);
                log.info("Kill process success " + pid);
            } catch (Exception e) {
                log.info("Kill process error " + pid);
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
            String installPath = Platform.getInstallLocation().getURL().getFile();

            String jcefPath = installPath + "jcef-bundle" + File.separator + "jcef_helper.exe";
            jcefPath = FilenameUtils.getPathNoEndSeparator(jcefPath);

            List<ProcessEntry32> processes = getProcessList();
            for (ProcessEntry32 pe : processes) {
                String exeName = Native.toString(pe.szExeFile);

                if (exeName.equals("jcef_helper.exe")) {
                    int pid = Integer.parseInt(pe.th32ProcessID + "");
                    String processPath = getProcessPathByPid(pid);

                    processPath = FilenameUtils.separatorsToSystem(processPath);
                    jcefPath = FilenameUtils.separatorsToSystem(jcefPath);

                    /**
                     * 仅关闭jcef_helper.exe进程那些目录在客户端安装目录里的
                     */
                    if (FilenameUtils.directoryContains(jcefPath, processPath)) {
                        pids.add(pid);
                    }
                }
            }
        } catch (Exception e) {
            log.error("JcefHelper error", e);
        }

        killProcess(pids);
    }

    @Override
    public void preventDuplicateInstance() {
        HWND windowHandle = findWindowHandle();
        if (windowHandle != null) {
            if (User32Extended.INSTANCE.IsZoomed(windowHandle) != 1) {
                /**
                 * 窗口未最大化时还原成正常大小,已最大化的程序不用操作
                 */
                User32Extended.INSTANCE.ShowWindow(windowHandle, 9); // SW_RESTORE
            }

            User32Extended.INSTANCE.SetForegroundWindow(windowHandle);
            System.exit(0);
        }
    }


    /**
     * 获取当前显示设备的信息
     *
     * @return 显示设备列表
     */
    @Override
    public List<DisplayInfo> getDisplayInfos() {
        Map<String, DisplayInfo> displayInfoMap = new HashMap<>();

        // 第一阶段：枚举所有显示设备
        DISPLAY_DEVICE adapterDevice = new DISPLAY_DEVICE();

        // 遍历所有显卡设备
        for (int adapterNum = 0; User32Extended.INSTANCE.EnumDisplayDevicesW(null, adapterNum, adapterDevice, 0); adapterNum++) {
            // 遍历该显卡的所有显示器
            DISPLAY_DEVICE monitorDevice = new DISPLAY_DEVICE();
            for (int monitorNum = 0; User32Extended.INSTANCE.EnumDisplayDevicesW(adapterDevice.getDeviceName(), monitorNum, monitorDevice, 0); monitorNum++) {
                String deviceName = adapterDevice.getDeviceName();
                DisplayInfo info = new DisplayInfo();
                info.deviceName = deviceName;
                info.windowsScreenNumber = Integer.parseInt(deviceName.replaceAll("[^0-9]", ""));
                info.deviceString = new String(monitorDevice.DeviceString).trim();
                info.deviceId = new String(monitorDevice.DeviceID).trim();
                displayInfoMap.put(deviceName, info);
            }
        }

        // 第二阶段：获取显示器几何信息
        MonitorEnumProc proc = (hMonitor, hdcMonitor, monitor, dwData) -> {
            MONITOR_INFO infoEx = new MONITOR_INFO();
            User32Extended.INSTANCE.GetMonitorInfoW(hMonitor, infoEx);

            String deviceName = new String(infoEx.szDevice).trim();
            if (displayInfoMap.containsKey(deviceName)) {
                DisplayInfo info = displayInfoMap.get(deviceName);
                info.x = infoEx.rcMonitor.left;
                info.y = infoEx.rcMonitor.top;
                info.width = infoEx.rcMonitor.right - infoEx.rcMonitor.left;
                info.height = infoEx.rcMonitor.bottom - infoEx.rcMonitor.top;
                info.workX = infoEx.rcWork.left;
                info.workY = infoEx.rcWork.top;
                info.workWidth = infoEx.rcWork.right - infoEx.rcWork.left;
                info.workHeight = infoEx.rcWork.bottom - infoEx.rcWork.top;
                info.isPrimary = (infoEx.dwFlags & com.sun.jna.platform.win32.WinUser.MONITORINFOF_PRIMARY) == 1;
                info.hMonitor = hMonitor;

                // 获取DPI信息
                com.sun.jna.ptr.IntByReference dpiX = new com.sun.jna.ptr.IntByReference();
                com.sun.jna.ptr.IntByReference dpiY = new com.sun.jna.ptr.IntByReference();
                if (ShCoreExtended.INSTANCE.GetDpiForMonitor(hMonitor, 0, dpiX, dpiY) == 0) {
                    float scalePercent = dpiX.getValue() / 96.0f * 100.0f;
                    info.scale = scalePercent / 100;
                } else {
                    info.scale = 1.0f;
                }
            }
            return true;
        };

        User32Extended.INSTANCE.EnumDisplayMonitors(null, null, proc, new LPARAM(0));

        return new ArrayList<>(displayInfoMap.values());
    }


    /**
     * 根据SWT窗口获取对应的显示设备信息
     */
    public DisplayInfo getDisplayInfo(Shell shell) {
        try {
            // 获取 Shell 的 HWND（Windows 平台）
            long handle = (long) shell.getClass().getField("handle").getLong(shell);
            HWND shellHWND = new HWND(new Pointer(handle));

            // 0 = MONITOR_DEFAULTTONULL
            HMONITOR hMonitor = User32Extended.INSTANCE.MonitorFromWindow(shellHWND, 0);

            if (hMonitor != null) {
                List<DisplayInfo> displayInfos = getDisplayInfos();

                for (DisplayInfo displayInfo : displayInfos) {
                    if (hMonitor.equals(displayInfo.hMonitor)) {
                        return displayInfo;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        WinDisplayManage winDisplayManage = new WinDisplayManage();

        System.out.println("Initial Display Information:");
        List<DisplayInfo> infos = winDisplayManage.getDisplayInfos();
        infos.forEach(System.out::println);
        System.err.println(winDisplayManage.getApplication("EasyAccomplish.exe"));
    }
}
