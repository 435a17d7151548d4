/*
 * Runs an external command on its own thread and collects its standard output into result, with
 * helper threads draining the process streams. run marks the thread running, starts the process,
 * waits for it to exit, then waits up to timeout for the readers to finish. terminate finds
 * matching processes with a ps|grep shell command, kills each PID with kill -9, destroys the
 * started process and interrupts this thread. The ps and kill steps each run in a new instance
 * that is joined before its result is used.
 */
package com.fenvoza.deploy.util;

import com.fenvoza.framework.utility.LogUtil;
import com.fenvoza.framework.utility.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class LinuxCommandExecutorThread extends Thread {

	private ArrayList<String> command;

	/**
	 * Appended to by the stdout reader thread; it is complete only once that reader ends, as in
	 * executePSCommand after join.
	 */
	public String result = "";

	// 设置命令执行超时时间（毫秒）
	public long timeout = 1000 * 30;

	private Process process;

	/**
	 * Starts true, so a caller checking right after start() already sees the thread as running.
	 */
	public boolean isRunning = true;

	// 构造函数，传入命令参数
	public LinuxCommandExecutorThread(ArrayList<String> command) {
		this.command = command;
	}

	public void run() {
		isRunning = true;
		excuteCommand(command);
		isRunning = false;
	}

	// 执行命令方法
	private void excuteCommand(ArrayList<String> command) {
		ProcessBuilder pb = new ProcessBuilder(command);
		// Stderr is merged into stdout, so the second reader gets a stream with no data and ends
		// at once.
		pb.redirectErrorStream(true);
		try {
			Process pro = pb.start();
			// Kept so terminate can destroy the process.
			this.process = pro;
			Thread inThread = new readInputStreamThread(pro.getInputStream(), true);// 处理命令执行的结果
			inThread.start();
			Thread errorThread = new readInputStreamThread(pro.getErrorStream(), false);// 处理命令执行的错误信息
			errorThread.start();
			pro.waitFor();// 等待进程完成
			LogUtil.debug(pro.exitValue());
			// 最多等待timeout时间，直到读取输出流的线程结束
			long t = System.currentTimeMillis();
			// Exits when both readers have ended or timeout has passed, e.g. at most 30 s after
			// the process exits with the default.
			while (true) {
				if ((System.currentTimeMillis() - t) >= timeout) {
					break;
				}
				if (!(inThread.isAlive() || errorThread.isAlive()))// 所有读取输入输出流的线程都执行完成就退出循环
				{
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			LogUtil.error(e.getMessage());
		} catch (InterruptedException e) {
		}
	}

	// 读取进程输出流的线程
	class readInputStreamThread extends Thread {
		private java.io.InputStream is;

		private boolean isResult = false;

		public readInputStreamThread(java.io.InputStream is, boolean isResult) {
			this.is = is;
			this.isResult = isResult;
		}

		public void run() {
			if (is == null) {
				return;
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			try {
				String line = br.readLine();
				// Reading stops at the first empty line as well as at end of stream, so output
				// after a blank line is neither logged nor added to result.
				while (StringUtil.isNotEmpty(line)) {
					// 这里打印执行命令结果
					LogUtil.info(line);
					if (isResult) {
						result += line + "\n";
					}
					line = br.readLine();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {

					br.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 获取当前进程的所有子进程，循环kill掉子进程，最后销毁进程
	public void terminate() {
		// run process
		String executeResult = executePSCommand();
		LogUtil.info(executeResult);
		// pid
		ArrayList<String> pids = getPidsFromResult(executeResult, StringUtil.join(getPSCommand(), " "));
		// kill
		for (String pid : pids) {
			LogUtil.info("尝试kill进程，pid为" + pid);
			executeKillCommand(pid);
		}
		// destroy
		if (process != null) {
			process.destroy();
		}
		// interrupt thread
		interrupt();
	}

	// 执行ps命令
	private String executePSCommand() {
		// Runs ps in a fresh instance and joins it, so the whole output is in result before
		// parsing.
		LinuxCommandExecutorThread th = new LinuxCommandExecutorThread(getPSCommand());
		th.start();
		try {
			th.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return th.result;
	}

	private ArrayList<String> getPSCommand() {
		ArrayList<String> psCommand = new ArrayList<String>();
		psCommand.add("/bin/sh");
		psCommand.add("-c");
		// 转义单引号，防止命令内容跳出grep的引号
		psCommand.add("/bin/ps -ef|grep '" + StringUtil.join(command, " ").replace("'", "'\\''") + "'");
		return psCommand;
	}

	// kill指定pid的进程
	private void executeKillCommand(String pid) {
		ArrayList<String> command = new ArrayList<String>(); // 定义命令
		command.add("/bin/kill");
		command.add("-9");
		command.add(pid);
		LinuxCommandExecutorThread th = new LinuxCommandExecutorThread(command);
		th.start();
		try {
			th.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private ArrayList<String> getPidsFromResult(String executeResult, String filterStr) {
		String[] lines = executeResult.split("\n");
		ArrayList<String> pidArray = new ArrayList<String>();
		for (int i = 0; i < lines.length; i++) {
			if (StringUtil.isNotEmpty(filterStr)) {
				if (lines[i].contains(filterStr)) {
					continue;
				}
			}
			// Splits on single spaces and takes the first token after the first one that isDigit
			// accepts as the PID, e.g. "root 1234 1 0 ..." gives 1234.
			String[] line = lines[i].split(" ");
			for (int j = 0; j < line.length; j++) {
				if (j > 0 && StringUtil.isDigit(line[j])) {
					pidArray.add(line[j]);
					break;
				}
			}
		}
		return pidArray;
	}
}
