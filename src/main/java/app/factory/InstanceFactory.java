/*
 * Caches one reflectively created parser per class.
 */
package app.factory;

import app.imageparser.BaseVideoParser;

import java.util.concurrent.ConcurrentHashMap;

public class InstanceFactory {

    public static final ConcurrentHashMap<Class, BaseVideoParser> instances = new ConcurrentHashMap<>();


    public static BaseVideoParser getInstance(Class clazz) {
        if (instances.get(clazz) != null) return instances.get(clazz);
        BaseVideoParser instance = null;
        // Needs a public no-argument constructor. On failure it returns null and caches nothing,
        // so the next call tries again.
        try {
            instance = (BaseVideoParser) Class.forName(clazz.getName()).newInstance();
            instances.put(clazz, instance);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }
}
