package viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.connection2.ControlPadFragment
import java.io.File

/**
 * Screen receiver state: upload progress of a photo sent to the PC.
 */
class ScreenReceiverViewModel : ViewModel() {
    private val uploadProgress = MutableLiveData<Float>()

    /** Fraction of the current upload sent, from 0 to 1. */
    val progress: LiveData<Float>
        get() = uploadProgress

    /** Uploads a photo to the PC as the control pad does; blocks, true once every byte is written. */
    fun sendImage(file: File): Boolean =
        ControlPadFragment.PhotoUploadTask.uploadPhoto(file) { uploadProgress.postValue(it.toFloat()) }
}
