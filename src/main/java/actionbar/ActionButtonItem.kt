package actionbar

class ActionButtonItem(val icon: Any?, val action: Any?)
