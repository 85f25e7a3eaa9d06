/*
 * Minimal Identifiable that keeps the int id given to its constructor and returns it from getId.
 */
package com.quanovo.btchub.common.database;

import com.quanovo.btchub.common.models.Identifiable;

class IdentifiedItem implements Identifiable {
    private final int id;
    IdentifiedItem(int id) { this.id = id; }
    @Override
    public int getId() { return this.id; }
}
