/*
 * Creates a single PlatformProcess on the first Instance call and returns that same object
 * afterwards.
 */
package com.obsatix.platform;

/**
 * 平台处理类
 * 可以添加其他平台的处理类，需要继承于BasePlatformProcess
 */
public class PlatformProcessManager {
    private static PlatformProcess mPlatformProcess;

    public static PlatformProcess Instance() {
        if(mPlatformProcess == null) {
            mPlatformProcess = new PlatformProcess();
        }
        return mPlatformProcess;
    }
}
