// Stand-in for the XXPermissions library (not served by Maven Central): the callback of a request.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /** all: every permission asked for was granted */
    void onGranted(List<String> permissions, boolean all);

    /** never: the user ticked "don't ask again" for these */
    void onDenied(List<String> permissions, boolean never);
}
