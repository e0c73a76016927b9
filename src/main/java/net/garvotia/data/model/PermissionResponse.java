/*
 * Callback reporting whether a requested permission was granted or denied.
 */
package net.garvotia.data.model;

public interface PermissionResponse {
	void permissionGranted();
	void permissionDenied();
}
