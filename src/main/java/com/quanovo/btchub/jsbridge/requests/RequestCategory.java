/*
 * Two labels, data and action, attached to each RequestType.
 */
package com.quanovo.btchub.jsbridge.requests;

enum RequestCategory {
    data, action
}
