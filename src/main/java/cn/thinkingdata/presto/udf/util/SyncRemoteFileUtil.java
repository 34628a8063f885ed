/*
 * Downloads a file by path from a sync service over a plain TCP socket, saves it under a fixed
 * local directory, and returns the local path. The request is the text "get " followed by the
 * remote path, and everything the server sends until it closes the stream is written to the file.
 */
package cn.thinkingdata.presto.udf.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class SyncRemoteFileUtil {

  private SyncRemoteFileUtil() {
  }

  public static String syncIpDataFromRemotePath(String filePath) throws IOException {
    // fetch the remote file into the local ip data directory
    String ipDataDir = "/tmp/ip_data_ta/";
    // The directory is created first so that opening the output file cannot fail on a missing
    // parent.
    FileUtils.forceMkdir(new File(ipDataDir));
    String fileName = new File(filePath).getName();
    String ipDataFile = ipDataDir + fileName;
    try (Socket socket = new Socket("sync-host.example", 19038);
         PrintWriter pw = new PrintWriter(socket.getOutputStream())) {
      // The 60-second timeout applies to each blocking read, not to the whole transfer.
      socket.setSoTimeout(60 * 1000);
      pw.write("get " + filePath);
      pw.flush();
      // A local file with the same name is overwritten, so two remote paths that end in the same
      // file name share one local file.
      try (FileOutputStream fileOutputStream = new FileOutputStream(ipDataFile)) {
        IOUtils.copy(socket.getInputStream(), fileOutputStream);
      }
    }
    return ipDataFile;
  }
}
