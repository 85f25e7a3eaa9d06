/*
 * Wraps a request's result object with its declared class and the ids of any Identifiable entities
 * in it, which ResponseBuilder passes on when building a filtered JSON response.
 */
package com.quanovo.btchub.jsbridge;

import com.quanovo.btchub.common.models.Identifiable;

import java.util.ArrayList;
import java.util.List;

public class RequestResult {
    public final Class<?> resultType;
    public final Object result;
    public final List<Integer> resultIds;

    /**
     * Collects ids in list order, so a list of entities with ids 4 and 9 gives resultIds [4, 9];
     * an empty list gives an empty id list.
     */
    public RequestResult(Class<?> resultType, List<? extends Identifiable> entityList) {
        this.resultType = resultType;
        resultIds = new ArrayList<>(entityList.size());
        for (Identifiable entity : entityList) {
            resultIds.add(entity.getId());
        }
        this.result = entityList;
    }

    public RequestResult(Class<?> resultType, Identifiable entity) {
        this.resultType = resultType;
        resultIds = new ArrayList<>(1);
        resultIds.add(entity.getId());
        this.result = entity;
    }

    /**
     * Chosen by overload resolution when the static type is neither a List of Identifiable nor an
     * Identifiable; resultIds stays empty.
     */
    public RequestResult(Class<?> resultType, Object result) {
        this.resultType = resultType;
        this.resultIds = new ArrayList<>(0);
        this.result = result;
    }
}
