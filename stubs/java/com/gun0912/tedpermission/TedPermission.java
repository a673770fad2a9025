// Stand-in for the TedPermission library (not served by a registry). Asking the user is the
// device's part: this reports the permissions the system already grants, and shows the denied
// message for the rest.
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.ArrayList;

public class TedPermission {
    private final Context context;
    private PermissionListener listener;
    private String deniedMessage;
    private String[] permissions = new String[0];

    private TedPermission(Context context) {
        this.context = context;
    }

    public static TedPermission with(Context context) {
        return new TedPermission(context);
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setDeniedMessage(String deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void check() {
        ArrayList<String> denied = new ArrayList<String>();
        for (String permission : permissions) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) denied.add(permission);
        }
        if (denied.isEmpty()) {
            listener.onPermissionGranted();
        } else {
            // The library shows this message in a dialog; here it is a toast.
            if (deniedMessage != null) Toast.makeText(context, deniedMessage, Toast.LENGTH_LONG).show();
            listener.onPermissionDenied(denied);
        }
    }
}
