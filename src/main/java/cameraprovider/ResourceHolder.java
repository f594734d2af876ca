/*
 * Shared state of a camera provider: the controller and context, the init and shutdown futures,
 * and the camera maps and bound list.
 */
package cameraprovider;

import android.content.Context;

import async.CancellableTask;
import camera.CameraController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResourceHolder {
    /**
     * setController takes this lock so controller and context are replaced together, never seen
     * half-updated by code that also holds it.
     */
    public final Object lock = new Object();
    public CameraController controller;
    public Context context;
    public CancellableTask initFuture;
    public CancellableTask shutdownFuture;
    public final Map<Object, Object> cameraInfos = new HashMap<>();
    public final Set<Object> configuredCameras = new HashSet<>();
    public final List<Object> bound = new ArrayList<>();

    public void setController(CameraController controller, Context context) {
        synchronized (lock) {
            this.controller = controller;
            this.context = context;
        }
    }
}
