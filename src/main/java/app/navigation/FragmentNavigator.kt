/*
 * Shows and removes the SDK's screens as fragments in the host activity, and finds each one again
 * by a fixed string tag that its show and hide methods share. Most screens go into the root
 * container, where replace clears every fragment already in it and add stacks a new one on top;
 * the initial agreement screen uses a separate container. All show methods except the document
 * scanning and face camera ones first look up their tag and do nothing if a fragment is already
 * registered. Each hide method does nothing when its tag is absent. The class holds no state, and
 * the caller passes the FragmentManager on every call.
 */
package app.navigation

import android.support.v4.app.FragmentManager
import agreement.countryselection.InitialAgreementFragment
import app.authentication.IdentificationResultsFragment
import app.camera.focus.DocumentCameraSessionFragment
import app.camera.focus.DocumentPhotoResultFragment
import app.face.FaceCameraFragment
import app.face.FacePhotoResultFragment
import app.gallaza.splash.SplashFragment
import com.gallaza.docscanning.docScanning.DocScanningFragment
import com.gallaza.idenfysdk.core.logging.LoggingHelper
import com.gallazaSdk.R

class FragmentNavigator {
    /**
     * Returns true when a fragment is registered under any of six tags: face camera, face result,
     * document result, document camera, authentication or document scanning. The splash and
     * initial agreement tags are not checked, so if only those screens are showing the result is
     * false. These strings must stay identical to the ones the show methods register.
     */
    fun hasAnyFragment(supportFragmentManager: FragmentManager): Boolean {
        val faceCameraSessionFragment = supportFragmentManager
            .findFragmentByTag("FACE_CAMERA_SESSION_FRAGMENT")
        val faceCameraResultFragment = supportFragmentManager
            .findFragmentByTag("FACE_CAMERA_RESULT_FRAGMENT")
        val documentsPhotoResultFragment = supportFragmentManager
            .findFragmentByTag("DOCUMENT_PHOTO_RESULT_FRAGMENT")
        val documentsCameraSessionFragment = supportFragmentManager
            .findFragmentByTag("DocumentsCameraSessionFragment")
        val authenticationFragment = supportFragmentManager
            .findFragmentByTag("AuthenticationFragment")
        val documentScanningFragment = supportFragmentManager
            .findFragmentByTag("DocumentScanningFragment")
        return faceCameraSessionFragment != null || faceCameraResultFragment != null || documentsPhotoResultFragment != null || documentsCameraSessionFragment != null || authenticationFragment != null || documentScanningFragment != null
    }

    fun showDocumentScanning(supportFragmentManager: FragmentManager) {
        // A new instance is created and replaced into the root container without looking for an
        // existing one, so a second call swaps in a fresh fragment. commit() throws if the
        // activity has already saved its state.
        val documentScanningFragment = DocScanningFragment()
        supportFragmentManager
            .beginTransaction()
            .replace(
                R.id.gallaza_layout_activity_main_root, documentScanningFragment,
                "DocumentScanningFragment"
            )
            .commit()
    }

    fun hideDocumentScanning(supportFragmentManager: FragmentManager) {
        // Only the fragment registered under the scanning tag is removed, and other fragments in
        // the root container stay.
        val documentScanningFragment = supportFragmentManager
            .findFragmentByTag(
                "DocumentScanningFragment"
            )
        if (documentScanningFragment != null) {
            supportFragmentManager
                .beginTransaction()
                .remove(documentScanningFragment)
                .commit()
        }
    }

    fun showFaceCamera(supportFragmentManager: FragmentManager) {
        LoggingHelper.LogLifecycleInfo("addingFaceCamera")
        val facesCameraSessionFragment = FaceCameraFragment()
        // commitAllowingStateLoss does not throw after the activity has saved its state, but the
        // change can be lost if the activity is later restored. Example: if showSplash and
        // showFaceResult have both added to the root container, this replace leaves only the face
        // camera there.
        supportFragmentManager
            .beginTransaction()
            .replace(
                R.id.gallaza_layout_activity_main_root, facesCameraSessionFragment,
                "FACE_CAMERA_SESSION_FRAGMENT"
            )
            .commitAllowingStateLoss()
    }

    fun hideFaceCamera(supportFragmentManager: FragmentManager) {
        val facesCameraSessionFragment = supportFragmentManager.findFragmentByTag(
            "FACE_CAMERA_SESSION_FRAGMENT"
        )
        if (facesCameraSessionFragment != null) {
            LoggingHelper.LogLifecycleInfo("removingFace")
            supportFragmentManager
                .beginTransaction()
                .remove(facesCameraSessionFragment)
                .commitAllowingStateLoss()
        }
    }

    fun showFaceResult(supportFragmentManager: FragmentManager, isVisible: Boolean) {
        val facesPhotoResultFragment = supportFragmentManager.findFragmentByTag(
            "FACE_CAMERA_RESULT_FRAGMENT"
        )
        // The tag lookup sees only transactions that have already run, because commit() schedules
        // its work rather than running it at once.
        if (facesPhotoResultFragment == null) {
            LoggingHelper.LogLifecycleInfo("addFaceResult")
            val faceResultFragment = FacePhotoResultFragment()
            // add keeps whatever the root container already holds, such as the face camera, and
            // places the result fragment on top of it.
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.gallaza_layout_activity_main_root,
                    faceResultFragment,
                    "FACE_CAMERA_RESULT_FRAGMENT"
                )
                .commit()
        }
    }

    fun hideFaceResult(supportFragmentManager: FragmentManager) {
        val facesPhotoResultFragment = supportFragmentManager.findFragmentByTag(
            "FACE_CAMERA_RESULT_FRAGMENT"
        )
        if (facesPhotoResultFragment != null) {
            LoggingHelper.LogLifecycleInfo("removingfaceresult")
            supportFragmentManager
                .beginTransaction()
                .remove(facesPhotoResultFragment)
                .commit()
        }
    }

    fun showDocumentResult(supportFragmentManager: FragmentManager) {
        val documentsPhotoResultFragment = supportFragmentManager.findFragmentByTag(
            "DOCUMENT_PHOTO_RESULT_FRAGMENT"
        )
        if (documentsPhotoResultFragment == null) {
            LoggingHelper.LogLifecycleInfo("addingDocumentResultFragemnt")
            val documentResultFragment = DocumentPhotoResultFragment()
            // Like the face result, this is added on top of the root container's current content
            // instead of replacing it.
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.gallaza_layout_activity_main_root,
                    documentResultFragment,
                    "DOCUMENT_PHOTO_RESULT_FRAGMENT"
                )
                .commit()
        }
    }

    fun hideDocumentResult(supportFragmentManager: FragmentManager) {
        val documentsPhotoResultFragment = supportFragmentManager.findFragmentByTag(
            "DOCUMENT_PHOTO_RESULT_FRAGMENT"
        )
        if (documentsPhotoResultFragment != null) {
            supportFragmentManager
                .beginTransaction()
                .remove(documentsPhotoResultFragment)
                .commit()
        }
    }

    fun showDocumentCamera(supportFragmentManager: FragmentManager) {
        val documentsCameraSessionFragment = supportFragmentManager.findFragmentByTag(
            "DocumentsCameraSessionFragment"
        )
        // A document camera that is already present keeps running. Otherwise replace clears the
        // root container, including a document result fragment added there.
        if (documentsCameraSessionFragment == null) {
            LoggingHelper.LogLifecycleInfo("addingCamera")
            val cameraSessionFragment = DocumentCameraSessionFragment()
            supportFragmentManager
                .beginTransaction()
                .replace(
                    R.id.gallaza_layout_activity_main_root, cameraSessionFragment,
                    "DocumentsCameraSessionFragment"
                )
                .commit()
        }
    }

    fun hideDocumentCamera(supportFragmentManager: FragmentManager) {
        val documentsCameraSessionFragment = supportFragmentManager.findFragmentByTag(
            "DocumentsCameraSessionFragment"
        )
        if (documentsCameraSessionFragment != null) {
            LoggingHelper.LogLifecycleInfo("removingCameraFragment")
            supportFragmentManager
                .beginTransaction()
                .remove(documentsCameraSessionFragment)
                .commit()
        }
    }

    fun showSplash(supportFragmentManager: FragmentManager) {
        val splashScreenFragment = supportFragmentManager.findFragmentByTag(
            "SplashScreenFragment"
        )
        if (splashScreenFragment == null) {
            LoggingHelper.LogLifecycleInfo("addingSplash")
            val splashFragment = SplashFragment()
            // Added to the root container, so the next replace there, for example from
            // showDocumentCamera, also removes the splash. None of these methods removes it by its
            // tag.
            supportFragmentManager
                .beginTransaction()
                .add(R.id.gallaza_layout_activity_main_root, splashFragment, "SplashScreenFragment")
                .commit()
        }
    }

    fun showInitialAgreement(supportFragmentManager: FragmentManager) {
        val initialAgreementFragment = supportFragmentManager.findFragmentByTag(
            "InitialAgreementFragment"
        )
        if (initialAgreementFragment == null) {
            LoggingHelper.LogLifecycleInfo("addingInitial")
            val initialAgreementFr = InitialAgreementFragment()
            // It goes into a different container from the other screens, so replace calls on the
            // root container leave it in place. Among these methods only hideInitialAgreement
            // removes it.
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.gallaza_fragment_container_activity_main_layout,
                    initialAgreementFr,
                    "InitialAgreementFragment"
                )
                .commit()
        }
    }

    /**
     * Returns true only when a fragment was found and its removal committed, and false when none
     * was registered, so the caller can tell whether this call closed the screen.
     */
    fun hideInitialAgreement(supportFragmentManager: FragmentManager): Boolean {
        val initialAgreementFragment = supportFragmentManager
            .findFragmentByTag(
                "InitialAgreementFragment"
            )
        if (initialAgreementFragment != null) {
            LoggingHelper.LogLifecycleInfo("removingInitialAgre")
            supportFragmentManager
                .beginTransaction()
                .remove(initialAgreementFragment)
                .commit()
            return true
        }
        return false
    }

    fun showAuthentication(supportFragmentManager: FragmentManager, saveState: Boolean?) {
        val authenticationFragment = supportFragmentManager.findFragmentByTag(
            "AuthenticationFragment"
        )
        if (authenticationFragment == null) {
            LoggingHelper.LogLifecycleInfo("authAdded")
            supportFragmentManager
                .beginTransaction()
                .let {
                    // Animations apply only to operations added after them, so the fade is set
                    // before the replace.
                    it.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    // Everything in the root container is replaced by the results fragment, and
                    // the old content fades out as the new one fades in.
                    it.replace(
                        R.id.gallaza_layout_activity_main_root,
                        IdentificationResultsFragment(), "AuthenticationFragment"
                    )
                    it.commit()
                }
        }
    }

    fun hideAuthentication(supportFragmentManager: FragmentManager, saveState: Boolean? = null) {
        val fragment = supportFragmentManager.findFragmentByTag(
            "AuthenticationFragment"
        )
        if (fragment != null) {
            LoggingHelper.LogLifecycleInfo("removingAuth")
            // The comparison with true also accepts null: null and false use commit(), which
            // throws after the state has been saved, and only true uses commitAllowingStateLoss.
            if (saveState == true) supportFragmentManager.beginTransaction()
                .remove(fragment).commitAllowingStateLoss()
            else supportFragmentManager
                .beginTransaction()
                .remove(fragment)
                .commit()
        }
    }

    companion object
}
