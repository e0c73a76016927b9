package net.garvotia.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

public abstract class PermissionUtils {

    private PermissionUtils() {

    }

    /**
     * Demande les permissions de localisation.
     */
    public static void requestNeededPermissions(final Activity activity) {
        // Uses request code 1, so the activity's onRequestPermissionsResult must expect that code.
        requestNeededPermissions(activity, 1);
    }

    /**
     * Demande les permissions de localisation.
     * 
     * @param activity          L'activité courante.
     * @param permissionRequest le code de la demande de permission.
     */
    public static void requestNeededPermissions(final Activity activity, final int permissionRequest) {

        final String[] permissions = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION };

        ActivityCompat.requestPermissions(activity, permissions, permissionRequest);
    }

    /**
     * Demande les permissions de localisation.
     * 
     * @param permissionRequest le code de la demande de permission.
     */
    public static void requestNeededPermissions(final Fragment fragment, final int permissionRequest) {

        final String[] permissions = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION };

        // Going through the fragment routes the result to the fragment's own callback rather than
        // the activity's.
        fragment.requestPermissions(permissions, permissionRequest);
    }

    /**
     * Indique si la permission d'accéder à la localisation de l'utilisateur est accordée.
     * 
     * @param context le context à utiliser.
     * @return true si les permissions sont accordées
     */
    public static boolean checkLocationPermission(final Context context) {
        // Both coarse and fine location must be granted for this to return true.
        return checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Indique si la permission est accordée.
     * 
     * @param context     le context à utiliser.
     * @param permissions la permission à vérifier.
     * @return true si la permissions est accordée.
     */
    public static boolean checkPermission(final Context context, final String... permissions) {
        for (final String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

}
