/*
 * JSch calls count with each chunk's byte count. The first call schedules this object on a Timer,
 * and later calls add to a synchronized total. Each tick compares that total with the size given
 * through setFileSize and stores a percent string that getPercent returns, so setFileSize must be
 * called before any progress appears.
 */
package com.fenvoza.deploy.util.listener;

import com.jcraft.jsch.SftpProgressMonitor;
import com.fenvoza.framework.utility.LogUtil;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Counts bytes from SFTP transfer callbacks and, on its own timer thread, turns them into a
 * percent string every two seconds; end() sets the final percent.
 */
public class SftpDeployListener extends TimerTask implements SftpProgressMonitor,IDeployListener
{
  private long progressInterval = 2000L;
  private boolean isEnd = false;
  private long transfered;
  private long fileSize = 0L;
  private Timer timer;
  private String percent;
  private boolean isScheduled = false;

  public void run()
  {
    // Ticks do nothing until setFileSize supplies a positive size.
    if (this.fileSize <= 0L) {
      return;
    }
    if (!isEnd())
    {
      LogUtil.debug("Transfering is in progress.");
      long transfered = getTransfered();
      // Once the total equals the size, end is set here and the next tick cancels the timer.
      if (transfered != this.fileSize)
      {
        LogUtil.debug("Current transfered: " + transfered + " bytes");

        sendProgressMessage(transfered);
      }
      else {
        LogUtil.debug("File transfering is done.");

        setEnd(true);
      }
    }
    else
    {
      LogUtil.debug("Transfering done. Cancel timer.");
      stop();
    }
  }

  public void init(int op, String src, String dest, long max)
  {
  }

  public void stop()
  {
    LogUtil.debug("Try to stop progress monitor.");

    if (this.timer != null) {
      this.timer.cancel();
      this.timer.purge();
      this.timer = null;
      this.isScheduled = false;
    }

    LogUtil.debug("Progress monitor stoped.");
  }

  public void start()
  {
    LogUtil.debug("Try to start progress monitor.");

    if (this.timer == null) {
      this.timer = new Timer();
    }
    // This task runs first after one second, then every progressInterval (2000 ms).
    this.timer.schedule(this, 1000L, this.progressInterval);
    this.isScheduled = true;

    LogUtil.debug("Progress monitor started.");
  }

  private void sendProgressMessage(long transfered)
  {
    if (this.fileSize != 0L)
    {
      // For example, 1000 of 3000 bytes gives 33.333..., which "#.##" renders as "33.33%", and 512
      // of 2048 bytes gives "25%".
      double d = transfered * 100.0 / this.fileSize;
      DecimalFormat df = new DecimalFormat("#.##");
      LogUtil.debug("Sending progress message: " + df.format(d) + "%");
      this.percent = (df.format(d) + "%");
    }
    else {
      LogUtil.debug("Sending progress message: " + transfered);
      this.percent = "100%";
    }
  }

  public String getPercent() {
    return this.percent;
  }

  public boolean count(long count)
  {
    // Returning false makes JSch cancel the transfer, so counts that arrive after end() stop it.
    if (isEnd()) {
      return false;
    }
    if (!this.isScheduled) {
      start();
    }
    add(count);
    return true;
  }

  public void end()
  {
    // Stores the final percent now, so getPercent is current even if no tick has run.
    setEnd(true);
    sendProgressMessage(getTransfered());
    LogUtil.debug("transfering end.");
  }

  /**
   * Synchronized because count runs on the transfer thread while run reads the total on the timer
   * thread.
   */
  private synchronized void add(long count)
  {
    this.transfered += count;
  }

  private synchronized long getTransfered() {
    return this.transfered;
  }

  public synchronized void setTransfered(long transfered)
  {
    this.transfered = transfered;
  }

  public synchronized void setFileSize(long fileSize) {
    this.fileSize = fileSize;
  }

  private synchronized void setEnd(boolean isEnd) {
    this.isEnd = isEnd;
  }

  private synchronized boolean isEnd() {
    return this.isEnd;
  }
}
