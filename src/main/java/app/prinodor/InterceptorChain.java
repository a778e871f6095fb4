/*
 * Runs one request through a list of interceptors in order. Calling d() hands the interceptor at
 * the current index a new chain positioned one step further, so the walk continues only when that
 * interceptor calls d() on what it received; once the index reaches the list's end, the callback
 * gets Response.b() instead. Every copy keeps its own list and the same request, callback and
 * async flag.
 */
package app.prinodor;

import com.heytap.epona.Request;
import com.heytap.epona.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * 拦截器链实现类
 * 负责管理和执行拦截器的执行流程
 */
class InterceptorChain implements com.heytap.epona.f_2.a_2 {
    /** 拦截器列表 */
    private final List<com.heytap.epona.f_2> interceptors = new ArrayList<>();
    /** 当前执行到第几个拦截器 */
    private final int index;
    /** 请求实例 */
    private final Request request;
    /** 回调实例 */
    private final com.heytap.epona.a_2 callback;
    /** 是否异步执行 */
    private final boolean async;

    /**
     * 构造函数
     * @param interceptors 拦截器列表
     * @param index 当前索引
     * @param request 请求实例
     * @param callback 回调实例
     * @param async 是否异步
     */
    InterceptorChain(List<com.heytap.epona.f_2> interceptors, int index,
                     Request request, com.heytap.epona.a_2 callback, boolean async) {
        this.interceptors.addAll(interceptors);
        this.index = index;
        this.request = request;
        this.callback = callback;
        this.async = async;
    }

    /**
     * 创建指定位置的拦截器链副本
     * @param index 新的拦截器索引
     * @return 新的拦截器链实例
     */
    private InterceptorChain copyAt(int index) {
        return new InterceptorChain(interceptors, index, request, callback, async);
    }

    @Override
    public Request a() {
        return request;
    }

    @Override
    public com.heytap.epona.a_2 b() {
        return callback;
    }


    @Override
    public boolean c() {
        return async;
    }

    @Override
    public void d() {
        // With two interceptors: at index 0 the first gets a chain at 1, whose d() gives the
        // second a chain at 2, whose d() answers the callback.
        if (index < interceptors.size()) {
            // 创建一个指向下一个索引的新拦截器链
            InterceptorChain chain = copyAt(index + 1);
            // 从当前索引获取拦截器实例
            com.heytap.epona.f_2 interceptor = interceptors.get(index);
            // 调用当前拦截器，将chain传递过去
            interceptor.a(chain);
        } else {
            // 如果所有拦截器都已执行完毕，通过回调返回响应
            callback.a(Response.b());
        }
    }
}
