/*
 * Immutable SDK init settings built through the Builder: app id, test and debug flags, and a
 * custom controller. build reads the builder fields once, so later changes to the builder do not
 * affect a built config. checkValidity needs a Context because it reads the app's own manifest.
 */
package com.tencent.klevin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.tencent.klevin.base.log.ARMLog;

import java.util.Arrays;

/**
 * SDK初始化配置，通过{@link Builder}创建
 */
public class KlevinConfig {
    private final String appId;
    private final boolean testEnv;
    private final boolean debugMode;
    private final KlevinCustomController customController;

    /**
     * Fields left unset on the builder arrive here as null or false.
     */
    private KlevinConfig(Builder builder) {
        this.appId = builder.appId;
        this.testEnv = builder.testEnv;
        this.debugMode = builder.debugMode;
        // Never null: doInit reads the developer OAID from it unguarded.
        this.customController = builder.customController != null
                ? builder.customController : new KlevinCustomController();
    }

    public String getAppId() {
        return appId;
    }

    public boolean isTestEnv() {
        return testEnv;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public KlevinCustomController getCustomController() {
        return customController;
    }

    /**
     * 检查配置：appId不能为空，且应用需在清单中申请网络权限
     *
     * @param context 上下文
     * @return true if valid
     */
    public boolean checkValidity(Context context) {
        // A null or zero-length appId fails before any manifest lookup.
        if (TextUtils.isEmpty(appId)) {
            ARMLog.e("KLEVINSDK_config", "appId is empty");
            return false;
        }
        try {
            // GET_PERMISSIONS fills requestedPermissions from the app's own manifest. A null
            // array, meaning no permissions were requested, or an array without INTERNET falls
            // through to the error log and false.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null
                    && Arrays.asList(info.requestedPermissions).contains("android.permission.INTERNET")) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only printed; execution continues to the same false result.
            e.printStackTrace();
        }
        ARMLog.e("KLEVINSDK_config", "android.permission.INTERNET is not requested");
        return false;
    }

    /**
     * Unset fields keep Java defaults: null appId, false flags and a null controller. No setter
     * validates its value.
     */
    public static class Builder {
        private String appId;
        private boolean testEnv;
        private boolean debugMode;
        private KlevinCustomController customController;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder testEnv(boolean testEnv) {
            this.testEnv = testEnv;
            return this;
        }

        public Builder debugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        public Builder customController(KlevinCustomController customController) {
            this.customController = customController;
            return this;
        }

        public KlevinConfig build() {
            return new KlevinConfig(this);
        }
    }
}
