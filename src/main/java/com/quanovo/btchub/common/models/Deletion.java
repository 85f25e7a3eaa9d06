/*
 * Resolves its type string to an Entity, and exposes the removed ids plus alias pairs of perm id
 * and channel id; toString gives a one-line summary.
 */
package com.quanovo.btchub.common.models;

import java.util.List;

/**
 * Deleted ids of one entity type.
 */
public class Deletion {
    private String type;
    private List<Integer> ids;
    private List<Integer> permIds;
    private List<AliasDeletion> aliasIds;

    public Entity getEntity() {
        // Throws IllegalArgumentException for a type string fromTypeName does not know.
        return Entity.fromTypeName(type);
    }

    public List<Integer> getIds() {
        // ids is returned whenever it is non-null, even when empty; permIds is used only when ids
        // is null.
        return ids != null ? ids : permIds;
    }

    public List<AliasDeletion> getAliasIds() {
        return aliasIds;
    }

    public class AliasDeletion {
        public int permId;
        public int channelId;

        @Override
        public String toString() {
            return "s" + permId + "/c" + channelId;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (getIds() != null | aliasIds != null) {
            sb.append(type).append(' ');
            if (getIds() != null) {
                for (Integer id : getIds()) {
                    sb.append(id).append(", ");
                }
            }
            if (aliasIds != null) {
                for (AliasDeletion id : aliasIds) {
                    sb.append(id).append(", ");
                }
            }
            // Drops the trailing ", ": type "story" with ids 3 and 7 gives "story 3, 7". When both
            // lists are empty, only "story " remains.
            if (sb.length() > String.valueOf(type).length() + 1) {
                sb.setLength(sb.length() - 2);
            }
        }
        return sb.toString();
    }

}
