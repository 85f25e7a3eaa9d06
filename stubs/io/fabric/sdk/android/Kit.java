// Stand-in for the Fabric SDK's Kit (io.fabric.sdk.android): a component handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
