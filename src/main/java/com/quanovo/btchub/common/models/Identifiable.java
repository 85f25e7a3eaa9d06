/*
 * Common contract for models that expose an integer id through getId.
 */
package com.quanovo.btchub.common.models;

public interface Identifiable {
	int getId();
}
