package game.devices

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class GameDeviceViewModelFactory : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(GameDeviceViewModel::class.java)) {
            return GameDeviceViewModel() as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
