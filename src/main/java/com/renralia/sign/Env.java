package com.renralia.sign;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** 设备环境采集：SELinux 模式取 getenforce 的输出（未知为空串）。 */
public final class Env {
    public String selinux = "";

    public static Env detect() {
        Env e = new Env();
        try {
            Process p = new ProcessBuilder("getenforce").redirectErrorStream(true).start();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = r.readLine();
            r.close();
            if (p.waitFor() == 0 && line != null) e.selinux = line.trim();
        } catch (Throwable ignored) {}
        return e;
    }
}
