package com.wa.sdk.core;

import com.wa.sdk.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the component registered for a platform and module. Each component class is created
 * once and shared, so the state a component keeps (its initialization, its observers) lasts.
 */
public final class WAComponentFactory {

    private static final Map<String, Object> mInstances = new HashMap<>();

    private WAComponentFactory() {
    }

    /**
     * @return the component, or null when none is registered for plaf and module or its class
     * can't be created
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T createComponent(String plaf, String module) {
        WAComponent component = WASdkProperties.getInstance().getComponent(plaf, module);
        if (component == null) {
            return null;
        }
        Object instance = mInstances.get(component.getClassName());
        if (instance == null) {
            try {
                instance = Class.forName(component.getClassName()).getDeclaredConstructor().newInstance();
            } catch (Exception | LinkageError e) {
                LogUtil.e(LogUtil.TAG, "Create component " + plaf + "/" + module + " failed: " + e);
                return null;
            }
            mInstances.put(component.getClassName(), instance);
        }
        return (T) instance;
    }

    /**
     * @return the components of a module that can be created; one that serves several platforms
     * comes once
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> createComponents(String module) {
        List<T> components = new ArrayList<>();
        for (WAComponent component : WASdkProperties.getInstance().getComponentsByModule(module).values()) {
            Object instance = createComponent(component.getPlaf(), module);
            if (instance != null && !components.contains(instance)) {
                components.add((T) instance);
            }
        }
        return components;
    }
}
