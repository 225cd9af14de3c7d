package com.wa.sdk.core;

/**
 * A component registered in the app's settings: the class that serves a platform (plaf) for a
 * module (USR, PAY, TRA, CORE, ...).
 */
public class WAComponent {

    private final String plaf;
    private final String module;
    private final String className;

    public WAComponent(String plaf, String module, String className) {
        this.plaf = plaf;
        this.module = module;
        this.className = className;
    }

    public String getPlaf() {
        return plaf;
    }

    public String getModule() {
        return module;
    }

    public String getClassName() {
        return className;
    }
}
