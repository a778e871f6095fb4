package app.prinodor;

import com.heytap.epona.h_2;

import provider.ProviderEntry;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 路由注册表实现
 * 用于存储和管理路由与路由提供者的映射关系
 */
public class RouteRegistry implements h_2 {
    /** 路由映射表，键为路由名称，值为路由 */
    private final ConcurrentHashMap<String, com.heytap.epona.b_2> routes = new ConcurrentHashMap<>();
    /** 提供者映射表，键为路由名称，值为路由提供者 */
    private final ConcurrentHashMap<String, ProviderEntry> providers = new ConcurrentHashMap<>();

    /**
     * 根据名称获取路由
     * @param name 路由名称
     * @return 路由实例
     */
    @Override
    public com.heytap.epona.b_2 a(String name) {
        // Returns null for an unknown name. A null name throws NullPointerException from
        // ConcurrentHashMap.
        return routes.get(name);
    }

    /**
     * 根据名称获取路由提供者
     * @param name 路由名称
     * @return 路由提供者
     */
    @Override
    public ProviderEntry b(String name) {
        // Same rules as a(): null when absent, NullPointerException on a null name.
        return providers.get(name);
    }
}
