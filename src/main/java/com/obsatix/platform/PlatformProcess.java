package com.obsatix.platform;

/**
 * 平台配置类
 * 请根据各SDK的需要，实现并覆盖BasePlatformProcess某一事件 
 */
public class PlatformProcess extends BasePlatformProcess {
}
