// Stand-in for Fabric (io.fabric.sdk.android), not the real library: base type of the kits passed to Fabric.
package io.fabric.sdk.android;

public abstract class Kit {
}
