// Stand-in for the Aliyun push SDK's Flutter plugin (not served here): made on an engine, it is the
// process's sInstance and calls Flutter on that engine's channel "aliyun_push".
package com.aliyun.ams.push;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

public class AliyunPushPlugin {
    public static AliyunPushPlugin sInstance;

    private final MethodChannel channel;

    public AliyunPushPlugin(FlutterEngine engine) {
        channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "aliyun_push");
        sInstance = this;
    }

    public void callFlutterMethod(String method, Object arguments) {
        channel.invokeMethod(method, arguments);
    }
}
