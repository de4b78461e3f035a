package app.device;

import android.hardware.Camera;

import java.util.List;

/**
 * Runs a camera's preview and hands its frames to a FrameListener.
 */
public class CameraPreview implements Camera.PreviewCallback {

    public interface FrameListener {
        void onPreviewFrame(byte[] data, Camera camera);
    }

    private final Camera camera;
    private final int cameraId;
    private FrameListener frameListener;
    private boolean released = false;

    public CameraPreview(Camera camera, int cameraId) {
        this.camera = camera;
        this.cameraId = cameraId;
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    /**
     * Starts the preview at the supported size nearest to width x height (either orientation),
     * turned to match the camera's mounting; frames go to listener.
     */
    public void startPreview(int width, int height, FrameListener listener) {
        if (released) {
            return;
        }
        frameListener = listener;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        camera.setDisplayOrientation(info.orientation);
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null && !sizes.isEmpty()) {
            int longSide = Math.max(width, height);
            int shortSide = Math.min(width, height);
            Camera.Size best = sizes.get(0);
            for (Camera.Size size : sizes) {
                if (Math.abs(size.width - longSide) + Math.abs(size.height - shortSide)
                        < Math.abs(best.width - longSide) + Math.abs(best.height - shortSide)) {
                    best = size;
                }
            }
            parameters.setPreviewSize(best.width, best.height);
            camera.setParameters(parameters);
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    /** Stops the preview and frees the camera; later calls do nothing. */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        FrameListener listener = frameListener;
        if (listener != null) {
            listener.onPreviewFrame(data, camera);
        }
    }
}
