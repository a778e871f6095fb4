package app.mapping;

import app.http.Request;

public final class RequestMapper extends BaseMapper {
    /**
     * Static; every call passes straight to MapperSupport.map, adding no logic.
     */
    public static Response2 map(Request request) {
        return MapperSupport.map(request);
    }
}
