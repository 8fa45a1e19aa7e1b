package app.joystick

typealias SensorSlider = SliderControl
