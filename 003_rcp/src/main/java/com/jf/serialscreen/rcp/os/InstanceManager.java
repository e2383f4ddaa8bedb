/*
 * Keeps a single running instance per user by way of a lock file in the home directory and a
 * loopback socket. At startup, checkAndNotifyExistingInstance reads a port from the file and runs
 * an HMAC challenge-response with whatever listens there. On success it asks that process for its
 * SWT shell handle, brings that window forward on Windows, and exits. Otherwise it deletes the
 * stale file, binds a new server on a free port, writes the port under an exclusive lock that it
 * then trades for a shared one, and starts a listener thread and a five-second watchdog. The
 * static socket, lock handles and isStopped flag are shared by these threads, and stop ends them
 * all.
 */
package com.jf.serialscreen.rcp.os;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.W32APIOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ThreadUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.cef.OS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class InstanceManager {

	private static final Log log = LogFactory.getLog(InstanceManager.class);
	/** 单实例文件锁 */
	private static final String LOCK_FILE_NAME =
			"9a94a3ee5e94a63b214c28e16f5a6a63c7c7dbd910187c82bca57ca27dab4985.lock";
	/**
	 * The handle and lock stay open for the whole life of the server so the shared lock persists.
	 * startServerSafely replaces them, updateLockedFileContent and readPortFromInternalChannel use
	 * them, and stop closes them.
	 */
	private static RandomAccessFile globalLockRaf = null;
	private static FileLock globalFileLock = null;

	private static final byte MASK = 0x5A;

	// 经 MASK 异或处理后的 HMAC 密钥字节（占位值）
	private static final byte[] SECURE_BYTES =
			new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

	/**
	 * Computed once during class initialization, which works because SECURE_BYTES is declared
	 * above. Client and server use the same key, so two processes only authenticate each other
	 * when built with the same bytes.
	 */
	private static final String SECRET_KEY = getRealSecretKey();

	private static final String HMAC_ALGO = "HmacSHA256";
	private static final String RESP_AUTH_SUCCESS = "AUTH_OK";
	private static final String RESP_AUTH_FAIL = "AUTH_FAIL";

	private static final String CMD_GET_HANDLE = "CMD_GET_HANDLE";

	private static volatile ServerSocket serverSocket;
	/**
	 * Once stop sets this, nothing resets it, and the watchdog, startServerSafely and the listener
	 * loop all return on it.
	 */
	private static final AtomicBoolean isStopped = new AtomicBoolean(false);
	/**
	 * Each accepted connection becomes its own task here, so a slow client does not hold up
	 * accept.
	 */
	private static final ExecutorService requestHandlerExecutor =
			Executors.newCachedThreadPool();
	private static final ScheduledExecutorService watchdogExecutor =
			Executors.newSingleThreadScheduledExecutor();
	/**
	 * The watchdog restarts the server when this thread is missing or no longer alive.
	 */
	private static volatile Thread listenerThread;

	/**
	 * XORs each stored byte with MASK and decodes the result as UTF-8.
	 */
	private static String getRealSecretKey() {
		byte[] decoded = new byte[SECURE_BYTES.length];
		for (int i = 0; i < SECURE_BYTES.length; i++) {
			decoded[i] = (byte) (SECURE_BYTES[i] ^ MASK);
		}
		return new String(decoded, StandardCharsets.UTF_8);
	}

	// JNA 定义
	public interface User32Instance extends User32 {
		/**
		 * Loads user32 through JNA with the default Win32 options on first access to INSTANCE,
		 * which only happens in activateOldWindow after the Windows check.
		 */
		User32Instance INSTANCE = Native.load("user32", User32Instance.class,
				W32APIOptions.DEFAULT_OPTIONS);

		boolean IsIconic(WinDef.HWND hwnd);
	}

	// 1. 启动入口
	public static void checkAndNotifyExistingInstance() {
		// The check for a running instance happens before this process binds or writes anything,
		// so it finds the other process's port rather than its own. globalLockRaf is still null
		// here, so the file is read directly.
		File lockFile = getLockFile();

		if (lockFile.exists()) {
			int port = readPortFromFile(lockFile);

			// An unreadable, empty or non-numeric file gives -1, and a stale file with no usable
			// port is simply removed.
			if (port > 0) {
				log.info("[Client] Lock file found, port: " + port
						+ ", requesting handle from old instance...");
				long oldWindowHandle = secureHandshakeAndGetHandle(port);

				// The handshake returns 0 on any failure, including when the other side found no
				// shell, so only a positive handle counts as a live instance.
				if (oldWindowHandle > 0) {
					log.info("[Client] Successfully retrieved old window handle: "
							+ oldWindowHandle);
					activateOldWindow(oldWindowHandle);
					log.info("[Client] Activation completed, current process exiting.");
					// No shutdown hook is registered yet at this point, so exiting leaves the
					// other instance's lock file alone.
					System.exit(0);
				} else {
					deleteLockFileSafely(lockFile);
					log.info("[Client] Connection failed or validation failed, cleaning up zombie file.");
				}
			} else {
				deleteLockFileSafely(lockFile);
			}
		}

		// 2. 启动当前实例服务
		startServerSafely(lockFile);
		startWatchdog(lockFile);

		// JVM 退出时确保关闭连接并删除锁文件
		Runtime.getRuntime()
				.addShutdownHook(new Thread(() -> {
					// stop releases the lock and closes the handle first, so the delete then runs
					// against an unlocked, closed file.
					stop();
					deleteLockFileSafely(lockFile);
				}));
	}

	/**
	 * 启动或重启 Server
	 */
	private static synchronized void startServerSafely(File lockFile) {
		// Static synchronized, like updateLockedFileContent, so a restart and a repair never write
		// the file at the same time. The flag keeps the watchdog from reviving the service after
		// stop.
		if (isStopped.get()) {
			return;
		}

		try {
			// Closing the old socket makes any accept that is blocked on it throw.
			if (serverSocket != null && !serverSocket.isClosed()) {
				try {
					serverSocket.close();
				} catch (Exception ignored) {
				}
			}

			// 强制绑定 127.0.0.1
			serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			int assignedPort = serverSocket.getLocalPort();

			// 写文件并锁定
			try {
				// A JVM may not hold overlapping locks on one file, so the previous lock and
				// handle are released before the file is reopened.
				if (globalFileLock != null) {
					globalFileLock.release();
					globalFileLock = null;
				}
				if (globalLockRaf != null) {
					globalLockRaf.close();
					globalLockRaf = null;
				}

				globalLockRaf = new RandomAccessFile(lockFile, "rw");
				FileChannel channel = globalLockRaf.getChannel();

				// 获取写锁进行写操作
				FileLock writeLock = channel.tryLock();
				// When another process holds a conflicting lock, the listener is not started
				// either. The watchdog then sees a dead thread and calls this method again.
				if (writeLock == null) {
					log.error("[Server] Failed to acquire write lock. Another instance might be starting?");
					return;
				}

				// 写入内容
				channel.truncate(0);
				channel.write(
						ByteBuffer.wrap(String.valueOf(assignedPort).getBytes(StandardCharsets.UTF_8)));
				channel.force(true);

				// --- 降级锁 (Downgrade Lock) ---
				// 1. 释放写锁
				writeLock.release();

				// 2. 立即获取共享锁 (Shared Lock)
				// 阻止其他程序获取写锁(修改内容)，但允许其他程序获取读锁(供客户端读取端口)
				globalFileLock = channel.tryLock(0, Long.MAX_VALUE, true); // true = shared

				log.info("[Server] Lock file updated and locked (Shared Lock).");
			} catch (IOException e) {
				log.error("[Server] Failed to lock/write file", e);
				// 即使锁文件失败，Socket 已绑定，仍继续启动监听
			}

			// The listener starts even if writing the file failed, and the watchdog repairs the
			// file later.
			startSecureListeningThread();
			log.info("[Server] Service started successfully, listening on port: " + assignedPort);

		} catch (IOException e) {
			// After a failed bind, serverSocket still refers to the old closed socket, so the next
			// watchdog cycle sees it as dead and retries.
			log.error("[Server] Port binding failed! Will retry in next Watchdog cycle.", e);
		}
	}

	/**
	 * 启动守护线程：负责监控 Socket 存活性 和 文件端口一致性
	 */
	private static void startWatchdog(File lockFile) {
		// The task runs 5 seconds after the previous run ends. Everything inside is caught,
		// because an exception escaping a scheduled task would cancel all later runs.
		watchdogExecutor.scheduleWithFixedDelay(() -> {
			if (isStopped.get()) {
				return;
			}

			try {
				// 1. 检查 Socket 存活性
				boolean socketDead =
						(serverSocket == null || serverSocket.isClosed() || !serverSocket
								.isBound());
				boolean threadDead =
						(listenerThread == null || !listenerThread.isAlive());

				// After a restart the method returns, leaving the port check to the next cycle.
				if (socketDead || threadDead) {
					log.warn("[Watchdog] Service anomaly detected, restarting...");
					startServerSafely(lockFile);
					return;
				}

				// 2. 检查文件端口一致性
				int currentPort = serverSocket.getLocalPort();
				int filePort = -1;

				// 优先从内部句柄读取
				if (globalLockRaf != null && globalLockRaf.getChannel()
						.isOpen()) {
					filePort = readPortFromInternalChannel();
				} else if (lockFile.exists()) {
					filePort = readPortFromFile(lockFile);
				}

				// 3. 比对与修复
				if (filePort != currentPort) {
					log.warn("[Watchdog] Port mismatch (File: " + filePort + ", Mem: "
							+ currentPort + "), repairing...");

					// 文件中的端口与实际不符时，强制覆盖回来并重新加锁
					updateLockedFileContent(currentPort);
				}

			} catch (Exception e) {
				log.error("[Watchdog] Watchdog thread execution exception", e);
			}
		}, 5, 5, TimeUnit.SECONDS);
	}

	/**
	 * 从当前持有的文件句柄中读取端口
	 */
	private static int readPortFromInternalChannel() {
		if (globalLockRaf == null) {
			return -1;
		}
		try {
			// The handle shares its position with the channel, which sits at the end after a
			// write, so it seeks back first. With no newline in the file, readLine returns all of
			// it, and an empty file gives null.
			globalLockRaf.seek(0);
			String line = globalLockRaf.readLine();
			if (line == null) {
				return -1;
			}
			return Integer.parseInt(line.trim());
		} catch (Exception e) {
			return -1;
		}
	}


	/**
	 * 更新并修复文件锁逻辑 1. 释放旧锁 2. 获取写锁写入数据 3. 释放写锁获取共享锁
	 */
	private static synchronized void updateLockedFileContent(int port) {
		// Without an open handle there is nothing to rewrite, and the next restart creates one.
		if (globalLockRaf == null) {
			return;
		}

		try {
			FileChannel channel = globalLockRaf.getChannel();

			// 1. 释放当前的共享锁
			if (globalFileLock != null) {
				globalFileLock.release();
				globalFileLock = null;
			}

			// 2. 尝试获取写锁 (排他锁)
			FileLock writeLock = channel.tryLock();

			// The shared lock was released just above because this process cannot hold an
			// exclusive lock over its own overlapping shared lock.
			if (writeLock != null) {
				// 3. 写入新端口
				channel.truncate(0);
				channel.write(ByteBuffer.wrap(String.valueOf(port).getBytes(StandardCharsets.UTF_8)));
				channel.force(true); // 强制刷盘

				// 4. 释放写锁
				writeLock.release();

				// 5. 获取共享锁
				globalFileLock = channel.tryLock(0, Long.MAX_VALUE, true);
				log.info("[Watchdog] Lock file repaired successfully.");
			} else {
				log.warn("[Watchdog] Failed to acquire write lock. Is Notepad++ or another app holding it?");
				// 抢不到写锁时重新拿一把共享锁，由下一轮 Watchdog 继续尝试
				globalFileLock = channel.tryLock(0, Long.MAX_VALUE, true);
			}

		} catch (IOException e) {
			log.error("[Watchdog] Failed to update locked file", e);
		}
	}

	private static void startSecureListeningThread() {

		// Each accepted socket goes to the pool. When the socket is closed while not stopped,
		// accept throws and the thread waits 1 s. If the socket is still closed on the next pass,
		// the loop breaks, and the watchdog notices the dead thread.
		listenerThread = new Thread(() -> {
			log.info("[Server] Listener thread started: " + Thread.currentThread()
					.getName());

			while (!isStopped.get()) {
				try {
					// 只有当 serverSocket 为 null 或者 closed 才退出循环
					if (serverSocket != null && !serverSocket.isClosed()) {
						Socket client = serverSocket.accept();
						requestHandlerExecutor.submit(() -> handleSecureClient(client));
						continue;
					}
				} catch (SocketException e) {
					if (!isStopped.get()) {
						log.error("[Server] Socket exception", e);
						try {
							// 如果是主动中断，sleep 会抛 InterruptedException，正好捕获并忽略
							ThreadUtils.sleep(Duration.ofMillis(1000));
						} catch (InterruptedException ie) {
						}
					}
					continue;
				} catch (Throwable t) {
					// 捕获所有异常，不让线程因此退出，除非 isStopped 为 true
					log.error("[Server] Unknown error in listener loop", t);
					try {
						ThreadUtils.sleep(Duration.ofMillis(1000));
					} catch (InterruptedException ignored) {
					}
					continue;
				}
				// 如果代码走到这里，说明 serverSocket 已经为 null 或 closed 了
				break;
			}
			log.info("[Server] Listener thread stopped.");
		}, "Instance-Listener");
		// A daemon thread, so it does not keep the JVM alive after the UI ends.
		listenerThread.setDaemon(true); // 设为守护线程
		listenerThread.start();
	}

	/**
	 * The protocol is one line per step: the server sends a challenge, the client answers with the
	 * hex HMAC, the server replies AUTH_OK, the client sends CMD_GET_HANDLE, and the server
	 * returns the handle as decimal. The connect limit of 500 ms and the read limit of 1000 ms
	 * make a dead port or a silent peer fail quickly with 0.
	 */
	private static long secureHandshakeAndGetHandle(int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 500); // 连接超时
			socket.setSoTimeout(1000); // 读取超时

			// Autoflush makes each println go out at once, otherwise the peer's readLine would
			// wait until its timeout.
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			// 1. 验证流程
			String challenge = in.readLine();
			if (challenge == null) {
				return 0;
			}

			String signature = calculateHMAC(challenge);
			out.println(signature);

			String result = in.readLine();
			if (!RESP_AUTH_SUCCESS.equals(result)) {
				return 0;
			}

			// 2. 请求句柄流程
			out.println(CMD_GET_HANDLE);

			String handleStr = in.readLine();
			// A negative number passes the pattern but fails the caller's > 0 test, and a number
			// too large for a long throws and is caught, giving 0.
			if (handleStr != null && handleStr.matches("-?\\d+")) {
				return Long.parseLong(handleStr);
			}

		} catch (Exception e) {
			// 连接失败仅以 debug 级别记录
			log.debug("[Client] Handshake exception", e);
		}
		return 0;
	}

	private static void handleSecureClient(Socket client) {

		try (client;
				BufferedReader in = new BufferedReader(new InputStreamReader(client
						.getInputStream())); PrintWriter out = new PrintWriter(client
								.getOutputStream(), true)) {

			// Every connection gets a new random challenge, so each one needs a signature computed
			// over a fresh value.
			String challenge = UUID.randomUUID().toString();
			out.println(challenge);

			String clientSignature = in.readLine();
			if (clientSignature == null) {
				return;
			}

			String expectedSignature = calculateHMAC(challenge);

			if (expectedSignature.equals(clientSignature)) {
				out.println(RESP_AUTH_SUCCESS);
				String cmd = in.readLine();

				// After a successful check, any other command gets no reply, and the connection
				// closes.
				if (CMD_GET_HANDLE.equals(cmd)) {
					long handle = getLocalShellHandle();
					out.println(handle);
				}
			} else {
				out.println(RESP_AUTH_FAIL);
				log.warn("[Server] Received illegal connection request.");
			}

		} catch (Exception e) {
			log.error("[Server] Error handling client connection", e);
		}
	}

	private static void activateOldWindow(long handleValue) {
		// 窗口句柄只能通过 Win32 激活，其它系统只通知不激活
		if (!OS.isWindows()) return;
		try {
			// Wraps the raw handle value received from the other process as a native window
			// handle. On a minimized window, IsIconic selects ShowWindow command 9 (SW_RESTORE),
			// otherwise command 5 (SW_SHOW).
			WinDef.HWND hwnd = new WinDef.HWND(new Pointer(handleValue));
			if (User32Instance.INSTANCE.IsIconic(hwnd)) {
				User32Instance.INSTANCE.ShowWindow(hwnd, 9);
			} else {
				User32Instance.INSTANCE.ShowWindow(hwnd, 5);
			}
			User32Instance.INSTANCE.SetForegroundWindow(hwnd);
			User32Instance.INSTANCE.SetFocus(hwnd);
		} catch (Exception e) {
			log.error("[Client] JNA window activation failed", e);
		}
	}

	private static long getLocalShellHandle() {
		AtomicLong handleRef = new AtomicLong(0);
		// SWT widgets must be touched on the UI thread, so syncExec runs this there and blocks the
		// pool thread until it is done. It prefers the active shell, then the first visible one.
		// It reads the public handle field by reflection, and getLong also widens an int field.
		// With no shell found, the result stays 0.
		Display.getDefault()
				.syncExec(() -> {
					Shell shell = Display.getDefault()
							.getActiveShell();
					if (shell == null) {
						for (Shell s : Display.getDefault()
								.getShells()) {
							if (s.isVisible()) {
								shell = s;
								break;
							}
						}
					}
					if (shell != null && !shell.isDisposed()) {
						try {
							long h = shell.getClass()
									.getField("handle")
									.getLong(shell);
							handleRef.set(h);
						} catch (Exception e) {
							log.error("Failed to get Shell handle", e);
						}
					}
				});
		return handleRef.get();
	}

	private static void deleteLockFileSafely(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		try {
			// forceDelete throws when the file cannot be removed, for example while it is still
			// locked, and then deletion is deferred to JVM exit.
			FileUtils.forceDelete(file);
		} catch (IOException e) {
			try {
				file.deleteOnExit();
			} catch (Exception ignored) {
			}
		}
	}

	private static String calculateHMAC(String data) throws Exception {
		// Both sides must produce identical strings: HmacSHA256 over the UTF-8 bytes, as 64
		// lowercase hex characters. Each call builds its own Mac, since calls come from several
		// pool threads.
		SecretKeySpec secretKeySpec = new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), HMAC_ALGO);
		Mac mac = Mac.getInstance(HMAC_ALGO);
		mac.init(secretKeySpec);
		return bytesToHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	private static String bytesToHex(byte[] bytes) {
		StringBuilder result = new StringBuilder();
		for (byte b : bytes) {
			// %02x formats a negative byte as unsigned, so (byte) -1 becomes "ff" and every byte
			// gives two characters.
			result.append(String.format("%02x", b));
		}
		return result.toString();
	}

	private static File getLockFile() {
		// The file sits under the user's home, so instances run by different users do not see each
		// other.
		return new File(System.getProperty("user.home"), LOCK_FILE_NAME);
	}

	/**
	 * 读取端口：持有锁文件句柄时从句柄读取，否则直接读文件
	 */
	private static int readPortFromFile(File file) {
		// 如果是自己锁住的文件，用 Channel 读
		// 如果是别人锁住的文件(客户端请求)，用普通读取
		if (globalLockRaf != null && globalLockRaf.getChannel()
				.isOpen()) {
			return readPortFromInternalChannel();
		}
		// Reading the whole file and trimming lets surrounding whitespace or a newline still
		// parse.
		try {
			String content = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
			return Integer.parseInt(content.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	public static void stop() {
		// The flag is set before the socket closes, so the listener treats the resulting exception
		// as shutdown and exits. shutdownNow interrupts the pool and the watchdog, and the lock is
		// released before its handle is closed.
		isStopped.set(true);
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
			requestHandlerExecutor.shutdownNow();
			watchdogExecutor.shutdownNow();

			if (globalFileLock != null) {
				try {
					globalFileLock.release();
				} catch (IOException e) {
					log.error("Failed to release file lock", e);
				}
			}
			if (globalLockRaf != null) {
				try {
					globalLockRaf.close();
				} catch (IOException e) {
					log.error("Failed to close lock file stream", e);
				}
			}
		} catch (IOException e) {
			log.error("Error stopping service", e);
		}
	}

	public static void main(String[] args) {
	    log.info("Starting application...");

	    // 1. 启动单例控制 (同时启动 Socket Server 和 Watchdog)
	    checkAndNotifyExistingInstance();

	    // --- 2. 启动“混沌测试”线程 (用于验证单例健壮性) ---
	    startSocketKiller();

	    Display display = new Display();
	    Shell shell = new Shell(display);
	    shell.setText("Window - PID: " + ProcessHandle.current()
	        .pid());
	    shell.setSize(400, 300);
	    shell.open();

	    // --- UI 事件循环 ---
	    log.info("UI loop started, waiting for interaction...");
	    // Handle requests from pool threads run through syncExec inside readAndDispatch, so this
	    // loop must be running for them to be answered.
	    while (!shell.isDisposed()) {
	        if (!display.readAndDispatch()) {
	            display.sleep();
	        }
	    }

	    // The shutdown hook runs stop again on exit and then deletes the lock file.
	    stop();
	    display.dispose();
	}

	/**
	 * [测试用] 启动一个每30秒手动关闭 Socket 的混沌线程
	 * 用于测试 当 Socket 自然死亡时，Watchdog 能否正确修复端口并刷新文件句柄
	 */
	private static void startSocketKiller() {
	    // Every 30 s it closes the current server socket, so within the next 5-second watchdog
	    // cycle the service rebinds on a new port and rewrites the lock file.
	    Thread killer = new Thread(() -> {
	        log.info(">>> [KILLER] Chaos thread started: Killing Socket every 30 seconds...");
	        while (true) {
	            try {
	                // 1. 睡眠 30 秒
	                ThreadUtils.sleep(Duration.ofMillis(30000));
	                
	                // 2. 反射获取并关闭 Socket，模拟外部故障
	                Field field = InstanceManager.class.getDeclaredField("serverSocket");
	                field.setAccessible(true);
	                ServerSocket ss = (ServerSocket) field.get(null);
	                
	                if (ss != null && !ss.isClosed()) {
	                    int port = ss.getLocalPort();
	                    ss.close(); // 暴力关闭
	                    log.error(">>> [KILLER] Bang! Socket (port " + port + ") killed manually! Waiting for Watchdog rescue...");
	                }
	                
	            } catch (Exception e) {
	                // 吞掉异常，保证杀手线程不死
	            }
	        }
	    }, "SocketKiller");
	    // a daemon, so that closing the window ends the program
	    killer.setDaemon(true);
	    killer.start();
	}
}
