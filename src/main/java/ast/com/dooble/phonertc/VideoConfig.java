/*
 * Parses the page's video request into a container size, a pixel ratio and a camera name, with
 * defaults for anything missing.
 */
package ast.com.dooble.phonertc;

import org.json.JSONObject;

/**
 * Where the page wants the video: {"container": {"width", "height"}} in CSS pixels, the page's
 * devicePixelRatio, and the camera, "front" (the default) or "back".
 */
public class VideoConfig {
    private VideoLayoutParams container;
    private float devicePixelRatio;
    private String camera;

    public static VideoConfig fromJSON(JSONObject json) {
        VideoConfig config = new VideoConfig();
        JSONObject container = json.optJSONObject("container");
        // With no container object the size is 0 by 0; a container without width or height gives 0
        // for that side.
        config.container = new VideoLayoutParams(
                container != null ? container.optInt("width") : 0,
                container != null ? container.optInt("height") : 0);
        // Defaults to 1; it is read as a double and narrowed to float.
        config.devicePixelRatio = (float) json.optDouble("devicePixelRatio", 1);
        // Any given string passes through unchanged; only a missing key becomes "front".
        config.camera = json.optString("camera", "front");
        return config;
    }

    public VideoLayoutParams getContainer() {
        return container;
    }

    public float getDevicePixelRatio() {
        return devicePixelRatio;
    }

    public String getCamera() {
        return camera;
    }

    public static class VideoLayoutParams {
        private final int width;
        private final int height;

        VideoLayoutParams(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
