package viewmodel

import androidx.lifecycle.ViewModel

/**
 * Holds no state: the camera fragment only uses its viewModelScope.
 */
class CameraViewModel : ViewModel()
