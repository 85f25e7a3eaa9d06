/*
 * A base class for Gson serializers of Identifiable models. Related objects are serialized in full
 * only when the owner's id is in the base-id list given to the constructor; otherwise they become
 * {"id": n} stubs. It also holds a helper that maps public sort attribute names to internal ones
 * and rejects unknown names.
 */
package com.quanovo.btchub.common.models;

import com.quanovo.btchub.jsbridge.ErrorManager;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.util.List;
import java.util.Map;

public abstract class AbstractSerializer<T> implements JsonSerializer<T> {

    private final List<Integer> mBaseIds;

    protected AbstractSerializer(List<Integer> baseIds) {
        // The list is kept as passed in, and each isBaseId call checks it.
        mBaseIds = baseIds;
    }

    protected boolean isBaseId(Identifiable parent) {
        return mBaseIds.contains(parent.getId());
    }

    protected <TT extends Identifiable> JsonArray serializeList(List<TT> items, Identifiable selfKey, JsonSerializationContext context) {
        return serializeListInto(items, selfKey, new JsonArray(), context);
    }

    /**
     * Items are appended to the given array and the same array is returned; a null list leaves it
     * unchanged. For example, with base ids [5], an owner with id 5 gets full objects, while an
     * owner with id 7 gets [{"id":1},{"id":2}] for items 1 and 2.
     */
    protected <TT extends Identifiable> JsonArray serializeListInto(
            List<TT> items,
            Identifiable selfKey,
            JsonArray into,
            JsonSerializationContext context) {
        if (items != null) {
            if (isBaseId(selfKey)) {
                for (TT item : items) {
                    into.add(context.serialize(item));
                }
            } else {
                for (TT item : items) {
                    JsonObject jo = new JsonObject();
                    jo.addProperty("id", item.getId());
                    into.add(jo);
                }
            }
        }
        return into;
    }

    /**
     * Always emits stubs, one per id in list order, no matter what selfKey is; ids must not be
     * null.
     */
    protected JsonArray serializeIds(List<Integer> ids, Identifiable selfKey, JsonSerializationContext context) {
        final JsonArray ret = new JsonArray();
        for (Integer id : ids) {
            final JsonObject jo = new JsonObject();
            jo.addProperty("id", id);
            ret.add(jo);
        }
        return ret;
    }

    /**
     * Uses the same full-or-stub rule as serializeListInto, but for a single related value.
     */
    protected JsonElement serializeElement(Identifiable value, Identifiable selfKey, JsonSerializationContext context) {
        JsonElement ret;
        if (isBaseId(selfKey)) {
            ret = context.serialize(value);
        } else {
            JsonObject jo = new JsonObject();
            ret = jo;
            jo.addProperty("id", value.getId());
        }
        return ret;
    }

    /**
     * A null attribute gives the default, and a known key gives its mapped name; for example, with
     * map {"title":"name"}, "title" gives "name", while "foo" throws an unsupported-sort error.
     */
    protected static String resolveSortAttribute(String attribute, String defaultAttribute, Map<String,String> attributeMap)
            throws JSBridgeException {
        if (attribute != null) {
            String s = attributeMap.get(attribute);
            if (s != null) {
                attribute = s;
            } else {
                throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorUnsupportedSortByAttribute, attribute);
            }
        } else {
            attribute = defaultAttribute;
        }
        return attribute;
    }
}
