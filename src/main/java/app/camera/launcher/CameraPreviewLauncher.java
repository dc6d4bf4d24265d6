/*
 * Opens the camera preview screen from a caller, either as a plain start or for a result returned
 * to the calling activity under the given request code.
 */
package app.camera.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.gallaza.gallazaSdk.core.ui.view.CameraPreviewActivity;

public class CameraPreviewLauncher {

    public static void startCameraPreviewForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, CameraPreviewActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startCameraPreview(Context context) {
        Intent intent = new Intent(context, CameraPreviewActivity.class);
        context.startActivity(intent);
    }

}
