/*
 * Plays one looping instruction video on a TextureView, choosing the clip by the position passed
 * to newInstance. onCreateView reads that position and registers the fragment as the surface
 * listener. When the surface becomes available, the clip is looked up in the instruction list held
 * by the activity-scoped InstructionViewModel, and a MediaPlayer is prepared in the background and
 * started once ready. onDestroyView releases the player unless CameraViewModel reports a visible
 * photo preview.
 */
package app.gallaza.instructions.video

import android.arch.lifecycle.ViewModelProviders
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AppCompatDelegate
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.TextureView.SurfaceTextureListener
import android.view.View
import android.view.ViewGroup
import com.gallaza.gallazaSdk.core.ui.viewmodel.CameraViewModel
import com.gallaza.gallazaSdk.instructions.ui.viewmodel.InstructionViewModel
import com.gallaza.idenfysdk.core.extensions.livedataextensions.ViewLifecycleFragment
import com.gallaza.idenfysdk.core.models.InstructionModel
import com.gallazaSdk.R
import java.io.IOException
import java.util.Objects

class InstructionVideoFragment : ViewLifecycleFragment(), SurfaceTextureListener {
    private var mediaPlayer: MediaPlayer? = null

    private var textureView: TextureView? = null

    private var instructions: List<InstructionModel>? = null

    private var position = 0

    private var instructionViewModel: InstructionViewModel? = null

    private var cameraViewModel: CameraViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)

        // Both view models come from the activity, so they share state with other fragments of the
        // same activity. This line throws if the fragment is not attached yet.
        instructionViewModel = ViewModelProviders.of(Objects.requireNonNull<FragmentActivity>(activity))[InstructionViewModel::class.java]

        cameraViewModel = ViewModelProviders.of(activity!!)[CameraViewModel::class.java]
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.gallaza_view_instructions_video_view_container, container, false)

        // The position must have been stored by newInstance. Without arguments the !! throws, and
        // if the key is missing getInt falls back to 0.
        position = arguments!!.getInt(POSITION)

        textureView = view.findViewById<View>(R.id.gallaza_texture_view_instructions_video_player) as TextureView
        textureView!!.surfaceTextureListener = this

        return view
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // A detached fragment has no context to build the resource URI from, so it skips playback.
        if (context == null) {
            return
        }

        try {
            // A player kept past onDestroyView is released before the new surface gets its own.
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer()
            // Each of these early returns leaves a fresh player with no data source, so nothing
            // plays until the next surface arrives.
            if (instructionViewModel!!.getInstructions() == null) {
                return
            }

            val listData = instructionViewModel!!.getInstructions()

            if (listData!!.value == null) {
                return
            }

            instructions = listData.value
            val uri = Uri.parse("android.resource://" + context!!.packageName + "/" +
                    instructions!![position].video)
            mediaPlayer!!.setDataSource(context!!, uri)
            mediaPlayer!!.setSurface(Surface(surface))
            mediaPlayer!!.isLooping = true
            // prepareAsync returns at once. Playback begins only in the prepared listener, and
            // isLooping makes the clip restart at its end.
            mediaPlayer!!.prepareAsync()
            mediaPlayer!!.setOnPreparedListener { mediaPlayer!!.start() }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: SecurityException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // When the value from photoPreviewVisible() is true, this returns before the player is released. A null or
        // false value goes on to release it.
        cameraViewModel!!.photoPreviewVisible().value?.let {
            if (it) {
                return
            }
        }

        if (mediaPlayer != null) {
            mediaPlayer!!.release()
            mediaPlayer = null
        }
    }

    companion object {
        /**
         * Argument key for the instruction position
         */
        private const val POSITION = "position"

        /**
         * The position is kept in the arguments Bundle, which the framework restores when it
         * recreates the fragment, so onCreateView can read it again.
         */
        fun newInstance(position: Int): InstructionVideoFragment {
            return InstructionVideoFragment().apply {
                arguments = Bundle().apply {
                    putInt(POSITION, position)
                }
            }
        }
    }
}
