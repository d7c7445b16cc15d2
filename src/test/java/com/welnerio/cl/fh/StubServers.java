/*
 * Starts the local server process and waits until it listens on loopback ports 443 and 80. The
 * system property named by UPLOADS holds the uploads directory, and it also marks the server as
 * started. uploadDir calls start first, so callers get a running server either way.
 */
package com.welnerio.cl.fh;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;

/**
 * 测试用：在单独的 JVM 里启动本机替代服务器（stubserver.StubServer），每个 JVM 只启动一次，JVM 退出时结束它。
 * 状态放在系统属性里，因为 Robolectric 每个沙箱会重新加载本类。
 */
public class StubServers {
    /**
     * Non-null once a start has succeeded, and it holds the uploads directory path.
     */
    private static final String UPLOADS = "stubservers.uploads";

    public static synchronized void start() {
        if (System.getProperty(UPLOADS) != null) return;
        // It refuses to start if either port already answers, because then the readiness loop
        // below could not tell whether the new process is the one listening.
        if (accepts(443) || accepts(80)) throw new IllegalStateException("127.0.0.1:80 或 :443 已被占用（另一个替代服务器在运行？）");
        try {
            File uploads = Files.createTempDirectory("stub-uploads").toFile();
            String java = System.getProperty("java.home") + "/bin/java";
            // The paths are relative to the working directory, so this must run from the project
            // root. Standard output and errors both go to target/stub.log.
            Process p = new ProcessBuilder(java, "-cp", new File("target/classes").getAbsolutePath(), "stubserver.StubServer",
                    "--root", "stubs/server", "--keystore", "target/stub.p12", "--uploads", uploads.getPath(), "--stdin")
                    .redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            // Waits at most 20 s, polling every 100 ms, and gives up early if the process has
            // died.
            long end = System.currentTimeMillis() + 20000;
            while (!(accepts(443) && accepts(80))) {
                if (!p.isAlive() || System.currentTimeMillis() > end) {
                    p.destroy();
                    throw new IllegalStateException("stub server did not start, see target/stub.log");
                }
                Thread.sleep(100);
            }
            // The property is set only after both ports answer, so a failed start leaves it unset
            // and the next call tries again.
            System.setProperty(UPLOADS, uploads.getPath());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 替代服务器存放上传文件的目录（文件名为 "<id>_<原文件名>"） */
    public static File uploadDir() {
        start();
        return new File(System.getProperty(UPLOADS));
    }

    private static boolean accepts(int port) {
        // A successful connect to loopback means some process is listening on the port. The socket
        // is closed at once.
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
